/*
 * Proxy manager variant whose only change is createService, which builds a ProxyService named
 * "ProxyManagerSvc" from the global config; everything else comes from ProxyManager.
 */
package com.melvinor.cachefront.preload;

import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import mobo.cachefront.app.core.proxy.ProxyService;
import mobo.engine.manager.service.ManagedService;

public class PreloadProxyManager extends ProxyManager
{

	@Override
	public ManagedService createService()
	{
		return new ProxyService("ProxyManagerSvc",MoboConfigInstance.get().getGlobal());
	}
	
}
