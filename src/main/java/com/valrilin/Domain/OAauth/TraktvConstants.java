package com.valrilin.Domain.OAauth;

import com.google.api.client.auth.oauth2.Credential;

/**
 * OAuth settings for Trakt. getRedirectUri must equal the redirect_uri in
 * OAuthAccessTokenActivity's authorize URL, since that activity watches for the same prefix.
 */
public class TraktvConstants {

    private Credential.AccessMethod accessMethod;


    public TraktvConstants() {
        accessMethod = TraktvQueryParameterAccessMethod.getInstance();
    }

    // OAuth constants
    public String getRedirectUri() {
        return "https://localhost";
    }


    public String getTokenServerUrl() {
        return System.getProperty("trakt.oauth.token.url", "https://trakt.tv/oauth/token");
    }


    public String getAuthorizationServerEncodedUrl() {
        return "https://trakt.tv/oauth/authorize";
    }


    public Credential.AccessMethod getAccessMethod() {
        return accessMethod;
    }


    public String getUserId() {
        return "traktv";
    }


    public String getClientId() {
        return "YOUR_TRAKT_CLIENT_ID";
    }


    public String getClientSecret() {
        return "YOUR_TRAKT_CLIENT_SECRET";
    }
}
