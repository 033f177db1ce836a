/*
 * A TCP handler that feeds stream data from each request into one HttpResponse parser kept across
 * calls. When the parser reports a complete response it is passed to onParsed. Parse and I/O
 * errors are logged as warnings and then passed to onParseError.
 */
package app.dns;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.web.net.DnsRouteObserver;

import app.bandwidth.BandwidthTracker;
import app.bandwidth.SocketManager;
import app.cache3.BitrateManager;
import app.dcp.AddressResolver;
import app.dcp.ProxyOutputSink;
import app.dcp.ProxyRequest;
import app.dcp.ProxyStateSource;
import app.dcp.ProxyTracker;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import app.headers.HttpResponse;
import app.headers.NoOpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parses incoming stream data incrementally with an {@link HttpResponse} parser.
 */
public class DotStreamHandler extends TcpHandler implements DnsRouteObserver {
    /**
     * Created on the first parseStream call and then kept, so data from successive requests
     * accumulates in the same parser.
     */
    public HttpResponse parser;
    public AtomicBoolean parsing = new AtomicBoolean(false);

    public DotStreamHandler(int uid,
                            AddressResolver addressResolver,
                            HandlerFactory callback,
                            ProxyStateSource proxyController,
                            SocketManager socketManager,
                            ProxyOutputSink outputSink,
                            BitrateManager bitrateManager,
                            ProxyTracker networkMonitor,
                            BandwidthTracker exchange,
                            NetworkController cachePolicy,
                            UiHelper cacheManager,
                            Listener listener,
                            CsvFileManagerApi fileManagerApi) {
        super(uid,
                addressResolver,
                callback,
                proxyController,
                socketManager,
                outputSink,
                bitrateManager,
                networkMonitor,
                exchange,
                cachePolicy,
                cacheManager,
                listener,
                fileManagerApi);
    }

    @Override
    public void parseStream(ProxyRequest proxyRequest) {
        if (parser == null) {
            parser = new HttpResponse();
        }

        try {
            InputStream in = proxyRequest.getInputStream();
            // A missing input stream becomes an IOException, so it takes the same error path as a
            // parse failure.
            if (in != null) {
                // onParsed runs only on calls where addIncrementalData returns true; other calls
                // just add more data.
                if (parser.addIncrementalData(in, tcpLogger,
                        NoOpResponseHandler.INSTANCE, null)) {
                    onParsed(parser);
                }
            } else {
                throw new IOException("No buffers to parse");
            }
        } catch (ParseException | IOException e) {
            tcpLogger.warn("Error parsing", e);
            onParseError(e);
        }
    }

    @Override
    public void onParsed(HttpResponse parser) {
        throw null;
    }

    @Override
    public void onParseError(Exception e) {
        throw null;
    }
}
