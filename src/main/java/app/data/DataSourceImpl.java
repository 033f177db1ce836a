package app.data;

import app.core.ConfigSource;

/**
 * The gateway configuration over the partner's configuration source.
 */
public class DataSourceImpl implements DataSourceApi {
    public final ConfigSource partnerContext;

    public DataSourceImpl(ConfigSource partnerContext) {
        this.partnerContext = partnerContext;
    }
}
