/*
 * Keeps one static listener between start and the end of the view: start stores it and launches
 * WebViewActivity, and finished clears it before calling it, so each start is answered at most
 * once.
 */
package com.galvera.Galvera.view;

import android.content.Intent;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.ContextHolder;

// Opens WebViewActivity for an action and hands its result to the listener once.
public final class ViewLauncher {
    public enum Action { AUTH, ADD_CONNECTION }

    private static ActivityResultListener listener;

    public static Intent createIntent(Action action) {
        return new Intent(ContextHolder.getContext(), WebViewActivity.class).setAction(action.name());
    }

    public static void start(Intent intent, ActivityResultListener resultListener) {
        // A second start before the first view ends replaces the listener, so only the later
        // caller is told.
        listener = resultListener;
        // NEW_TASK is required because the application Context is not an Activity.
        ContextHolder.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void finished(int resultCode, Intent data) {
        ActivityResultListener resultListener = listener;
        listener = null;
        if (resultListener != null) {
            resultListener.onActivityResult(resultCode, data, data == null ? null : data.getExtras());
        }
    }
}
