/*
 * Wraps one JSONObject without copying it: the access token is read from and written to its
 * access_token key, giving null when the key is absent, and toJson returns that same object.
 */
package com.galvera.Galvera.account;

import org.json.JSONException;
import org.json.JSONObject;

// The signed-in user: the fields of a /me answer, with the access token beside them
public final class Account {
    private final JSONObject data;

    public Account(JSONObject json) {
        data = json;
    }

    public String getAccessToken() {
        return data.optString("access_token", null);
    }

    public void setAccessToken(String token) throws JSONException {
        data.put("access_token", token);
    }

    public JSONObject toJson() {
        return data;
    }
}
