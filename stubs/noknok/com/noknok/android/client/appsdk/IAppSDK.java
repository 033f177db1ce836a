/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls.
 */
package com.noknok.android.client.appsdk;

import android.content.Context;

/** A protocol client made by {@link AppSDKFactory}; it must be initialised before use. */
public interface IAppSDK {
    ResultType init(Context context);
}
