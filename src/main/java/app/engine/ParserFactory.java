/*
 * Static helper that wraps the given ConfigSource in a new DataSourceImpl and returns it as a
 * DataSourceApi.
 */
package app.engine;

import app.core.ConfigSource;
import app.core.PreferenceApi;

import app.data.DataSourceApi;
import app.data.DataSourceImpl;

public abstract class ParserFactory {
    public static DataSourceApi createParser(
            ConfigSource partnerContext, PreferenceApi config) {
        return new DataSourceImpl(partnerContext);
    }
}
