/*
 * Marks proxies built on ProxyHostManager as managed by overriding isManaged to return true, and
 * passes the name, notifier, rule registry and preference store straight through.
 */
package app.dns2;

import com.velledex.common.config.ConfigUpdateNotifierAPI;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
public abstract class ConfiguredProxy extends ProxyHostManager {
	public ConfiguredProxy(String name, ConfigUpdateNotifierAPI configNotifier, IpCaptureRuleRegistry listeners, PreferenceApi configStore) {
		super(name, configNotifier, listeners, configStore);
	}

	@Override
	public boolean isManaged() {
	    return true;
    }

}
