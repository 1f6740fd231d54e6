package com.galvera.Galvera.communication.api;

// onResult gets the answer as a JSONObject.
public interface JsonObjectHandler extends ResponseHandler {
}
