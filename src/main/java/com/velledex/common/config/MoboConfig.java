/*
 * Root of the configuration tree: app configs, auth configs, global settings, proxy settings and
 * localized text, plus a package name held statically for the whole process. Lookups scan the
 * arrays in order and throw NotFoundException when nothing matches. validate checks global first,
 * requires at least one app, validates each app and any auths, creates a proxy if none is set,
 * then validates the proxy and the localized text. Because global is used without a null check,
 * setGlobal must run before validate. getDefaultApp caches its first result.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import app.core.SurveyManager;

public class MoboConfig implements MoboConfigBase {
	
	/**
	 * Static, so it is shared by every instance; getSelfPackageName throws until a non-null name
	 * is set.
	 */
	private static String selfPackageName;
	private static final long serialVersionUID = -1610030955580478174L;
	
	public static String getSelfPackageName() throws NotFoundException {
		if (selfPackageName == null) { throw new NotFoundException("Package name not set"); }
		return selfPackageName;
	}
	
	public static void setSelfPackageName(String packageName) {
		selfPackageName = packageName;	
	}

	/**
	 * Name of the generic app config that getDefaultApp looks for first.
	 */
	private static final String DEFAULT_APPNAME = 
			AppConfig.AppConfigName.GENERIC.getName();
	
	/**
	 * Not read anywhere; only holds references to these config classes.
	 */
	private static final Class<?>[] unused = new Class<?>[] {
			CacheConfig.class, CacheGetConfig.class, AppConfigId.class,
			ProxyConfig.class, SimRestrictionConfig.class,
			MoboAccountInfo.class, AccountInfoConfig.class,
			SurveyManager.class, BandwidthManagementConfig.class,
			DnsConfig.class, DnsProtocolConfig.class,
			DnsConfig.DnsMethods.class, BillingConfig.class,
			LocalizedTextConfig.class, BrandingConfig.StatusBarTextColor.class,
			ZtnaConfig.class, OpenVpnServersConfig.class,
			OpenVpnOutsideProtocolConfig.class, EndpointConfig.class
	};
	
	private AppConfig[] apps;
	private AuthConfig[] auths;
	private GlobalConfig global;
	private ProxyConfig proxy;
	private LocalizedTextConfig localizedText = new LocalizedTextConfig();

	private AppConfig defaultApp;
	
	public boolean existsAppType(String appType) {
		for (AppConfig app : getApps()) {
			// The wildcard matches the first app whatever its name, so it gives true whenever at
			// least one app exists.
			if ("*".equals(appType) || StringUtils.equals(appType, app.getName())) {
				return true;
			} 
		}
		return false;
	}
	
	public AppConfig getApp(String appType) throws NotFoundException {
		for (AppConfig app : getApps()) {
			// Example: getApp with the wildcard returns apps[0]; a null apps array throws
			// NullPointerException from the loop.
			if ("*".equals(appType) || StringUtils.equals(appType, app.getName())) {
				return app;
			} 
		}
		throw new NotFoundException("App config not found: " + appType);
	}

	public AppConfig[] getApps() {
		return apps;
	}

	public AuthConfig getAuthByName(String name) throws NotFoundException {
		if (auths == null) { throw new NotFoundException("No auth config matches name: " + name); }
		for (AuthConfig auth : auths) {
			// Names are compared without regard to case, and the first match wins.
			if (auth.getName().equalsIgnoreCase(name)) { return auth; }
		}
		throw new NotFoundException("No auth config matches name: " + name);
	}

	public AuthConfig getAuthByUrl(String url) throws NotFoundException {
		if (auths == null) { throw new NotFoundException("No auth config matches URL: " + url); }
		for (AuthConfig auth : auths) {
			// The first auth whose form auth accepts the URL wins, so the order of auths matters.
			if (auth.getFormAuth().isLoginUrl(url)) { return auth; }
		}
		throw new NotFoundException("No auth config matches URL: " + url);
	}

	public AuthConfig[] getAuths() {
		return auths;
	}

	/**
	 * Synchronized and cached: it falls back to apps[0] when no generic app exists, and a later
	 * setApps does not reset the cached result. An empty apps array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized AppConfig getDefaultApp() {
		if (defaultApp == null) {
			try {
				defaultApp = getApp(DEFAULT_APPNAME);
			} catch (NotFoundException e) {
				defaultApp = apps[0];
			}
		}
		return defaultApp;
	}

	public GlobalConfig getGlobal() {
		return global;
	}
	
	public LocalizedTextConfig getLocalizedText() {
		return localizedText;
	}

	public ProxyConfig getProxy() {
		// Created on first access, so callers never receive null.
		if (proxy == null) {
			proxy = new ProxyConfig();
		}
		return proxy;
	}

	public void setApps(AppConfig[] apps) {
		this.apps = apps;
	}

	public void setAuths(AuthConfig[] auths) {
		this.auths = auths;
	}

	public void setGlobal(GlobalConfig global) {
		this.global = global;
	}
	
	public void setLocalizedText(LocalizedTextConfig localizedText) {
		this.localizedText = localizedText;
	}

	public void setProxy(ProxyConfig proxy) {
		this.proxy = proxy;
	}
	
	@Override
	public void validate() {

		// Validate global
		global.validate();

		// Validate apps array
		if (apps == null || apps.length == 0) { throw new IllegalArgumentException("No apps configured"); }
		// Apps are validated in order; the first failure propagates and leaves the rest unchecked.
		for (AppConfig app : apps) {
			app.validate();
		}

		// Validate auths array if exists
		if (auths != null) {
			for (AuthConfig auth : auths) {
				auth.validate();
			}
		}

		// Validate proxy (create if not found)
		if (proxy == null) { proxy = new ProxyConfig(); }
		// proxy cannot be null here, because the line above creates a default one when none is
		// set.
		proxy.validate();
		
		//Validate localizedText config
		localizedText.validate();
	}
}
