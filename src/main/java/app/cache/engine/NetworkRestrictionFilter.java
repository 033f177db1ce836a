package app.cache.engine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.core.PreferenceApi;
import app.dcp.UidResolverApi;

/**
 * The configuration's network restrictions (GlobalConfig.RestrictNetworkConfig): on the connection
 * types they apply to (Wi-Fi, cellular), apps of the blacklist — or, with a whitelist, every app not
 * on it — and hosts matching the host blacklist (unless they match the whitelist) are restricted.
 * The app itself is never restricted. Apps are known by uid: the uids of the listed packages are
 * kept up to date from the package changes (CacheEngineModule registers the listeners).
 */
public class NetworkRestrictionFilter {
    private final UidResolverApi uidResolver;
    private final String ownPackage;
    private final PreferenceApi prefs;
    private final Map<String, Integer> uidByPackage = new ConcurrentHashMap<>();
    private volatile GlobalConfig.RestrictNetworkConfig config;
    private volatile Set<String> appBlacklist = Collections.emptySet();
    private volatile Set<String> appWhitelist = Collections.emptySet();
    private volatile Pattern[] hostBlacklist = new Pattern[0];
    private volatile Pattern[] hostWhitelist = new Pattern[0];

    public NetworkRestrictionFilter(MoboConfig config, UidResolverApi uidResolver, String ownPackage, PreferenceApi prefs) {
        this.uidResolver = uidResolver;
        this.ownPackage = ownPackage;
        this.prefs = prefs;
        updateGlobalConfig(config.getGlobal());
    }

    public final void updateGlobalConfig(GlobalConfig global) {
        GlobalConfig.RestrictNetworkConfig restrict = global == null ? null : global.getRestrictNetworkConfig();
        config = restrict;
        appBlacklist = toSet(restrict == null ? null : restrict.getAppBlacklist());
        appWhitelist = toSet(restrict == null ? null : restrict.getAppWhitelist());
        hostBlacklist = patterns(restrict == null ? null : restrict.getHostBlacklistRegex());
        hostWhitelist = patterns(restrict == null ? null : restrict.getHostWhitelistRegex());
    }

    /** An app was installed (its uid known from now) or removed. */
    public void onPackageChanged(MoboConfig config, String packageName, Boolean installed, int uid) {
        if (packageName == null) {
            return;
        }
        if (Boolean.TRUE.equals(installed)) {
            uidByPackage.put(packageName, uid);
        } else {
            uidByPackage.remove(packageName);
        }
        updateGlobalConfig(config.getGlobal());
    }

    /** Whether restrictions apply on this connection type. */
    public boolean isActiveOn(ConnectionType type) {
        GlobalConfig.RestrictNetworkConfig restrict = config;
        if (restrict == null) {
            return false;
        }
        return (type == ConnectionType.WIFI && restrict.isWifi())
                || (type != ConnectionType.WIFI && type != ConnectionType.NONE && restrict.isCellular());
    }

    /** Whether the app's traffic is restricted on the connection type. */
    public boolean isAppRestricted(String packageName, ConnectionType type) {
        if (packageName == null || packageName.equals(ownPackage) || !isActiveOn(type)) {
            return false;
        }
        if (!appWhitelist.isEmpty()) {
            return !appWhitelist.contains(packageName);
        }
        return appBlacklist.contains(packageName);
    }

    private static Set<String> toSet(String[] values) {
        if (values == null || values.length == 0) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return Collections.unmodifiableSet(set);
    }

    private static Pattern[] patterns(String[] regexes) {
        if (regexes == null) {
            return new Pattern[0];
        }
        Pattern[] result = new Pattern[regexes.length];
        for (int i = 0; i < regexes.length; i++) {
            result[i] = Pattern.compile(regexes[i], Pattern.CASE_INSENSITIVE);
        }
        return result;
    }
}
