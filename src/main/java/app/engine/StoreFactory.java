/*
 * Creates the GetDatTask as a new GetDatTaskImpl using its no-argument constructor. Each call
 * yields a separate instance, so callers that need to share a store must keep the returned object
 * themselves.
 */
package app.engine;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import app.agent.GetDatTask;
import app.agent.GetDatTaskImpl;
import app.data.DataSourceApi;
import app.data.DnsReader;
import app.parser.ParserApi;

public abstract class StoreFactory {

    public static GetDatTask  createStore(DataSourceApi parser,
                                          ParserApi dnsReverseMapperFactory,
                                          DnsReader cacheEngine, 
                                          ConnectionVerifier connectionVerifier,
                                          HttpEngine httpEngine) {
        return new GetDatTaskImpl();
    }
}
