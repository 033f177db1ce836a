/*
 * Callback contract for commands with request ids and responses, and for service state changes.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

public interface CommandListener {
    public void onCommand(Context context, int command, int requestID, String response);
    public void onStateChanged(Context context, CacheService2.ServiceState2 state);
}
