/*
 * Runs the google-api-client OAuth2 authorization code flow against the endpoints and client data
 * from TraktvConstants, and keeps the resulting credential in SharedPreferences. The constructor
 * builds the flow with a preferences-backed credential store. retrieveAndStoreAccessToken
 * exchanges a code for a token and saves it, loadCredential reads it back, and clearCredentials
 * removes it, all under the one user id from the constants. The two nested classes adapt
 * SharedPreferences to the library's DataStore interface by storing each value as a Base64 string
 * of its Java serialization.
 */
package com.valrilin.Domain.OAauth;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.IOUtils;
import com.google.api.client.util.store.AbstractDataStore;
import com.google.api.client.util.store.AbstractDataStoreFactory;
import com.google.api.client.util.store.DataStore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trakt's OAuth2 authorization code flow. The credential is kept in the given preferences, so it
 * survives a restart of the app.
 */
public class OAuth2Helper {

    private final TraktvConstants mConstants = new TraktvConstants();
    private final AuthorizationCodeFlow mFlow;

    public OAuth2Helper(SharedPreferences preferences) {
        // The access method from the constants decides how the token is attached to API requests,
        // and the client id and secret go to the token server as request parameters.
        mFlow = new AuthorizationCodeFlow.Builder(mConstants.getAccessMethod(),
                AndroidHttp.newCompatibleTransport(),
                AndroidJsonFactory.getDefaultInstance(),
                new GenericUrl(mConstants.getTokenServerUrl()),
                new ClientParametersAuthentication(mConstants.getClientId(), mConstants.getClientSecret()),
                mConstants.getClientId(),
                mConstants.getAuthorizationServerEncodedUrl())
                .setCredentialDataStore(new PreferencesDataStore<StoredCredential>(
                        new PreferencesDataStoreFactory(preferences), StoredCredential.DEFAULT_DATA_STORE_ID))
                .build();
    }

    /**
     * The stored credential, or null when none is stored.
     */
    public Credential loadCredential() throws IOException {
        // Every method uses the same user id, so at most one credential is held at a time.
        return mFlow.loadCredential(mConstants.getUserId());
    }

    public void clearCredentials() throws IOException {
        // Removes only that user's entry; other keys in the same preferences stay untouched.
        mFlow.getCredentialDataStore().delete(mConstants.getUserId());
    }

    /**
     * Exchanges the authorization code at the token server and stores the credential it gives.
     */
    public Credential retrieveAndStoreAccessToken(String authorizationCode) throws IOException {
        // The redirect URI must match the one used when the code was requested. If the token
        // server answers with an error, execute throws and nothing is stored.
        TokenResponse response = mFlow.newTokenRequest(authorizationCode)
                .setRedirectUri(mConstants.getRedirectUri())
                .execute();
        // The credential is stored before it is returned, so a later loadCredential finds it.
        return mFlow.createAndStoreCredential(response, mConstants.getUserId());
    }

    /**
     * Keeps each data store's values serialized in the preferences, under "id.key".
     */
    private static class PreferencesDataStoreFactory extends AbstractDataStoreFactory {
        /**
         * Shared by every store this factory creates; the stores keep their keys apart by prefix.
         */
        private final SharedPreferences mPreferences;

        PreferencesDataStoreFactory(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        @Override
        protected <V extends Serializable> DataStore<V> createDataStore(String id) {
            // The store id becomes the key prefix, so stores with different ids can share one
            // preferences file.
            return new PreferencesDataStore<>(this, id);
        }
    }

    private static class PreferencesDataStore<V extends Serializable> extends AbstractDataStore<V> {
        private final SharedPreferences mPreferences;
        private final String mPrefix;

        PreferencesDataStore(PreferencesDataStoreFactory factory, String id) {
            super(factory, id);
            mPreferences = factory.mPreferences;
            // For a store id A and a key k, the preference key is A.k.
            mPrefix = id + ".";
        }

        @Override
        public Set<String> keySet() {
            Set<String> keys = new HashSet<>();
            // Scans every preference on each call, so the cost grows with the whole file, not just
            // with this store.
            for (String key : mPreferences.getAll().keySet()) {
                // Strips the prefix back off, so callers see the same keys they passed to set.
                if (key.startsWith(mPrefix)) keys.add(key.substring(mPrefix.length()));
            }
            return keys;
        }

        @Override
        public Collection<V> values() throws IOException {
            List<V> values = new ArrayList<>();
            // Each value is fetched again through get, which costs one preference read and one
            // deserialization per key.
            for (String key : keySet()) values.add(get(key));
            return values;
        }

        @Override
        public V get(String key) throws IOException {
            String value = mPreferences.getString(mPrefix + key, null);
            // A missing key gives null; otherwise the string is Base64-decoded and
            // Java-deserialized.
            return value == null ? null : IOUtils.<V>deserialize(Base64.decode(value, Base64.DEFAULT));
        }

        @Override
        public DataStore<V> set(String key, V value) throws IOException {
            // commit writes synchronously, so the value is on disk by the time set returns.
            mPreferences.edit().putString(mPrefix + key,
                    Base64.encodeToString(IOUtils.serialize(value), Base64.DEFAULT)).commit();
            return this;
        }

        @Override
        public DataStore<V> clear() {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Removes only the keys that carry this store's prefix, all in a single commit.
            for (String key : keySet()) editor.remove(mPrefix + key);
            editor.commit();
            return this;
        }

        @Override
        public DataStore<V> delete(String key) {
            mPreferences.edit().remove(mPrefix + key).commit();
            return this;
        }
    }
}
