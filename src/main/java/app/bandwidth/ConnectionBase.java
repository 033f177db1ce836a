/*
 * Base connection state: a synchronized use counter stamped with the time of first use, plus an
 * app id and AppInfo pair. Subclasses supply the port and the addresses.
 */
package app.bandwidth;

import java.net.InetSocketAddress;

import app.dcp.PacketBuffer;

import app.core.AppInfo;

public abstract class ConnectionBase implements PacketBuffer {
    // Use shared constant.
    public final static AppInfo emptyAddress = new AppInfo(null, null);

    /**
     * The first call after a reset stamps firstUseTime, and elapsedTime[0], if given, receives the
     * ms since then. Example: calls at 1000 and 1250 return 1 then 2, with elapsed 0 then 250.
     */
    @Override
    public synchronized int recordUse(long[] elapsedTime) {
        long now = System.currentTimeMillis();
        if (useCount == 0) {
            firstUseTime = now;
        }
        if (elapsedTime != null) {
            elapsedTime[0] = now - firstUseTime;
        }
        return ++useCount;
    }

    @Override
    public synchronized void resetUseCount() {
        // don't clear base info, just stuff that should be reset...
        useCount = 0;
        firstUseTime = 0;
    }

    /**
     * Reads appHost directly; unlike getAppHost, it has no substitute for a null appHost.
     */
    public String getHostname() {
        return appHost.getPackageName();
    }

    public String getAppName() {
        return appHost.getDisplayName();
    }

    public void setAppAndHost(int appId, String app, String host) {
        setAppHost(appId, new AppInfo(app, host));
    }

    public void setAppHost(int appId, AppInfo host) {
        this.appId = appId;
        appHost = host;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    @Override
    public int getUseCount() {
        return useCount;
    }

    public AppInfo getAppHost() {
        return appHost == null ? AppInfo.UNKNOWN_INFO : appHost;
    }

    public int getAppId() {
        return appId;
    }

    public abstract int getPort2();

    public abstract InetSocketAddress getRemoteAddress();

    public abstract InetSocketAddress getLocalAddress();

    public int useCount;
    public long firstUseTime;
    public int appId = 0;
    public AppInfo appHost = emptyAddress; // can reset to null
}
