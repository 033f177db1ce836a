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

	public VpnComponent component2;

	/**
	 * Each check is independent, so an object that matches more than one type is injected once per
	 * match.
	 */
	@Override
	public void injectMembers(Object obj) {
		if (obj instanceof BaseVpnCacheService) {
			component2.inject((BaseVpnCacheService) obj);
		}
		if (obj instanceof VpnServiceManager) {
			component2.inject((VpnServiceManager) obj);
		}
		if (obj instanceof VpnPromptActivity) {
			component2.inject((VpnPromptActivity) obj);
		} 
		if (obj instanceof VpnCacheService) {
			component2.inject((VpnCacheService)obj);
		}
		if (obj instanceof GpsSettingsPromptActivity) {
			component2.inject((GpsSettingsPromptActivity)obj);
		}
		// A VpnSettingsActivity is injected through the SettingsActivity overload.
		if (obj instanceof VpnSettingsActivity) {
			component2.inject((SettingsActivity)obj);
		}
		if (obj instanceof VpnSetupWizardActivity) {
			component2.inject((VpnSetupWizardActivity)obj);
		} 
		if (obj instanceof SurveyFragment) {
			component2.inject((SurveyFragment)obj);
		}
		if (obj instanceof VpnMainMoboActivity) {
			component2.inject((VpnMainMoboActivity)obj);
		}
		if (obj instanceof DevOptionsActivity) {
			component2.inject((DevOptionsActivity)obj);
		}
		// The older home screen (VpnCacheFrontActivity) asks through ComponentHost.inject as well.
		if (obj instanceof CacheFrontActivity) {
			component2.inject((CacheFrontActivity) obj);
		}
		
	}

	@Override
	public Object getComponent() {
		return component2;
	}

	/**
	 * component2 stays null until this runs; injectMembers or getComponent called earlier sees
	 * null.
	 */
	@Override
	public void onAppReady() {
		// Built on the base component field, so that field must already be set when this runs.
		component2 = DaggerVpnComponent.builder().appComponent(component)
				.vpnModule(new VpnModule()).build();

		CacheInitializer.initComponent(this.getApplicationContext(),
				component2, component2.providerInjector());

	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheInitializer.setOptimizeWhitelistActivityClass(DataWhitelistUpdateActivity.class);
	}

}
