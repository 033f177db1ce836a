package app.headers;

import java.io.IOException;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import com.velledex.web.net.SecureSockets;

/** Sends HTTP requests to a target host; {@link DefaultHttpEngine} is the one the app uses. */
public interface HttpEngine {

    /** Options that change how a request is run, combined into an int of flags. */
    enum RequestOption {
        /** 3xx answers come back to the caller instead of being followed. */
        NO_AUTO_REDIRECT,
        /** The request goes to the origin server, not through a cache or forwarding proxy. */
        FORCE_ORIGIN,
        /** The settings used for the request are read again before it runs. */
        REFRESH_SETTINGS;

        public int flag() {
            return 1 << ordinal();
        }

        public boolean isSetIn(int flags) {
            return (flags & flag()) != 0;
        }

        public static int toFlags(RequestOption... options) {
            int flags = 0;
            if (options != null) {
                for (RequestOption option : options) {
                    flags |= option.flag();
                }
            }
            return flags;
        }
    }

    ClosableResource createTarget(String protocol, String host, int port, String pathPrefix, String queryString, boolean secure);

    ClosableResource createTargetWithPinning(String protocol, String host, int port, String pathPrefix, String queryString, boolean secure, SecureSockets.SocketPreparer pinning);

    /** Same as {@link #createTargetWithPinning}. */
    default ClosableResource connect(String protocol, String host, int port, String pathPrefix, String queryString, boolean secure, SecureSockets.SocketPreparer pinning) {
        return createTargetWithPinning(protocol, host, port, pathPrefix, queryString, secure, pinning);
    }

    HttpResponse execute(ClosableResource target, ConnectionCallback request, long timeoutMs, int settings, ConnectionVerifier pinning, Set<String> pinnedHashes, Object xeMsg) throws IOException, ParseException, TimeoutException;

    HttpResponse executeWithRetries(ClosableResource target, ConnectionCallback request, long timeoutMs, int settings, long contentLength, ConnectionVerifier pinning, Set<String> pinnedHashes, Object xeMsg) throws IOException, ParseException, TimeoutException;
}
