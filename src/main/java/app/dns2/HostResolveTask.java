/*
 * Resolves one proxy host name to all of its addresses and registers each with a ProxyHostManager
 * as a proxied host with expiry -1. It then publishes every proxied address as a configured host.
 * A failed lookup schedules a RetryHostResolveTask after 5 seconds, which runs a fresh lookup
 * synchronously; that lookup schedules another retry if it fails too.
 */
package app.dns2;

import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.web.net.InetHelper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.core.Preconditions2;
import app.core.TaskScheduler;

public class HostResolveTask implements Runnable {

	public final ProxyHostManager manager;
	public final String host;

	public HostResolveTask(ProxyHostManager manager, String host){
		this.manager = manager;
		this.host = host;
	}

	@Override
	public void run() {
		try {
			ProxyHostManager.getLogger().info("Proxy IP lookup: {}", host);
			// The port suffix is stripped because getAllByName expects a bare host name.
			String hostname = InetHelper.stripPort(host);
			try {
				for (InetAddress addr : InetAddress.getAllByName(hostname)) {
					try {
						manager.addProxiedHost(addr.getHostAddress(), addr instanceof Inet6Address, -1L);
					} catch (InvalidInputException e) {
						Preconditions2.checkState(false, "Invalid IP for {}: {}", hostname, addr);
					}
				}
				// Passes every key in proxiedHosts, not just this host's addresses; addHosts
				// notifies listeners only if at least one address is new.
				manager.addHosts(manager.proxiedHosts.keySet());
				ProxyHostManager.getLogger().warn("Proxy IPs configured for intercept: {}", manager.proxiedHosts);
			} catch (UnknownHostException e) {
				ProxyHostManager.getLogger().error("Unable to resolve proxy hostname for intercept: {} {}", hostname,
						e.getMessage());
				TaskScheduler.INSTANCE.scheduleDelayed(new RetryHostResolveTask(this), 5000L);
			}
		} catch (RuntimeException e) {
			ProxyHostManager.getLogger().error("Error configuring whitelist IPs: {}", e.getMessage());
		}
	}
}
