/*
 * One request's callbacks: onProgress once per chunk read, then exactly one onResult or onError.
 */
package com.galvera.Galvera.communication.api;

// Called on the main thread. The handler's kind picks what onResult gets.
public interface ResponseHandler {
    void onProgress(long bytes_read);

    void onError(Exception exception);

    void onResult(Object result);
}
