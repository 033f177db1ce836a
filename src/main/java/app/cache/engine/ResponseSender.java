package app.cache.engine;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.Account2;
import app.cache2.RequestCache;
import app.headers.ConnectionCallback;
import app.headers.HeaderUtil;
import app.headers.HttpResponse;
import app.model.Preferences;
import wa.CannedResponse;

/**
 * Puts an answer the engine built itself into a lookup's {@link ProxyResponse}: the request is then
 * answered with it, without the network and without the cache files.
 */
public abstract class ResponseSender {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ResponseSender.class.getName());

    public static void sendCannedResponse(Account2 account, ConnectionCallback request, ProxyResponse respMsg,
            CannedResponse canned, String url, CacheEngine engine, Preferences pref) {
        HttpResponse resp = new HttpResponse(canned.toHeaderString(), HeaderUtil.CHARSET);
        respMsg.setHeaders(resp);
        respMsg.setBuiltBody(new byte[0]);
        respMsg.setStale(false);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Canned response " + canned + ": acct=" + account + " url=" + url);
        }
    }

    /**
     * Answers with a response the app's configuration gives for the URL; the request's cache entry
     * takes the response too.
     */
    public static void sendCustomResponse(Account2 account, ProxyResponse respMsg, HttpResponse resp, String url,
            Preferences pref, int cacheGeneration, RequestCache registry) {
        respMsg.setHeaders(resp);
        respMsg.setBuiltBody(resp.getBody() == null ? new byte[0] : resp.getBody());
        respMsg.setStale(false);
        try {
            registry.getHandle(respMsg.getTimestamp()).setResponse(resp);
        } catch (NotFoundException e) {
            // no entry registered for the request
        }
    }
}
