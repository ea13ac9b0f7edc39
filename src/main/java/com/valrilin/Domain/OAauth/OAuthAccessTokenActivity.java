/*
 * Runs the Trakt OAuth authorization-code sign-in in a full-screen WebView. onCreate clears stored
 * credentials and cookies, then loads the authorize URL. The WebViewClient watches for the
 * localhost redirect and hands it once to ProcessToken. That AsyncTask extracts the code in the
 * background and exchanges it through the app's OAuth2 helper. It then sets RESULT_OK or
 * RESULT_CANCELED and finishes the activity.
 */
package com.valrilin.Domain.OAauth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrilin.Domain.App;

import java.net.URLDecoder;

public class OAuthAccessTokenActivity extends Activity {

    /**
     * Set on the UI thread the first time a redirect page finishes and never reset, so later
     * redirects in this activity start no second exchange.
     */
    boolean handled = false;
    private WebView webview;
    private String authorize_url;
    /**
     * Set in doInBackground after a successful exchange; onResume finishes the activity if it is
     * already true.
     */
    private boolean hasLoggedIn;


    public OAuthAccessTokenActivity() {
        authorize_url = " https://trakt.tv/oauth/authorize?response_type=code" +
                "&client_id=" + "YOUR_TRAKT_CLIENT_ID" +
                "&redirect_uri=" + "https://localhost";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Old credentials are dropped and cookies cleared before a new sign-in, so the page cannot
        // reuse the previous session.
        App.getInstance().clearCredentials();

        //clean cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies with a callback exists from API 21; older versions use the synchronous
        // removeAllCookie.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }


        cookieManager.setAcceptCookie(true);

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVisibility(View.VISIBLE);


        setContentView(webview);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                // Stopping here keeps the WebView from loading the redirect target, which only
                // carries the code or error parameter.
                if (url.startsWith("https://localhost")) {
                    webview.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d("OAuthAccessToken", "onPageFinished : " + url + " handled = " + handled);
                // Checking handled before starting the task means the code is exchanged once even
                // if a redirect page finishes more than once.
                if (url.startsWith("https://localhost")) {
                    if (!handled) {
                        handled = true;
                        new ProcessToken(url).execute();
                    }
                } else {
                    webview.setVisibility(View.VISIBLE);
                }
            }
        });

        webview.loadUrl(authorize_url);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("OAuthAccessToken", "onResume called with " + hasLoggedIn);
        if (hasLoggedIn) {
            finish();
        }
    }


    private class ProcessToken extends AsyncTask<Uri, Void, Void> {

        String url;
        boolean startActivity = false;
        boolean error;


        public ProcessToken(String url) {
            this.url = url;
        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Uri... params) {
            String code;
            if (url.startsWith("https://localhost")) {
                // handled is already set, before this task started. A thrown exception cancels, so
                // the user can sign in again.
                try {

                    // A redirect URL with neither code= nor error= leaves startActivity false, so
                    // the activity stays open on the stopped page.
                    if (url.contains("code=")) { // Success authenticating, lets set the communications data
                        code = extractCodeFromUrl(url);


                        // This is a network exchange, which is why it runs in doInBackground and
                        // not on the UI thread.
                        App.getInstance().getOAuth2Helper().retrieveAndStoreAccessToken(code);

                        startActivity = true;
                        hasLoggedIn = true;
                    } else if (url.contains("error=")) {
                        error = true;
                        startActivity = true;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    error = true;
                    startActivity = true;
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {


            // The result is set only here, so the caller sees RESULT_OK only after
            // retrieveAndStoreAccessToken returned without throwing.
            if (startActivity) {

                setResult(error ? RESULT_CANCELED : RESULT_OK, new Intent());
                OAuthAccessTokenActivity.this.finish();
            }

        }


        private String extractCodeFromUrl(String url) throws Exception {
            return URLDecoder.decode(url.substring("https://localhost".length() + 7, url.length()), "UTF-8");
        }

    }
}
