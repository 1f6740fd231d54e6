package com.galvera.Galvera.communication.api;

// onResult gets the answer as a String.
public interface SimpleResponseHandler extends ResponseHandler {
}
