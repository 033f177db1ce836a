package permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result handlers of the permission requests in flight, by request id: PermissionUtils
 * registers them when it starts PermissionRequestActivity, the activity looks them up by the id in
 * its intent.
 */
public enum HandlerRegistry {
    INSTANCE;

    private final Map<Integer, List<RequestPermissionResultHandler>> handlers = new HashMap<>();
    private int lastRequestId = 1000;

    /** Registers the handlers of a new request and returns its id. */
    public synchronized int register(List<RequestPermissionResultHandler> requestHandlers) {
        int requestId = ++lastRequestId;
        handlers.put(requestId, new ArrayList<>(requestHandlers));
        return requestId;
    }

    /** The handlers of the request; an empty list for an unknown id. */
    public synchronized List<RequestPermissionResultHandler> getHandlers(int requestId) {
        List<RequestPermissionResultHandler> list = handlers.get(requestId);
        return list == null ? Collections.emptyList() : list;
    }

    public synchronized void remove(int requestId) {
        handlers.remove(requestId);
    }
}
