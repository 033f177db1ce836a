package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;

/**
 * Injection into the service manager's receiver and services (the app component implements it).
 */
public interface ProviderInjector {
    void injectReceiver(ServiceManager receiver);

    void injectService(ServiceManagerIntentService service);

    // AbstractSecureWifiService is not injected in this build: it stays out (abstract, no subclass in the tree).
}
