/*
 * Reports how a service connection ended: onConnected on success, onError with the cause.
 */
package com.galvera.Galvera.account;

public interface ConnectCallback {
    void onConnected();

    void onError(Exception exception);
}
