package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;

import licensing.ProductHolder;

/**
 * Requests a license update before handling each intent.
 */
public class SmfSecureWifiPingServerIntentService extends SmfSecureWifiIntentService {

	@Override
	public void onHandleIntent(Intent intent) {
		// Set before delegating so the inherited handler sees the license update request for this
		// intent.
		updateLicenses = true;
		super.onHandleIntent(intent);
	}

	/**
	 * The product-specific overload is a deliberate no-op, so product-targeted intents do nothing
	 * in this service.
	 */
	@Override
	public void onHandleIntent(ProductHolder requiredProduct, Intent intent) {
		// not supported here
	}
}
