/*
 * Reads the device's ANDROID_ID through ContextHolder's Context, so setContext must run before
 * getIdentifier is called.
 */
package com.galvera.Galvera.device;

import android.provider.Settings;

import com.galvera.Galvera.communication.ContextHolder;

public final class DeviceInfo {
    // The device's ANDROID_ID, which names the device user on the server.
    public static String getIdentifier() {
        return Settings.Secure.getString(ContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
