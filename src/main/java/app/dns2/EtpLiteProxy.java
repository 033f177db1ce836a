/*
 * Configured proxy named "EtpLite" that does not use auth tokens. At construction it queues
 * lookups for the block servers listed in the Wi-Fi and cellular DNS protocol configs. A missing
 * config for either connection type is skipped silently, and each listed host is resolved
 * asynchronously through resolveHost.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
public class EtpLiteProxy extends ConfiguredProxy {
	public EtpLiteProxy(ConfigUpdateNotifierAPI configNotifier,
	                    IpCaptureRuleRegistry listeners,
	                    PreferenceApi configStore) {
		super("EtpLite", configNotifier, listeners, configStore);
		try {
		    // Each connection type has its own try, so a missing Wi-Fi config does not stop the
		    // cellular lookup.
		    addBlockServers(DnsProtocolConfig.getDnsProtocolConfig(configStore, ConnectionType.WIFI));
		} catch (NotFoundException ignored) {}
		try {
		    addBlockServers(DnsProtocolConfig.getDnsProtocolConfig(configStore, ConnectionType.CELLULAR));
		} catch (NotFoundException ignored) {}
	}

	@Override
	public String getAuthToken() throws NotFoundException {
		throw new NotFoundException("Not using auth tokens");
	}

	public final void addBlockServers(DnsProtocolConfig protoConfig) {
		try {
			for (String server : protoConfig.getBlockServers()) {
				// Passing true queues each lookup on the scheduler, so the constructor returns
				// before any address is known.
				resolveHost(server, true);
			}
		} catch (NotFoundException ignored) {}
	}
}
