/*
 * Implements the library's Credential.AccessMethod by putting the access token into the request
 * URL as the access_token query parameter and reading it back from there. A single shared instance
 * serves all callers.
 */
package com.valrilin.Domain.OAauth;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;

/**
 * Sends the access token as the access_token query parameter of each request.
 */
public class TraktvQueryParameterAccessMethod implements Credential.AccessMethod {

    private static final String PARAM_NAME = "access_token";
    private static final TraktvQueryParameterAccessMethod instance = new TraktvQueryParameterAccessMethod();

    private TraktvQueryParameterAccessMethod() {
    }

    public static TraktvQueryParameterAccessMethod getInstance() {
        return instance;
    }

    @Override
    public void intercept(HttpRequest request, String accessToken) {
        // set replaces any existing value of the parameter, so the URL never carries two tokens.
        request.getUrl().set(PARAM_NAME, accessToken);
    }

    @Override
    public String getAccessTokenFromRequest(HttpRequest request) {
        Object param = request.getUrl().get(PARAM_NAME);
        // Returns null when the parameter is absent; otherwise it returns the parameter's string
        // form.
        return param == null ? null : param.toString();
    }
}
