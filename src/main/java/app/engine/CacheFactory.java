/*
 * Static helper that builds the DnsReader as a DnsReaderImpl from the given parser and
 * preferences.
 */
package app.engine;

import app.core.PreferenceApi;

import app.data.DnsReader;
import app.data.DnsReaderImpl;
import app.parser.ParserApi;

public abstract class CacheFactory {
    public static DnsReader createCache(ParserApi parser,
            PreferenceApi config) {
        return new DnsReaderImpl(parser, config);
    }
}
