package restrict;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.common.config.DomainMatcherConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import app.cache3.BitrateManager;
import app.cache3.EffectiveBitrateConfig;

/**
 * The bitrate throttling of the configuration: one configuration per throttled app (by the app's
 * uid) and one for the throttled domains and content types of every app, all at the configured
 * maximum rate ("maxKbps", several comma-separated values for the levels). Per stream it keeps when
 * the last send started, per connection whether its writes are held back.
 */
public class BitrateManagerImpl implements BitrateManager {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(BitrateManagerImpl.class.getSimpleName());
    /** How long (ns) a paused connection waits before it may write again. */
    public static final long PAUSE_NANOS = 1_000_000L;
    /** A stream without an earlier send may send one second's worth of its rate. */
    public static final long FIRST_SEND_NANOS = 1_000_000_000L;

    private final Context context;
    private volatile List<EffectiveBitrateConfig> configs = Collections.emptyList();
    private final Map<Integer, Long> sendStarts = new ConcurrentHashMap<>();
    private final Map<Integer, Long> pauses = new ConcurrentHashMap<>();

    @Inject
    public BitrateManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public List getConfigs() {
        return configs;
    }

    @Override
    public void reloadConfigs() {
        applyGlobalConfig(MoboConfigInstance.get().getGlobal());
    }

    @Override
    public void applyGlobalConfig(GlobalConfig global) {
        if (global == null) {
            configs = Collections.emptyList();
            return;
        }
        int[] kbps = parseKbps(global.getMaxKbps());
        int maxKbps = kbps.length > 0 ? kbps[0] : 0;
        DomainMatcherConfig[] throttledDomains = suffixMatchers(global.getThrottledDomains());
        String[] throttledContentTypes = global.getThrottledContentTypes();
        List<EffectiveBitrateConfig> result = new ArrayList<>();
        String[] apps = global.getThrottledApps();
        if (apps != null) {
            PackageManager pm = context.getPackageManager();
            for (String app : apps) {
                try {
                    int uid = pm.getApplicationInfo(app, 0).uid;
                    result.add(new EffectiveBitrateConfig("app:" + app, maxKbps, kbps, uid, null, null,
                            throttledContentTypes, throttledDomains));
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed: nothing to throttle until it is (a package change reloads)
                }
            }
        }
        if (throttledDomains.length > 0 || (throttledContentTypes != null && throttledContentTypes.length > 0)) {
            result.add(new EffectiveBitrateConfig("global", maxKbps, kbps, null, null, null,
                    throttledContentTypes, throttledDomains));
        }
        LOG.debug("bitrate configs: {}", result);
        configs = Collections.unmodifiableList(result);
    }

    @Override
    public long getStart(int key) {
        Long start = sendStarts.get(key);
        return start != null ? start : System.nanoTime() - FIRST_SEND_NANOS;
    }

    @Override
    public void recordSend(int key, long nanoStart) {
        sendStarts.put(key, nanoStart);
    }

    @Override
    public boolean isAllowed(int id) {
        Long paused = pauses.get(id);
        if (paused == null) {
            return true;
        }
        if (System.nanoTime() - paused >= PAUSE_NANOS) {
            pauses.remove(id);
            return true;
        }
        return false;
    }

    @Override
    public void pause(int id) {
        pauses.putIfAbsent(id, System.nanoTime());
    }

    @Override
    public void clear(int id) {
        pauses.remove(id);
        sendStarts.remove(id);
    }

    @Override
    public void resetFor(int id) {
        clear(id);
    }

    static int[] parseKbps(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        int n = 0;
        for (String part : parts) {
            try {
                result[n++] = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                n--;
            }
        }
        int[] trimmed = new int[n];
        System.arraycopy(result, 0, trimmed, 0, n);
        return trimmed;
    }

    private static DomainMatcherConfig[] suffixMatchers(String[] domains) {
        if (domains == null) {
            return new DomainMatcherConfig[0];
        }
        List<DomainMatcherConfig> result = new ArrayList<>();
        for (String domain : domains) {
            if (domain != null && !domain.trim().isEmpty()) {
                DomainMatcherConfig matcher = new DomainMatcherConfig();
                matcher.setSuffix(domain.trim().toLowerCase(java.util.Locale.ROOT));
                result.add(matcher);
            }
        }
        return result.toArray(new DomainMatcherConfig[0]);
    }
}
