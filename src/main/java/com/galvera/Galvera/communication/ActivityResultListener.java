/*
 * Receives a finished view's result code and data Intent, with extras null whenever data is null.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultListener {
    void onActivityResult(int resultCode, Intent data, Bundle extras);
}
