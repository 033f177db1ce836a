/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls.
 */
package com.noknok.android.client.appsdk;

import android.content.Context;

/** Makes protocol clients. Only UAF is supported; null for anything else, as the real factory. */
public final class AppSDKFactory {
    private AppSDKFactory() {
    }

    public static IAppSDK createInstance(ProtocolType protocolType, Context context) {
        if (protocolType != ProtocolType.UAF || context == null) {
            return null;
        }
        return new UafClient();
    }
}
