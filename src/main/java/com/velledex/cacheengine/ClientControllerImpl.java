package com.velledex.cacheengine;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import org.slf4j.Logger;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.accounts.VpnManager;
import app.cache.CacheDirectory;
import app.cache3.ServerQuotaManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.CacheFileManager;
import app.problemreport.ConnectionState;

/**
 * The engine's client controller: the HTTP cache directory (CacheDirectory, under MoboPaths.CACHE_DIR), the VPN
 * manager's sessions, the user id and block-override list kept in the preferences, the network
 * restrictions of the configuration, and whether the proxy-mode service's engine runs.
 */
@Singleton
public class ClientControllerImpl implements CacheFileManager {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ClientControllerImpl.class.getSimpleName());

    private final PreferenceApi prefs;
    private final VpnManager vpnManager;
    private final ServerQuotaManager serverQuotaManager;
    private volatile ConnectionState running;

    @Inject
    public ClientControllerImpl(PreferenceApi prefs, VpnManager vpnManager, ServerQuotaManager serverQuotaManager) {
        this.prefs = prefs;
        this.vpnManager = vpnManager;
        this.serverQuotaManager = serverQuotaManager;
    }

    @Override
    public String clearCache() {
        String path = MoboPaths.CACHE_DIR.getPath();
        if (path == null) {
            return "The cache directory is not set up";
        }
        File dir = CacheDirectory.getCacheDir();
        if (!dir.exists()) {
            return "";
        }
        return delete(dir, false) ? "" : "Could not delete all cached files in " + dir;
    }

    private static boolean delete(File file, boolean self) {
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= delete(child, true);
            }
        }
        if (self) {
            ok &= file.delete();
        }
        return ok;
    }

    @Override
    public boolean clearAuthState() {
        boolean wasConnected = vpnManager.isConnected();
        vpnManager.reset();
        LOG.info("auth state cleared (connected before: {})", wasConnected);
        return wasConnected;
    }

    @Override
    public void reregister() {
        vpnManager.refreshAccount(true, result -> LOG.info("re-registration: {}", result));
    }

    @Override
    public void setUserId(String userId) {
        prefs.setStringPref(PrefKey.USER_ID, userId);
    }

    @Override
    public void setBlockOverrideAllowedList(Set<String> hosts) {
        prefs.putStringSet2(PrefKey.BLOCK_OVERRIDE_ALLOWED_LIST, hosts == null ? new HashSet<String>() : hosts);
    }

    @Override
    public void flush() {
        try {
            serverQuotaManager.flush();
        } catch (SQLException e) {
            LOG.warn("flush failed", e);
        }
    }

    @Override
    public GlobalConfig.VpnConfig getVpn() {
        return MoboConfigInstance.get().getGlobal().getVpn();
    }

    /** Cellular is allowed unless the configuration's network restrictions apply on cellular. */
    @Override
    public boolean isCellularAllowed() {
        GlobalConfig.RestrictNetworkConfig restrict = MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig();
        return restrict == null || !restrict.isCellular();
    }

    /** Wi-Fi is allowed unless the configuration's network restrictions apply on Wi-Fi. */
    @Override
    public boolean isWifiAllowed() {
        GlobalConfig.RestrictNetworkConfig restrict = MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig();
        return restrict == null || !restrict.isWifi();
    }

    @Override
    public synchronized boolean tryStart(ConnectionState connectionState, Object service, Object reserved1,
                                         Object reserved2) {
        if (running != null) {
            return false;
        }
        running = connectionState;
        return true;
    }

    @Override
    public synchronized void release(ConnectionState connectionState) {
        if (running == connectionState) {
            running = null;
        }
    }

    @Override
    public synchronized void shutdown() {
        running = null;
        flush();
    }

    /**
     * None: this engine sizes its HTTP cache as a share (CACHE_PERCENT) of the free space
     * (ProxyTrackerAccess), without a per-site allocator, so the settings show no cache summary.
     */
    @Override
    public app.problemreport.CacheProfileHolder getProfileHolder() {
        return null;
    }
}
