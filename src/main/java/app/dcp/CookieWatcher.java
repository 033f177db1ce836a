package app.dcp;

import com.velledex.common.config.CaptureRuleConfig;

import java.net.InetSocketAddress;

import app.bandwidth.ConnectionPool;
import app.headers.ConnectionCallback;

/**
 * Makes and takes back the request handlers of the engine's connections (RequestManager): a
 * handler for a request to {@code dest} of the app {@code appId}, forwarded as {@code forwardMode}
 * says. The callers' other names for making one are kept as defaults.
 */
public interface CookieWatcher extends ConnectionPool {

    StopwatchListener createHandler(InetSocketAddress dest, String host, ConnectionCallback request, int appId,
                                    CaptureRuleConfig.ForwardMode forwardMode);

    void releaseHandler(StopwatchListener handler);

    default StopwatchListener newHandler(InetSocketAddress dest, String host, ConnectionCallback request, int appId,
                                         CaptureRuleConfig.ForwardMode forwardMode) {
        return createHandler(dest, host, request, appId, forwardMode);
    }

    default StopwatchListener create(InetSocketAddress dest, String host, ConnectionCallback request, int appId,
                                     CaptureRuleConfig.ForwardMode forwardMode) {
        return createHandler(dest, host, request, appId, forwardMode);
    }
}
