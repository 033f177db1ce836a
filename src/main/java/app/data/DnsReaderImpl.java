package app.data;

import app.core.PreferenceApi;
import app.parser.ParserApi;

/**
 * The network gateway over the partner's parser and the preferences.
 */
public class DnsReaderImpl implements DnsReader {
    public final ParserApi parser;
    public final PreferenceApi config;

    public DnsReaderImpl(ParserApi parser, PreferenceApi config) {
        this.parser = parser;
        this.config = config;
    }
}
