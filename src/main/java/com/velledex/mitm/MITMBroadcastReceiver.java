package com.velledex.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the engine's "man in the middle detected" broadcasts (a network that tampers with the
 * app's secure connections); the app's subclass decides how to warn the user.
 */
public abstract class MITMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handleMitmIntent(context, intent);
    }

    public abstract void handleMitmIntent(Context context, Intent intent);
}
