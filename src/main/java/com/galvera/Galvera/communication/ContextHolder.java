/*
 * Keeps the application Context of whatever Context is passed in a static field for the library;
 * getContext returns null until setContext has run.
 */
package com.galvera.Galvera.communication;

import android.content.Context;

// The app hands in its Context once, before it calls AccountManager.
public final class ContextHolder {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
