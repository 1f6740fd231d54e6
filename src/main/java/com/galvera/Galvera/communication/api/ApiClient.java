/*
 * Runs each API request on a new thread: request resolves the URL and adds the access token, send
 * performs the HTTP exchange and returns the body text, parse turns it into the type the handler's
 * kind asks for, and post delivers everything to the handler on the main looper. Progress counts,
 * then exactly one onResult or onError, reach the handler in that order, because all of them are
 * queued on the same main-looper queue.
 */
package com.galvera.Galvera.communication.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

// Sends requests to the API off the main thread and hands the answers on the main looper.
public final class ApiClient {
    public enum Method { GET, POST }

    public static String appendPath(String url, String path) {
        return url.endsWith("/") ? url + path : url + "/" + path;
    }

    public static String addQueryParameter(String url, String name, String value) {
        try {
            return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static void request(Method method, String url, JSONObject json, ResponseHandler handler) {
        // Sends the JSON text as the body, with the entity's application/json Content-Type.
        request(method, url, new StringEntity(json.toString(), ContentType.APPLICATION_JSON), handler);
    }

    /**
     * A url that starts with "/" goes after the API URL setting. While an account is logged in,
     * its access token is added to a url that carries none.
     */
    public static void request(final Method method, String url, final HttpEntity entity, final ResponseHandler handler) {
        if (url.startsWith("/")) {
            // For example "/me" becomes the configured API URL followed by "/me".
            url = Config.get("kGalveraAppAPIURLKey") + url;
        }
        // The token is read here on the calling thread, so a login or logout after this call does
        // not change a request already begun.
        if (AccountManager.isLoggedIn() && Uri.parse(url).getQueryParameter("access_token") == null) {
            url = addQueryParameter(url, "access_token", AccountManager.getAccount().getAccessToken());
        }
        // A final copy is needed because url was reassigned and the anonymous Runnable can capture
        // only effectively final locals.
        final String requestURL = url;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any IOException from send or JSON exception from parse lands in the catch
                    // and becomes onError. onResult itself runs later on the main thread, so an
                    // exception it throws is not caught here.
                    final Object result = parse(send(method, requestURL, entity, handler), handler);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(result);
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String send(Method method, String url, HttpEntity entity, final ResponseHandler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // A null entity sends no body and leaves the method as given; only then is the
            // connection left without output.
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            // Any status of 400 or more throws before the body is read, so onError gets a message
            // such as "HTTP 401 from POST <url>" and never the error body.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + method + " " + url);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
                // The count is cumulative: chunks of 8192 and then 100 bytes report 8192 and then
                // 8292. It is copied into a final local so each Runnable keeps its own value.
                final long bytesRead = body.size();
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onProgress(bytesRead);
                    }
                });
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    private static Object parse(String body, ResponseHandler handler) throws Exception {
        // The JsonObjectHandler check comes first, so a handler implementing both interfaces gets
        // a JSONObject. SimpleResponseHandler and plain ResponseHandler fall through and get the
        // raw String. Text that is not valid JSON throws, which leads to onError.
        if (handler instanceof JsonObjectHandler) {
            return new JSONObject(body);
        } else if (handler instanceof JsonArrayHandler) {
            return new JSONArray(body);
        }
        return body;
    }

    private static void post(Runnable runnable) {
        // Each post creates a new Handler on the main looper; messages still run in the order they
        // were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
