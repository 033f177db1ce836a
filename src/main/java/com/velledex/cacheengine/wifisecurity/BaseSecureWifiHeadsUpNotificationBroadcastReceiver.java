/*
 * Abstract BroadcastReceiver base that adds no members or behavior of its own.
 */
package com.velledex.cacheengine.wifisecurity;

import android.content.BroadcastReceiver;

public abstract class BaseSecureWifiHeadsUpNotificationBroadcastReceiver extends BroadcastReceiver {
}
