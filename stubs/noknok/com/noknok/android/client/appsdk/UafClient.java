/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Internal part of the stand-in.
 */
package com.noknok.android.client.appsdk;

import android.content.Context;

import com.noknok.android.client.utils.Logger;

/**
 * The UAF client of this stand-in. It has no authenticator (no fingerprint or face key store is
 * wired to it), so it initialises but can neither register nor authenticate.
 */
final class UafClient implements IAppSDK {
    private static final String TAG = "UafClient";

    private Context context;

    @Override
    public ResultType init(Context context) {
        if (context == null) {
            return ResultType.FAILURE;
        }
        if (this.context != null) {
            return ResultType.ALREADY_INITIALIZED;
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Logger.i(TAG, "UAF client initialised, authenticators available: 0");
        return ResultType.SUCCESS;
    }

    boolean isInitialised() {
        return context != null;
    }

    /** Authenticators this client can use for registration or authentication. */
    int authenticatorCount() {
        return 0;
    }
}
