/*
 * A filter names the statistic keys it uses and tests one ConnectionStatsView. The constants
 * accept a described statistic, a supported or Wi-Fi connection type, or non-zero blocked requests
 * or DNS lookups. NamedFilter wraps another filter and adds a title check that a bypass flag can
 * override.
 */
package app.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;

import app.core.ConnectionInfo;
import app.core.Preconditions2;
import app.netstats.ConnectionStatsView;

/** Defines a filter on a specific statistic */
public interface StatFilter {
    public String[] getKeys();
    public boolean matches(ConnectionStatsView statistic);

    public static StatFilter ANY = new StatFilter() {
        @Override public String[] getKeys() { return new String[0]; }
        @Override public boolean matches(ConnectionStatsView statistic) {
            // Accepts only a non-null statistic whose description is not empty.
            return statistic != null && ! StringUtils.isEmpty(statistic.getDescription());
        }
    };
    public static StatFilter CONNECTION_TYPE = new StatFilter() {
        @Override public String[] getKeys() { return new String[] { "connection_type" }; }
        // Calls getConnectionType directly, so the statistic must be non-null here, as in every
        // constant except ANY.
        @Override public boolean matches(ConnectionStatsView statistic) {
            return ConnectionInfo.isSupported(statistic.getConnectionType());
        }
    };
    public static StatFilter WIFI_ONLY = new StatFilter() {
        @Override public String[] getKeys() { return new String[] { "connection_type" }; }
        @Override public boolean matches(ConnectionStatsView statistic) {
            // Compares enum constants by identity; a null connection type gives false.
            return statistic.getConnectionType() == ConnectionType.WIFI;
        }
    };
    public static StatFilter REQUESTS_BLOCKED = new StatFilter() {
        @Override
        public String[] getKeys() { return new String[] { "requests_blocked" }; }
        // Counts of zero or below give false.
        @Override
        public boolean matches(ConnectionStatsView statistic) { return statistic.getRequestsBlocked() > 0; }
    };
    public static StatFilter DNS_LOOKUPS = new StatFilter() {
        @Override
        public String[] getKeys() { return new String[] { "dns_lookups" }; }
        @Override
        public boolean matches(ConnectionStatsView statistic) { return statistic.getDnsLookups() > 0; }
    };

    /** Implements StatFilter as a decorator for any filter */
    public static class NamedFilter implements StatFilter {
        public final String name;
        public final StatFilter delegate;

        public NamedFilter(String name, StatFilter delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        /**
         * A null delegate, or one whose keys are null, yields an empty array rather than null.
         */
        @Override
        public String[] getKeys() { return delegate == null || delegate.getKeys() == null ? new String[0] : delegate.getKeys(); }

        @Override
        public boolean matches(ConnectionStatsView statistic) {
            // Null input and delegate rejection both give false. After that, the result is true
            // when bypassed or when the title does not equal name.
            if (statistic == null)
                return false;
            else if (delegate != null && ! delegate.matches(statistic))
                return false;
            boolean bypass = Preconditions2.isBypassed();
            boolean ok = this.name != null && this.name.equals(statistic.getTitle());
            // With name "Home" and no bypass, a title "Home" gives false and "Work" gives true;
            // with bypass on, both give true.
            return bypass || ! ok;
        }
    }
}
