package datasource;

import com.velledex.common.database.datasources.impl.BlacklistDataSource;

import database.DataSourceContext;
import datasources.DomainStatsSource;

/**
 * The blacklist data source over the blacklist database, made and opened once.
 */
public class DomainBlacklistSource implements AccountStats {

    private final DataSourceContext context;
    private BlacklistDataSource blacklist;

    public DomainBlacklistSource(DataSourceContext context) {
        this.context = context;
    }

    @Override
    public synchronized DomainStatsSource getBlacklistSource() {
        if (blacklist == null) {
            blacklist = new BlacklistDataSource(context);
            blacklist.open();
        }
        return blacklist;
    }

    @Override
    public DomainStatsSource getDomainStatsSource() {
        return getBlacklistSource();
    }

    @Override
    public DomainStatsSource getMobileUsageSource() {
        return getBlacklistSource();
    }

    @Override
    public DomainStatsSource getDomainCache() {
        return getBlacklistSource();
    }
}
