/*
 * Shows one web page in a WebView and waits for a navigation to the redirect URI. For AUTH it
 * opens the authorize URL and, on getting a code, POSTs that code with the client credentials from
 * the Intent's extras to the access-token URL. For ADD_CONNECTION it opens the connect page for
 * the service named in the extra, carrying the current access token. Every ending goes through
 * end, which sets the Activity result and hands the same code and data to ViewLauncher's listener.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.JsonObjectHandler;
import com.galvera.Galvera.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth and connection views: a web page that ends on the redirect URI. The result codes are
 * 0 cancelled (back pressed), 1 failed and 2 done.
 */
public final class WebViewActivity extends Activity {
    private ViewLauncher.Action action;
    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The Intent's action must be an Action name, as ViewLauncher.createIntent sets it; any
        // other value makes valueOf throw.
        action = ViewLauncher.Action.valueOf(intent.getAction());
        redirectUri = intent.getStringExtra("redirect_uri");

        String url;
        if (action == ViewLauncher.Action.AUTH) {
            url = ApiClient.addQueryParameter(Config.get("kGalveraAuthorizeURLKey"), "client_id", intent.getStringExtra("client_id"));
            url = ApiClient.addQueryParameter(url, "redirect_uri", redirectUri);
            url = ApiClient.addQueryParameter(url, "response_type", "code");
        } else {
            url = ApiClient.appendPath(Config.get("kGalveraAppAPIURLKey"), "connect/" + intent.getStringExtra("service"));
            // This needs a logged-in account, because its token goes into the URL.
            url = ApiClient.addQueryParameter(url, "access_token", AccountManager.getAccount().getAccessToken());
            url = ApiClient.addQueryParameter(url, "redirect_uri", redirectUri);
        }

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                onRedirect(Uri.parse(url));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    private void onRedirect(Uri uri) {
        String code = uri.getQueryParameter("code");
        // An error parameter fails either action, and AUTH also fails without a code.
        // ADD_CONNECTION succeeds on any other redirect, whatever else the URL carries.
        if (uri.getQueryParameter("error") != null || (action == ViewLauncher.Action.AUTH && code == null)) {
            end(1, null);
        } else if (action == ViewLauncher.Action.ADD_CONNECTION) {
            end(2, null);
        } else {
            // Trade the code for an access token; login() reads the answer from the extra "data".
            Intent intent = getIntent();
            JSONObject params = new JSONObject();
            try {
                params.put("grant_type", "authorization_code");
                params.put("code", code);
                params.put("client_id", intent.getStringExtra("client_id"));
                params.put("client_secret", intent.getStringExtra("client_secret"));
                params.put("redirect_uri", redirectUri);
            } catch (JSONException e) {
            }

            ApiClient.request(ApiClient.Method.POST, Config.get("kGalveraAccessTokenURLKey"), params, new JsonObjectHandler() {
                @Override
                public void onProgress(long bytes_read) {
                }

                @Override
                public void onError(Exception exception) {
                    // A refused or failed token request ends the view with code 1, the same as an
                    // error redirect.
                    end(1, null);
                }

                @Override
                public void onResult(Object result) {
                    // The result is a JSONObject because the handler is a JsonObjectHandler;
                    // toString stores it as JSON text.
                    end(2, new Intent().putExtra("data", result.toString()));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back always ends with code 0, even while a token request is still running.
        end(0, null);
    }

    private void end(int resultCode, Intent data) {
        // The result is set before finish so the Activity returns it, and ViewLauncher gets the
        // same code and data afterwards.
        setResult(resultCode, data);
        finish();
        ViewLauncher.finished(resultCode, data);
    }
}
