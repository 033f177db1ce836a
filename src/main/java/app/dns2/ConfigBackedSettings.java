package app.dns2;

import com.velledex.common.config.ConfigUpdateNotifierAPI;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;

/**
 * {@link ProxyHostManager} that is never retryable.
 * 
 */
public class ConfigBackedSettings extends ProxyHostManager {

	/**
	 * Passes every argument to the parent; only isRetryable differs.
	 */
	public ConfigBackedSettings(String firewallProbe,
			ConfigUpdateNotifierAPI configUpdateNotifier,
			IpCaptureRuleRegistry iptablesRegistry,
			PreferenceApi account) {
		super(firewallProbe, configUpdateNotifier, iptablesRegistry, account);
	}

	@Override
	public boolean isRetryable() {
		return false;
	}
}
