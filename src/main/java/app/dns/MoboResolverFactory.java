/*
 * Builds DNS resolvers for a connection type, using the servers that the shared DnsServerSource
 * lists for that type and proxy tracker.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.UnknownHostException;

import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Resolver;

import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.dcp.ProxyTracker;

public class MoboResolverFactory implements DnsResolverPool
{
    @Override
    public Resolver createResolver(
            final ConnectionType connectionType,
            final String authHost,
            final ProxyTracker proxySelector,
            final long timeoutMs,
            final PreferenceApi prefs)
            throws UnknownHostException
    {
        // The resolver runs its tasks through a work queue that hands each one to the shared
        // TaskScheduler to run immediately, with the given timeout in milliseconds.
        return MoboResolver.makeResolver(
                authHost,
                DnsServerSource.INSTANCE.getServers(proxySelector, connectionType),
                new MoboResolver.WorkQueue() {
                    @Override
                    public void submit(Runnable runnable)
                    {
                        TaskScheduler.INSTANCE.scheduleNow(runnable);
                    }
                },
                timeoutMs);
    }
}
