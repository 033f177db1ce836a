/*
 * Builds the VPN dependency graph on top of the base application component when the app signals
 * readiness. It passes that graph to CacheInitializer and serves it for member injection, chosen
 * by each object's runtime type.
 */
package com.velledex.cacheengine.vpn;

import app.settings2.SurveyFragment;

import com.velledex.cacheengine.CacheFrontApplication;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;

public class VpnApplication extends CacheFrontApplication {

	public VpnComponent vpnComponent;

	@Override
	public void injectMembers(Object obj) {
		// These are separate if checks rather than else-if, so an object matching several listed
		// types is injected once per match, and one matching none is left as is.
		if (obj instanceof BaseVpnCacheService) {
			vpnComponent.inject((BaseVpnCacheService) obj);
		}
		if (obj instanceof VpnServiceManager) {
			vpnComponent.inject((VpnServiceManager) obj);
		}
		if (obj instanceof VpnPromptActivity) {
			vpnComponent.inject((VpnPromptActivity) obj);
		} 
		if (obj instanceof VpnCacheService) {
			vpnComponent.inject((VpnCacheService)obj);
		}
		if (obj instanceof GpsSettingsPromptActivity) {
			vpnComponent.inject((GpsSettingsPromptActivity)obj);
		}
		if (obj instanceof VpnSettingsActivity) {
			// A VpnSettingsActivity is cast to SettingsActivity, so the SettingsActivity overload
			// of inject is the one called.
			vpnComponent.inject((SettingsActivity)obj);
		}
		if (obj instanceof VpnSetupWizardActivity) {
			vpnComponent.inject((VpnSetupWizardActivity)obj);
		} 
		if (obj instanceof SurveyFragment) {
			vpnComponent.inject((SurveyFragment)obj);
		}
		if (obj instanceof VpnMainMoboActivity) {
			vpnComponent.inject((VpnMainMoboActivity)obj);
		}
		if (obj instanceof DevOptionsActivity) {
			vpnComponent.inject((DevOptionsActivity)obj);
		}
		// The older home screen (VpnCacheFrontActivity) asks through ComponentHost.inject as well.
		if (obj instanceof CacheFrontActivity) {
			vpnComponent.inject((CacheFrontActivity) obj);
		}
		
	}

	@Override
	public Object getComponent() {
		return vpnComponent;
	}

	/**
	 * vpnComponent stays null until this runs; injectMembers or getComponent called earlier sees
	 * null.
	 */
	@Override
	public void onAppReady() {
		// Uses the inherited component field as the parent graph, so that field must already be
		// set when onAppReady runs.
		vpnComponent = DaggerVpnComponent.builder().appComponent(component)
				.vpnModule(new VpnModule()).build();

		CacheInitializer.initComponent(this.getApplicationContext(),
				vpnComponent, vpnComponent.providerInjector());

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered after super.onCreate, so the base setup has run first.
		CacheInitializer.setOptimizeWhitelistActivityClass(DataWhitelistUpdateActivity.class);
	}

}
