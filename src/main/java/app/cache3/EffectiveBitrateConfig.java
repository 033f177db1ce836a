/*
 * Holds one bitrate rule, set once in the constructor: a name, a single kbps limit and an array of
 * limits, an optional uid, domain matchers for excluded and throttled requests, and excluded and
 * throttled content types. The constructor turns null arrays into empty arrays and lists, so these
 * fields themselves are never null. Content type checks ignore case, and the throttled-domain
 * check succeeds on the first matcher that accepts the domain.
 */
package app.cache3;

import com.velledex.common.config.DomainMatcherConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EffectiveBitrateConfig {
    public final String configName;
    public final int[] maxKbpsArray;
    public final int maxKbps;
    public final List<String> excludedContentTypes;
    public final Integer uid;
    public final DomainMatcherConfig[] excludedDomains;
    public final DomainMatcherConfig[] throttledDomains;
    public final List<String> throttledContentTypes;

    /**
     * maxKbpsArray and uid are stored as passed, null included.
     */
    public EffectiveBitrateConfig(String configName, int maxKbps, int[] maxKbpsArray, Integer uid, DomainMatcherConfig[] excludedDomains, String[] excludedContentTypes, String[] throttledContentTypes, DomainMatcherConfig[] throttledDomains) {
        this.configName = configName;
        this.maxKbpsArray = maxKbpsArray;
        this.maxKbps = maxKbps;
        this.uid = uid;
        this.excludedDomains = nonNullConfigs(excludedDomains);
        this.throttledDomains = nonNullConfigs(throttledDomains);
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to
        // that array show through.
        this.excludedContentTypes = excludedContentTypes == null ? Collections.<String>emptyList() : Arrays.asList(excludedContentTypes);
        this.throttledContentTypes = throttledContentTypes == null ? Collections.<String>emptyList() : Arrays.asList(throttledContentTypes);
    }

    /**
     * Returns the given array itself when it is not null.
     */
    public final DomainMatcherConfig[] nonNullConfigs(DomainMatcherConfig[] configs) {
        return configs == null ? new DomainMatcherConfig[0] : configs;
    }

    /**
     * False for a null content type or an empty list; otherwise a linear scan with
     * equalsIgnoreCase, so "TEXT/HTML" matches "text/html". Both the excluded and the throttled
     * lists go through it.
     */
    public static boolean containsIgnoreCase(String excludedContentType, List<String> excludedList) {
        if (excludedContentType != null && !excludedList.isEmpty()) {
            int size = excludedList.size();

            for(int i = 0; i < size; ++i) {
                if (excludedList.get(i).equalsIgnoreCase(excludedContentType)) {
                    return true;
                }
            }
        }

        return false;
    }

    public DomainMatcherConfig[] getThrottledDomains() {
        return this.throttledDomains;
    }

    public int getMaxKbps() {
        return this.maxKbps;
    }

    public List<String> getExcludedContentTypes() {
        return this.excludedContentTypes;
    }

    public DomainMatcherConfig[] getExcludedDomains() {
        return excludedDomains;
    }

    public Integer getUid() {
        return this.uid;
    }

    public int[] getMaxKbpsArray() {
        return this.maxKbpsArray;
    }

    public final boolean isExcludedContentType(String responseContentType) {
        return containsIgnoreCase(responseContentType, this.excludedContentTypes);
    }

    public boolean isThrottledContentType(String responseContentType) {
        return containsIgnoreCase(responseContentType, this.throttledContentTypes);
    }

    /**
     * A null domain or an empty matcher array gives false; otherwise it returns true as soon as
     * any matcher's matches accepts the domain.
     */
    public boolean matchesThrottledDomain(String requestDomain) {
        if (requestDomain != null) {
            DomainMatcherConfig[] es = getThrottledDomains();
            if (es.length > 0) {
                for (DomainMatcherConfig config : es) {
                    if (config.matches(requestDomain)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "EffectiveBitrateConfig{" +
                "configName='" + configName + '\'' +
                ", maxKbps=" + maxKbps +
                ", uid=" + uid +
                ", throttledDomains=" + Arrays.toString(excludedDomains) +
                ", throttledContentTypes=" + excludedContentTypes +
                ", excludedDomains=" + Arrays.toString(throttledDomains) +
                ", excludedContentTypes=" + throttledContentTypes +
                '}';
    }
}
