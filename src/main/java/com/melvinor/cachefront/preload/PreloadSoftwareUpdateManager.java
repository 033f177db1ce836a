/*
 * Software-update receiver that, after the base handling, also checks secure-wifi licenses on each
 * SOFTWAREUPDATECHECK broadcast. The check is throttled by RefreshManager's static lastCheckTime
 * against minInterval. It starts the ping intent service when a license expires within the
 * configured window and the license server was last reached too long ago. When
 * LICENSES_TO_RESUBSCRIBE is non-empty, it resubscribes expired licenses and signals a state
 * change. lastCheckTime and licenseExpirationDate are static, so their values carry over between
 * broadcasts.
 */
package com.melvinor.cachefront.preload;

import android.content.Context;
import android.content.Intent;

import com.melvinor.cachefront.preload.wifisecurity.PreloadSecureWifiPingServerIntentService;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;

import mobo.engine.licensing.refresh.LicenseProvider;
import mobo.engine.licensing.refresh.LicenseResubscriber;
import mobo.engine.licensing.refresh.RefreshManager;
import mobo.engine.util.ServiceStarter;

import java.util.List;

import org.slf4j.Logger;


public class PreloadSoftwareUpdateManager extends
		SoftwareUpdateManager {

	@Override
	public boolean isPreloadEnabled() {
		return true;
	}

	@Override
	public Class<?> getIntentServiceClass() {
		return PreloadSoftwareUpdateCheckIntentService.class;
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		// The base class handles the broadcast first; the license logic below is added on top.
		super.onReceive(c, intent);

		if ("com.velledex.cacheengine.SOFTWAREUPDATECHECK".equals(intent.getAction())) {

			LicenseProvider licenseProvider = licenseManager.getLicenseProvider(
					ProductCategory.SECURE_WIFI);
			RefreshManager refreshManager = new RefreshManager(
					licenseProvider,
							 preferences, licenseConfig);
			long currTime = System.currentTimeMillis();
			long interval = currTime - RefreshManager.lastCheckTime;
			Logger log = RefreshManager.log;
			log.debug("RefereshManager: secureWifiLicenseCheckIfNeeded currTim: {}, interval: {}, minInterval: {}",
					new Object[] { currTime, interval, refreshManager.minInterval });
			boolean resubscribed = false;
			List<ProductLicense> licenses = null;
			// Throttle example: with minInterval 3600000 ms and a last check 1000000 ms ago, the
			// expiry test is skipped but the resubscribe pass still runs. lastCheckTime is updated
			// before licenses are read, so a null list still uses up the window.
			if (interval > refreshManager.minInterval) {
				RefreshManager.lastCheckTime = currTime;
				licenses = refreshManager.licenseProvider.getLicenses();
				if (licenses == null) {
					log.warn("RefereshManager: No local licenses found!!");
					// Returning here also skips the resubscribe pass.
					return;
				}
				long checkLicenseBeforeExpirationTimeInMillis = MoboConfigInstance.get().getGlobal()
						.getCheckLicenseBeforeExpirationTimeInMillis();
				long lastReached = refreshManager.preferences.getLong(MelvinorPreference.LAST_REACHED_LICENSES_SERVER);
				long expirationDate = RefreshManager.licenseExpirationDate;
				boolean checkLicense;
				// -1 means no expiration is known, so no check is started.
				if (expirationDate == -1L) {
					log.debug("no expiration date available");
					checkLicense = false;
				} else {
					long checkTime = currTime + checkLicenseBeforeExpirationTimeInMillis;
					log.debug("currentTime + checkLicenseInterval > licenseExpirationDate? {}",
							Boolean.valueOf(checkTime >= expirationDate));
					long lastReachedCheckTime = lastReached + checkLicenseBeforeExpirationTimeInMillis;
					log.debug("lastReached + checkLicenseInternval < licenseExpirationDate? {}",
							Boolean.valueOf(lastReachedCheckTime < RefreshManager.licenseExpirationDate));
					long currentExpirationDate = RefreshManager.licenseExpirationDate;
					// Example with a 7-day window, expiry in 5 days and the server last reached 10
					// days ago: now+7 is at or past expiry, and lastReached+7, 3 days ago, is
					// before expiry, so the ping service starts. Had the server been reached
					// yesterday, lastReached+7 would be 6 days ahead, not before expiry, so
					// nothing starts.
					if (checkTime >= currentExpirationDate && lastReachedCheckTime < currentExpirationDate) {
						log.debug("starting intent service for license check");
						checkLicense = true;
					} else {
						checkLicense = false;
					}
				}
				if (checkLicense) {
					log.warn("RefereshManager: starting intent service for license check");
					ServiceStarter.start(c, new Intent(c, PreloadSecureWifiPingServerIntentService.class),
							handler, serviceInfo, false);
				}
			}
			if (!refreshManager.preferences.getStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE).isEmpty()) {
				// Licenses loaded in the throttled branch are reused; otherwise they are loaded
				// here.
				if (licenses == null) {
					licenses = refreshManager.licenseProvider.getLicenses();
				}
				if (licenses != null) {
					LicenseResubscriber resubscriber = new LicenseResubscriber(refreshManager.preferences);
					for (ProductLicense license : licenses) {
						// With itunesOnly set, only ITUNES-billed licenses are considered.
						if (refreshManager.itunesOnly
								&& !license.getProductBillingMethod().equals(ProductBillingMethod.ITUNES)) {
							continue;
						}
						RefreshManager.log.debug("license expired? {}, expirationDate: {}",
								Boolean.valueOf(license.expired()),
								Long.valueOf(license.getLicenseExpirationDate()));
						if (!license.expired()) {
							// remember the earliest expiration date of level 200 and 300 licenses
							if ((license.getLicenseLevel() == 200 || license.getLicenseLevel() == 300)
									&& license.getLicenseExpirationDate() < RefreshManager.licenseExpirationDate) {
								// The static expiration date only moves earlier here, and the next
								// broadcast's window check reads this value.
								RefreshManager.licenseExpirationDate = license.getLicenseExpirationDate();
							}
							continue;
						}
						// Only expired licenses reach resubscribe; a single success is enough to
						// signal the state change.
						if (resubscriber.resubscribe(license)) {
							resubscribed = true;
						}
					}
					if (resubscribed) {
						RefreshManager.log.warn("RefereshManager: starting intent service for resubscribe");
						this.stateManager.onStateChange(Constants.StateChangeReason.LICENSES_CHANGE);
					}
				}
			}
		}
	}
}
