/*
 * Three static fields, null until assigned, holding the client id, the secret and the redirect
 * URI.
 */
package com.galvera.Galvera.config;

// The app's OAuth client, set by the app before it logs in.
public final class ClientCredentials {
    public static String clientId;
    public static String clientSecret;
    public static String redirectUri;
}
