package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.AbstractSecureWifiService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;

/**
 * Injection into the service manager's receiver and services (the app component implements it),
 * and into the VPN service controller (AbstractSecureWifiService injects itself on construction).
 */
public interface ProviderInjector {
    void injectReceiver(ServiceManager receiver);

    void injectService(ServiceManagerIntentService service);

    void inject(AbstractSecureWifiService service);
}
