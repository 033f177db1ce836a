package controller;

import app.problemreport.CacheFileManager;
import app.problemreport.FenraNixListener;
import app.problemreport.FileStore;
import app.problemreport.NotificationChannels;
import client.ClientContext;
import fenranix.FenraNixDetector;
import fenranix.FenraNixTester;
import fenranix.NotificationSender;
import fenranix.PendingNotificationStore;
import fenranix.UidFilterSpec;
import opc.EventLog;

/**
 * Creates the response event handler of each proxied request: a blocked-traffic detector over the
 * app's notification registry, pending notifications, sender, tester and app filter.
 */
public class ResponseEventHandlerFactory implements FileStore {
    private final NotificationChannels registry;
    private final PendingNotificationStore pendingStore;
    private final NotificationSender sender;
    private final FenraNixTester tester;
    private final UidFilterSpec uidFilter;
    private final CacheFileManager cacheFileManager;
    private final ClientContext clientContext;
    private final EventLog eventLog;

    public ResponseEventHandlerFactory(NotificationChannels registry, PendingNotificationStore pendingStore,
                                       NotificationSender sender, FenraNixTester tester, UidFilterSpec uidFilter,
                                       CacheFileManager cacheFileManager, ClientContext clientContext,
                                       EventLog eventLog) {
        this.registry = registry;
        this.pendingStore = pendingStore;
        this.sender = sender;
        this.tester = tester;
        this.uidFilter = uidFilter;
        this.cacheFileManager = cacheFileManager;
        this.clientContext = clientContext;
        this.eventLog = eventLog;
    }

    @Override
    public FenraNixListener createHandler() {
        return new FenraNixDetector(registry, pendingStore, sender, tester, uidFilter);
    }
}
