/*
 * Keeps the single signed-in account in static state, restores it from and writes it to shared
 * preferences, and gets a new one either by verifying the device identifier with the server or by
 * running an interactive authorization screen. Both sign-in paths end in FetchedMeHandler, which
 * loads the profile from /me, stores it as the current account, notifies the waiting login
 * listeners and saves it. Callers register a LoginListener before a sign-in starts, and each
 * result or error is sent to every registered listener. Logout clears the account, the saved copy
 * and the cookies, then tells the logout listeners. connectService requires a login first, then
 * checks the user's connections and opens a connection screen if the requested service is missing.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.ContextHolder;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.JsonArrayHandler;
import com.galvera.Galvera.communication.api.JsonObjectHandler;
import com.galvera.Galvera.communication.api.SimpleResponseHandler;
import com.galvera.Galvera.config.ClientCredentials;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.view.ViewLauncher;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Internal class, manages the connected or current account info
public final class AccountManager {
    /**
     * Listeners stay registered across notifications; a listener is dropped only when its callback
     * returns true, so a one-shot listener must return true.
     */
    private static ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();
    private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    /**
     * Package-private. Null means logged out. It is written by load, updateAccount,
     * FetchedMeHandler and logout, and isLoggedIn reads it.
     */
    static Account currentAccount;

    /**
     * Restores the account that saveAccount stored, if there is one. Any login listeners that are
     * already registered are told about the restored account.
     */
    public static void load() {

        SharedPreferences prefs = ContextHolder.getContext().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
        String accDataStr = prefs.getString("data", "");
        // saveAccount stores an empty string when logged out, so an empty value and a missing
        // value both leave the account unchanged here.
        if (accDataStr != null && accDataStr.length() != 0) {
            try {
                currentAccount = new Account(new JSONObject(accDataStr));
                notifyListeners(null);
            } catch (JSONException e) {
                // Stored data that cannot be parsed is treated as logged out and is not removed
                // from the preferences.
                currentAccount = null;
            }
        }
    }

    /**
     * Notifies the listeners before the new account is persisted, so listeners see the account
     * even if the later save does not happen.
     */
    public static void updateAccount(Account account) {
        currentAccount = account;
        notifyListeners(null);

        saveAccount();
    }

    public static void addLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }


    /**
     * A null exception means success: each listener gets onLogin with the current account.
     * Otherwise each listener gets onError. The callback's boolean return decides whether the
     * listener is removed, and removing through the iterator keeps the iteration valid.
     */
    private static void notifyListeners(Exception exception) {
        synchronized (loginListeners) {
            for (ListIterator<LoginListener> listenerIt = loginListeners.listIterator(); listenerIt.hasNext();) {
                LoginListener listener = listenerIt.next();

                boolean remove = false;

                if (exception != null) {
                    remove = listener.onError(exception);
                } else {
                    remove = listener.onLogin(currentAccount);
                }

                if (remove) {
                    listenerIt.remove();
                }
            }
        }
    }

    /**
     * Unlike login, this signs in silently from the device identifier and shows no screen.
     * createIfNotFound allows the server to create a user for an unknown device.
     */
    public static void ensureLogin(boolean createIfNotFound, final LoginListener listener) {
        if (currentAccount != null) {
            // An existing account is delivered straight to this listener only. The listener is not
            // registered, and its return value is ignored.
            listener.onLogin(currentAccount);
        } else {
            addLoginListener(listener);
            verifyIdentifier(DeviceInfo.getIdentifier(), createIfNotFound);
        }
    }

    public static Account getAccount() {
        return currentAccount;
    }

    /**
     * The "verified" response picks one of three paths. Neither verified nor found, with creation
     * allowed, creates a user and checks again. Found but not verified swaps the returned token
     * for an access token. Anything else notifies listeners: onLogin if an account is loaded,
     * else onError.
     */
    private static void verifyIdentifier(final String identifier, final boolean createIfNotFound) {
        String apiURL = Config.get("kGalveraAppAPIURLKey");

        // Builds the "verified" URL under the configured app API URL, with the device identifier
        // as a query parameter.
        String userURL = ApiClient.appendPath(apiURL, "verified");
        userURL = ApiClient.addQueryParameter(userURL, "identifier", identifier);

        ApiClient.request(ApiClient.Method.GET, userURL, (HttpEntity) null, new JsonObjectHandler() {
            public final void onProgress(long bytes_read) {

            }

            public final void onError(Exception exception) {
                notifyListeners(exception);
            }

            public final void onResult(Object result) {
                JSONObject response = (JSONObject) result;
                try {
                    boolean verified = false;
                    boolean found = false;

                    // A missing key counts as false. For example, {"found":true} gives found=true
                    // and verified=false, which takes the token-exchange branch.
                    if (response.has("verified") && response.getBoolean("verified")) {
                        verified = true;
                    }

                    if (response.has("found") && response.getBoolean("found")) {
                        found = true;
                    }

                    // Only an unknown device with creation allowed takes this branch. A known,
                    // verified device falls through to the final else.
                    if (!verified && !found && createIfNotFound) {
                        // create user

                        JSONObject doc = new JSONObject();

                        try {
                            // A failed put is ignored, so the request may be sent without the
                            // identifier.
                            doc.put("identifier", identifier);
                        } catch (JSONException e) {
                        }

                        ApiClient.request(ApiClient.Method.POST, "/users", doc, new JsonObjectHandler() {
                            @Override
                            public final void onProgress(long bytes_read) {}
                            @Override
                            public final void onError(Exception exception) {
                                notifyListeners(exception);
                            }
                            @Override
                            public final void onResult(Object result) {
                                // Checks again with creation turned off, so each call chain makes
                                // at most one POST to /users. If the device is still not found,
                                // the final else reports "Device not found" unless an account is
                                // already loaded.
                                verifyIdentifier(identifier, false);
                            }
                        });
                    } else if (found && !verified) {
                        // get new access token...

                        String token = response.getString("token");

                        // Builds an OAuth password-grant request. The device identifier is the
                        // username, the server-issued token is the password, and the app's client
                        // credentials are included.
                        JSONObject params = new JSONObject();

                        try {
                            params.put("grant_type", "password");
                            params.put("username", identifier);
                            params.put("password", token);
                            params.put("client_id", ClientCredentials.clientId);
                            params.put("client_secret", ClientCredentials.clientSecret);
                        } catch (JSONException e) {

                        }

                        ApiClient.request(ApiClient.Method.POST, Config.get("kGalveraAccessTokenURLKey"), params, new JsonObjectHandler() {

                            public final void onProgress(long bytes_read) {

                            }

                            public final void onError(Exception exception) {
                                notifyListeners(exception);
                            }

                            public final void onResult(Object result) {
                                JSONObject accessToken = (JSONObject) result;
                                try {
                                    String token = accessToken.getString("access_token");
                                    String scopeString = accessToken.getString("scope");
                                    String[] scopesArray = scopeString.split(",");

                                    ArrayList<String> scopes = new ArrayList<String>();

                                    for (String scope : scopesArray) {
                                        scopes.add(scope);
                                    }

                                    String me_url = ApiClient.addQueryParameter("/me", "access_token", token);

                                    // The access token is handed to FetchedMeHandler, which
                                    // attaches it to the Account built from the /me response.
                                    ApiClient.request(ApiClient.Method.GET, me_url, (HttpEntity) null, new FetchedMeHandler(token));

                                } catch (Exception e) {

                                    notifyListeners(e);
                                }
                            }

                        });

                    } else {
                        // already verified, or nothing to create: with no account loaded, that is no login
                        notifyListeners(currentAccount != null ? null : new Exception(verified ? "Device already verified" : "Device not found"));
                    }

                } catch (Exception e) {
                    // This also catches the JSONException thrown when the response has no "token"
                    // key in the token-exchange branch.
                    notifyListeners(e);
                }
            }

        });
    }

    /**
     * The old account is captured before the field is cleared, so the logout listeners can still
     * see who was signed out. It is null if nobody was signed in.
     */
    public static void logout() {

        final Account account = currentAccount;

        currentAccount = null;

        // isLoggedIn is now false, so an empty string is saved and the next load starts logged
        // out.
        saveAccount();

        // Removes every cookie held by the WebView cookie manager, not only those for this API.
        CookieManager.getInstance().removeAllCookie();

        synchronized (logoutListeners) {
            for (ListIterator<LogoutListener> listenerIt = logoutListeners.listIterator(); listenerIt.hasNext();) {
                LogoutListener listener = listenerIt.next();

                // As with login listeners, returning true removes the listener after it has been
                // notified.
                if (listener.onLogout(account)) {
                    listenerIt.remove();
                }
            }
        }

    }

    /**
     * Interactive sign-in. The listener is registered first, and then the authorization screen is
     * opened with the client id, secret and redirect URI. The outcome reaches every registered
     * login listener through notifyListeners.
     */
    public static void login(final LoginListener loginListener) {
        if (currentAccount != null) {
            loginListener.onLogin(currentAccount);
        } else {
            addLoginListener(loginListener);

            Intent intent = ViewLauncher.createIntent(ViewLauncher.Action.AUTH);

            intent.putExtra("client_secret", ClientCredentials.clientSecret);
            intent.putExtra("client_id", ClientCredentials.clientId);
            intent.putExtra("redirect_uri", ClientCredentials.redirectUri);

            ViewLauncher.start(intent, new ActivityResultListener() {

                @Override
                public final void onActivityResult(int resultCode, Intent data, Bundle extras) {

                    // Result codes: 0 means canceled, 1 means authorization failed, and 2 means a
                    // token was returned. Any other code notifies nobody, and the listener stays
                    // registered.
                    switch (resultCode) {
                    case 0:
                        // auth canceled
                        notifyListeners(new Exception("Auth canceled"));

                        break;
                    case 1:
                        // auth failed (invalid clientId?)
                        notifyListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));

                        break;
                    case 2:
                        // auth done (get token).
                        String accessTokenJSON = extras.getString("data");

                        // The "data" extra holds the token response as JSON with "access_token"
                        // and "scope" keys. If either key is missing, a JSONException goes to the
                        // catch block.
                        try {
                            JSONObject accessToken = new JSONObject(accessTokenJSON);
                            String token = accessToken.getString("access_token");
                            String scopeString = accessToken.getString("scope");
                            String[] scopesArray = scopeString.split(",");

                            ArrayList<String> scopesList = new ArrayList<String>();

                            for (String scope : scopesArray) {
                                scopesList.add(scope);
                            }

                            String me_url = ApiClient.addQueryParameter("/me", "access_token", token);

                            ApiClient.request(ApiClient.Method.GET, me_url, (HttpEntity) null, new FetchedMeHandler(token));
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyListeners(e);
                        }

                        break;
                    }

                }
            });
        }
    }

    /**
     * Shared final step of both sign-in paths. It holds the access token until the /me profile
     * arrives.
     */
    private static class FetchedMeHandler implements JsonObjectHandler {
        private String token;
        protected FetchedMeHandler(String token) {
            this.token = token;
        }

        public final void onProgress(long bytes_read) {
        }

        public final void onError(Exception exception) {
            notifyListeners(exception);
        }

        public final void onResult(Object result) {
            try {
                JSONObject meInfo = (JSONObject)result;

                Account account = new Account(meInfo);

                // The /me response does not carry the token, so it is attached here so that the
                // saved account keeps it.
                account.setAccessToken(token);

                currentAccount = account;

                // Listeners are notified before the account is saved, which is the same order as
                // in updateAccount.
                notifyListeners(null);

                saveAccount();

            } catch (Exception e) {
                // parsing failed
                notifyListeners(e);
            }
        }

    }

    /**
     * Asks the server to reset this device's verification. Every callback is empty, so the outcome
     * and any error are ignored, and local state does not change.
     */
    public static void resetVerification() {
        String identifier = DeviceInfo.getIdentifier();

        String reset_url = ApiClient.appendPath(Config.get("kGalveraAppAPIURLKey"), "connect/verify/reset");
        reset_url = ApiClient.addQueryParameter(reset_url, "identifier", identifier);

        ApiClient.request(ApiClient.Method.GET, reset_url, (HttpEntity) null, new SimpleResponseHandler() {
            public final void onProgress(long bytes_read) {

            }

            public final void onError(Exception exception) {

            }

            public final void onResult(Object result) {

            }
        });
    }

    /**
     * Writes the current account as JSON, or an empty string when logged out, to the same
     * preferences file and key that load reads.
     */
    public static void saveAccount() {
        String accStr = "";

        if (isLoggedIn()) {
            accStr = currentAccount.toJson().toString();
        }

        SharedPreferences prefs = ContextHolder.getContext().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("data", accStr);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // not checked here.
        editor.commit();
    }

    /**
     * Sends the same "verified" request as verifyIdentifier, but the handlers are empty, so the
     * response does not change any state.
     */
    public static void checkVerifiedDevice() {
        String identifier = DeviceInfo.getIdentifier();

        String userURL = ApiClient.appendPath(Config.get("kGalveraAppAPIURLKey"),
                "verified");
        userURL = ApiClient.addQueryParameter(userURL, "identifier", identifier);

        ApiClient.request(ApiClient.Method.GET, userURL, (HttpEntity) null, new JsonObjectHandler() {
            public final void onProgress(long bytes_read) {
            }

            public final void onError(Exception exception) {
            }

            public final void onResult(Object result) {
            }
        });
    }

    public static boolean isLoggedIn() {
        return currentAccount != null;
    }

    /**
     * Reports through the callback whether the signed-in user has a connection to the named
     * service. If the user is not signed in, login runs first and this method is called again once
     * the login succeeds.
     */
    public static void connectService(final String service, final ConnectCallback callback) {
        if (!isLoggedIn()) {
            login(new LoginListener() {
                @Override
                public final boolean onError(Exception exception) {
                    callback.onError(exception);
                    return true;
                }

                @Override
                public final boolean onLogin(Account account) {
                    connectService(service, callback);
                    // Returning true removes this one-shot listener. The repeated call now takes
                    // the logged-in path, so it does not register another listener.
                    return true;
                }
            });
            return;
        }

        ApiClient.request(ApiClient.Method.GET, "/me/connections", (HttpEntity) null, new JsonArrayHandler() {
            @Override
            public final void onProgress(long bytes_read) {
            }

            @Override
            public final void onError(Exception exception) {
                callback.onError(exception);
            }

            @Override
            public final void onResult(Object result) {
                JSONArray connectionJsons = (JSONArray)result;

                boolean foundConnection = false;

                // Scans for the first object whose "service" value matches, ignoring case. Entries
                // that are not objects or have no "service" key are skipped.
                for (int i = 0; i < connectionJsons.length(); ++i) {
                    JSONObject connectionJson = connectionJsons.optJSONObject(i);

                    if (connectionJson != null && connectionJson.has("service")) {
                        try {
                            if (connectionJson.getString("service").equalsIgnoreCase(service)) {
                                foundConnection = true;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (foundConnection) {
                    callback.onConnected();
                } else {
                    // No matching connection was found, so the add-connection screen opens for
                    // that service with the connection redirect URI.
                    Intent intent = ViewLauncher.createIntent(ViewLauncher.Action.ADD_CONNECTION);

                    intent.putExtra("service", service);
                    intent.putExtra("redirect_uri", "x-galvera://connection");

                    ViewLauncher.start(intent, new ActivityResultListener() {
                        @Override
                        public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
                            // Codes 0 and 1 both report the same failure, and 2 reports success.
                            // Any other code calls no callback.
                            switch (resultCode) {
                            case 0:

                                callback.onError(new Exception("Failed to connect to service"));

                                break;
                            case 1:

                                callback.onError(new Exception("Failed to connect to service"));

                                break;

                            case 2:
                                callback.onConnected();
                                break;
                            }
                        }
                    });
                }
            }
        });
    }

}
