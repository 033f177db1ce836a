/*
 * Creates the AsdkAgentKt agent. create delegates to createWithHandler with a null Marker, and
 * createWithHandler returns a new AsdkAgentImpl built with its no-argument constructor.
 */
package app.engine;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import app.core.IpHandler.Marker;

import app.agent.AsdkAgentKt;
import app.asdk.AsdkAgentImpl;
import app.data.DataSourceApi;
import app.data.DnsReader;
import app.parser.ParserApi;

public abstract class ServiceFactory {

    public static AsdkAgentKt create(DataSourceApi parser,
            ParserApi dnsReverseMapperFactory, DnsReader cacheEngine,
            ConnectionVerifier connectionVerifier, HttpEngine httpEngine) {
        // The null handler argument is the only difference between this method and
        // createWithHandler.
        return createWithHandler(parser, dnsReverseMapperFactory, cacheEngine,
                connectionVerifier, httpEngine, null);
    }
    
    public static AsdkAgentKt createWithHandler(DataSourceApi parser,
            ParserApi dnsReverseMapperFactory, DnsReader cacheEngine,
            ConnectionVerifier connectionVerifier, HttpEngine httpEngine,
            Marker ipHandler) {
        return new AsdkAgentImpl();
    }
}
