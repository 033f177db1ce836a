/*
 * Handles the intents passed on by the MITM receiver. On non-SDK builds it opens a warning
 * activity carrying the SSID from the intent's extra; on SDK builds it only logs.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.mitm.MITMBroadcastReceiver;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import billing.mmc.MmcCommunications;

import org.slf4j.Logger;

public class VpnMITMBroadcastReceiver  extends MITMBroadcastReceiver
	{
	public static final Logger LOGGER = MoboLogger
			.INSTANCE.getLogger(VpnMITMBroadcastReceiver.class
					.getSimpleName());

	@Override
	public void handleMitmIntent(Context context,
			Intent intent)
		{
		
		if (Platform.isSdk())
			{
			LOGGER.debug("VpnMITMBroadcastReceiver detected intent but not handling for SDK");
			}
		else
			{
			LOGGER.warn("VpnMITMBroadcastReceiver detected intent");

			// getStringExtra returns null when the extra is absent, and that null is forwarded to
			// the warning screen unchanged.
			String ssid = intent.getStringExtra(MmcCommunications.SSID_KEY);

			Intent warningIntent = new Intent(context,
					MITMWarningActivity.class);
			// NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses
			// a warning screen that is already on top.
			warningIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			warningIntent.putExtra(MmcCommunications.SSID_KEY, ssid);

			context.startActivity(warningIntent);
			} 
		}
	}
