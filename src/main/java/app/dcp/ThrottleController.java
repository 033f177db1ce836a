/*
 * Decides which bitrate config throttles one connection, identified by uid and host name, and
 * turns that config into a byte rate. evaluateThrottle resets the per-connection state, gives up
 * when throttling is unsupported, then scores each config from configSource with computeFlags. A
 * match becomes activeConfig, and configs that wait on a content type go to pendingConfigs for
 * matchContentType to settle later. getMaxKbps, getMaxBytesPerSecond and logConnection derive the
 * rate from activeConfig, and a preference can override its Kbps.
 */
package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DomainMatcherConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import app.cache3.BitrateManager;
import app.cache3.EffectiveBitrateConfig;
import app.core.PrefKey;
import app.core.PreferenceApi;

public class ThrottleController {
  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ThrottleController.class.getName());
  public final PreferenceApi settings;
  public final BitrateManager configSource;
  public final ProxyTracker throttleHost;
  public final AddressResolver context;
  /**
   * Configs that may apply once the content type is known; filled only while no config is active.
   */
  public final List pendingConfigs = new ArrayList();
  public EffectiveBitrateConfig activeConfig;
  public int uid;
  public String hostname;
  public ConnectionType connectionType;
  /**
   * Makes logConnection log once per connection; reset clears it.
   */
  public AtomicBoolean connectionReported = new AtomicBoolean(false);

  public ThrottleController(AddressResolver context, BitrateManager configSource, ProxyTracker throttleHost) {
    this.context = context;
    this.settings = context.getSettings();
    this.configSource = configSource;
    this.throttleHost = throttleHost;
  }

  public int getMaxKbps() {
    int maxKbps = activeConfig.getMaxKbps();
    // A non-empty override preference replaces the config's rate. One that does not parse is
    // cleared, and the config's value is kept.
    String overrideValue = settings.getStringPref(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
    if (!overrideValue.isEmpty()) {
      try {
        maxKbps = Integer.parseInt(overrideValue);
      } catch (NumberFormatException e) {
        LOG.warn("Invalid max Kbps override, clearing");
        settings.clearPref(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
      }
    }
    return maxKbps;
  }

  /** The throttle rate of the active config in bytes per second (maxKbps * 1000 / 8); 0 when not throttled. */
  public int getMaxBytesPerSecond() {
    if (activeConfig == null) {
      return 0;
    }
    // Negative rates are clamped to 0. For example, 800 Kbps gives 800 * 1000 / 8 = 100000 bytes
    // per second.
    return Math.max(0, getMaxKbps()) * 1000 / 8;
  }

  public boolean isThrottled() {
    return getMaxBytesPerSecond() > 0;
  }

  /** How many throttle configs are in force for the connection (its active one, when it throttles). */
  public int activeCount() {
    return isThrottled() ? 1 : 0;
  }

  public boolean hasActiveConfig() {
    return context.getConnectionManager().isReady() && activeConfig != null;
  }

  public void evaluateThrottle(int uid, String hostname, boolean isTunnel) {
    reset(uid, hostname);
    // Throttling is skipped without a tracker, or when the tracker does not support cellular and
    // the connection manager does not support the current connection type.
    if (throttleHost == null || (!throttleHost.isSupported(ConnectionType.CELLULAR) && !context.getConnectionManager().supportsConnection(context.getConnectionType()))) {
      LOG.info("Not throttling: capable={} uid={} hostname={} isTunnel={} conntype={} cell={}", context.getConnectionManager().isReady(), Integer.valueOf(uid), hostname, Boolean.valueOf(isTunnel), context.getConnectionType(), throttleHost == null ? "<unknown>" : Boolean.valueOf(throttleHost.isSupported(ConnectionType.CELLULAR)));
      return;
    }
    List configs = configSource.getConfigs();
    int count = configs.size();
    for (int i = 0; i < count; i++) {
      EffectiveBitrateConfig config = (EffectiveBitrateConfig) configs.get(i);
      // Bits: 1 is a uid match, 2 an excluded-domain match, 4 a pending content-type check, 8 a
      // throttled-domain match.
      int match = computeFlags(config, uid, hostname, isTunnel);
      boolean isActive = isThrottled(match);
      boolean isHostMatch = isHostMatch(match);
      boolean hasDomains = config.getExcludedDomains().length != 0;
      // A config with a uid match, excluded domains and no domain match is passed over. Without a
      // uid match, a config is skipped on a throttled-domain match, taken on an excluded-domain
      // match, or else kept pending when bit 4 is set; with a uid match, it is taken. For example,
      // uid 1000 against a config for uid 1000 with no domains or content types gives flags 1 and
      // becomes active.
      if (!isActive || isHostMatch || !hasDomains) {
        if (!isActive) {
          if (isTypeMatch(match)) {
            continue;
          } else if (isHostMatch) {
            if (activeConfig == null) {
              activeConfig = config;
              return;
            }
          } else if (activeConfig == null && isPending(match)) {
            pendingConfigs.add(config);
          }
        } else if (activeConfig == null) {
          activeConfig = config;
          return;
        }
      }
    }
  }

  public ConnectionType getConnectionType() {
    return connectionType == null ? context.getConnectionType() : connectionType;
  }

  /**
   * Returns the active config's byte rate when the connection manager supports the effective
   * connection type, otherwise 0. Unlike getMaxBytesPerSecond, this rate is not clamped.
   */
  public int logConnection() {
    int bytes;
    if (activeConfig != null) {
      ConnectionType type = getConnectionType();
      boolean supports = context.getConnectionManager().supportsConnection(type);
      if (supports) {
        bytes = ((getMaxKbps() * 1000) / 8);
      } else {
        bytes = 0;
      }
    } else {
      bytes = 0;
    }
    // getAndSet lets only the first call after reset log.
    if (!connectionReported.getAndSet(true)) {
      LOG.info("Connection {}: uid={} host={} level={} connection={} active={}", bytes > 0 ? "throttled" : "unthrottled", Integer.valueOf(uid), hostname, Integer.valueOf(context.getConnectionManager().getState()), connectionType, context.getConnectionType());
    }
    return bytes;
  }

  public int[] getLimits() {
    return activeConfig.getMaxKbpsArray();
  }

  /**
   * True when any config's excluded domains match the host, regardless of uid.
   */
  public boolean matchesHost(String hostname) {
    List configs = configSource.getConfigs();
    int count = configs.size();
    for (int i = 0; i < count; i++) {
      DomainMatcherConfig[] excludedDomains = ((EffectiveBitrateConfig) configs.get(i)).getExcludedDomains();
      if (excludedDomains.length > 0) {
        for (DomainMatcherConfig domain : excludedDomains) {
          if (domain.matches(hostname)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public int computeFlags(EffectiveBitrateConfig config, int targetUid, String hostname, boolean isTunnel) {
    int flags = 0;
    boolean isThrottledUid = false;
    // A config tied to another uid scores 0, and a match on uid -2 does not set bit 1.
    if (config.getUid() != null) {
      if (config.getUid().intValue() != targetUid) {
        return 0;
      }
      isThrottledUid = targetUid != -2;
    }
    if (isThrottledUid) {
      flags |= 1;
    }
    boolean isThrottledDomain = config.matchesThrottledDomain(hostname);
    if (isThrottledDomain) {
      flags |= 8;
    }
    DomainMatcherConfig[] domains = config.getExcludedDomains();
    boolean isExcludedDomain = false;
    // With excluded domains present, a null host or no matching domain returns before bits 2 and 4
    // are considered.
    if (domains.length > 0) {
      if (hostname != null) {
        int length = domains.length;
        int i = 0;
        while (true) {
          if (i >= length) {
            return flags;
          } else if (domains[i].matches(hostname)) {
            isExcludedDomain = true;
            break;
          } else {
            i++;
          }
        }
      } else {
        return flags;
      }
    }
    if (isExcludedDomain) {
      flags |= 2;
    }
    boolean pending = !config.getExcludedContentTypes().isEmpty();
    // Bit 4 is set only when the config excludes content types and the connection is not a tunnel.
    if (!isTunnel || !pending) {
      return pending ? flags | 4 : flags;
    }
    return flags;
  }

  /**
   * True only when configs wait on a content type and none is active yet.
   */
  public boolean hasPendingConfigs() {
    return (pendingConfigs.isEmpty() || activeConfig != null) ? false : true;
  }

  public boolean isThrottled(int flags) {
    return (flags & 1) == 1;
  }

  public boolean isPending(int flags) {
    return (flags & 4) == 4;
  }

  public boolean isHostMatch(int flags) {
    return (flags & 2) == 2;
  }

  public boolean isTypeMatch(int flags) {
    return (flags & 8) == 8;
  }

  /**
   * With an active config, a throttled content type clears it and returns true. Without one, the
   * first pending config that excludes the content type becomes active.
   */
  public boolean matchContentType(String contentType) {
    if (activeConfig != null && activeConfig.isThrottledContentType(contentType)) {
      LOG.warn("Config match for content type {}", contentType);
      activeConfig = null;
      return true;
    } else if (activeConfig != null) {
      return false;
    } else {
      int count = pendingConfigs.size();
      for (int i = 0; i < count; i++) {
        EffectiveBitrateConfig config = (EffectiveBitrateConfig) pendingConfigs.get(i);
        if (config.isExcludedContentType(contentType)) {
          LOG.warn("Config match for content type {}", contentType);
          activeConfig = config;
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Clears all per-connection state; evaluateThrottle calls it first.
   */
  public final void reset(int uid, String hostname) {
    pendingConfigs.clear();
    activeConfig = null;
    this.uid = uid;
    this.hostname = hostname;
    connectionReported.set(false);
  }

  public void setConnectionType(ConnectionType connectionType) {
    this.connectionType = connectionType;
  }
}
