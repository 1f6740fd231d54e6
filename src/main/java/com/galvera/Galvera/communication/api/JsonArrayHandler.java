package com.galvera.Galvera.communication.api;

// onResult gets the answer as a JSONArray.
public interface JsonArrayHandler extends ResponseHandler {
}
