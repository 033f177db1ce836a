package app.cache.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import ab.RequestInfo;
import app.account.Account2;
import app.accounts.AccountStateException;
import app.cache2.CacheFlags;
import app.cache2.CacheStorage;
import app.cache2.DcpCacheState;
import app.cache2.ReloadWindow;
import app.cache2.RequestCache;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;
import app.model.Preferences;
import bb.RequestContextHolder;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

/**
 * The HTTP cache: looks requests up ({@link #lookup}), keeps the entries of the requests in flight
 * by cache handle ({@link #getHandleRegistry()}), writes the answers of the origin into the cache
 * directory ({@link #writeEntry}, {@link #commitHeaders}, {@link #commitEntry}) and keeps the
 * directory within its size limit by evicting the least recently stored entries.
 */
public class CacheEngine {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheEngine.class.getName());
    /** Suffix of the files an entry is written to before it is committed. */
    public static final String PART_SUFFIX = ".part";

    /** The engine's switches the proxy reads. */
    public static class Settings {
        public volatile boolean cachingDisabled = false;

        public boolean isCachingDisabled() {
            return cachingDisabled;
        }
    }

    public final DcpCacheState context;
    public final File cacheRoot;
    public final RequestCache handleRegistry = new RequestCache();
    public final ReloadWindow reloadWindow = new ReloadWindow(true);
    public final AccountLookup accountLookup = new AccountLookup();
    public final RequestContextHolder statistics = new RequestContextHolder();
    public final Settings settings = new Settings();
    /** Open body files of the entries being written, by cache handle. */
    public final Map<Long, FileOutputStream> pendingBodies = new ConcurrentHashMap<>();
    /** Entries being written outside a lookup (a refresh after a stale lookup), by cache handle. */
    public final Map<Long, CacheStorage> pendingStorage = new ConcurrentHashMap<>();
    /** URLs looked up while the engine runs, with the handle of their latest lookup. */
    public final Map<String, Long> sessionRequests = new ConcurrentHashMap<>();
    /** Size limit of the cache directory in bytes; 0 or less means no limit. */
    public volatile long maxCacheBytes = 0L;
    /** The proxy's open connections by handle (openConnection): the account their requests are cached under. */
    public final Map<Long, Account2> proxyConnections = new ConcurrentHashMap<>();
    public final java.util.concurrent.atomic.AtomicLong connectionHandles = new java.util.concurrent.atomic.AtomicLong();
    /** The preferences the proxy's lookups apply (cache mode; their statistics count in them). */
    public volatile Preferences proxyPreferences = new Preferences();

    /** Sizes and trims the cache; by default it only trims to the size set with setMaxCacheBytes. */
    public final CacheMaintenance cacheMaintenance;

    public CacheEngine(DcpCacheState context, File cacheRoot) {
        this.context = context;
        this.cacheRoot = cacheRoot;
        this.cacheMaintenance = new CacheMaintenance(this, cacheRoot::getUsableSpace, null);
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            LOG.warn("Unable to create cache directory " + cacheRoot);
        }
    }

    public DcpCacheState getContext() {
        return context;
    }

    public AccountLookup getAccountLookup() {
        return accountLookup;
    }

    /** The cache root the entries' files are opened under. */
    public File getCacheRoot() {
        return cacheRoot;
    }

    public RequestCache getHandleRegistry() {
        return handleRegistry;
    }

    public RequestCache getEntryStore() {
        return handleRegistry;
    }

    public ReloadWindow getReloadWindow() {
        return reloadWindow;
    }

    public RequestContextHolder getStatistics() {
        return statistics;
    }

    public CacheMaintenance getCacheMaintenance() {
        return cacheMaintenance;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setMaxCacheBytes(long maxCacheBytes) {
        this.maxCacheBytes = maxCacheBytes;
    }

    /**
     * Looks the request up in the cache: the answer says whether the cached copy may be served,
     * must be refreshed, or whether the request goes to the network. The request's entry stays
     * registered under {@code info.getHandle()} until it is committed, cancelled or released.
     */
    public ProxyResponse lookup(RequestInfo info, Account2 account, Preferences pref)
            throws IOException, AccountStateException {
        sessionRequests.put(info.getUrl(), info.getHandle());
        return new CacheRequestHandler(this, info, null).handleRequest(statistics, account, pref);
    }

    /**
     * Opens a connection of the proxy to an origin (host and port; user and password where the
     * origin asks for them): the requests looked up on it ({@link #lookup(RequestInfo, long)}) are
     * cached under the non-mobolized account, or under a local account of uid 0 while there is none.
     * Returns the connection's handle.
     */
    public long openConnection(String host, int port, String user, String password) {
        long handle = connectionHandles.incrementAndGet();
        proxyConnections.put(handle, proxyAccount());
        return handle;
    }

    /** The account the proxy's requests are kept under: the non-mobolized account, or a local account of uid 0. */
    public Account2 proxyAccount() {
        Account2 account = null;
        managers.AccountManager store = accountLookup.accounts;
        if (store != null) {
            try {
                account = store.getNonMobolizedAccount();
            } catch (NotFoundException e) {
                LOG.debug("No non-mobolized account");
            }
        }
        if (account == null) {
            account = new Account2(0);
            try {
                account.setUrl("http://localhost/");
            } catch (java.net.MalformedURLException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return account;
    }

    /**
     * Looks up a request of a proxy connection (see {@link #openConnection}) with the proxy's
     * preferences; the connection is closed by it. An account the cache can't serve fails the
     * lookup with an IOException.
     */
    public ProxyResponse lookup(RequestInfo info, long connection) throws IOException {
        Account2 account = proxyConnections.remove(connection);
        if (account == null) {
            throw new IOException("No proxy connection " + connection);
        }
        try {
            ProxyResponse res = lookup(info, account, proxyPreferences);
            // a stale or missing entry is refreshed by the packet engine under the lookup's handle
            // (RequestManager.writeToCache), into the entry's files
            if (res.getStale() && res.getUrl() != null) {
                File body = new File(res.getUrl());
                beginWrite(res.getTimestamp(), HttpCacheHandler.headerFileOf(body), body);
            }
            return res;
        } catch (AccountStateException e) {
            throw new IOException("Account not ready: " + account, e);
        }
    }

    public Map<String, Long> getSessionRequests() {
        return sessionRequests;
    }

    /** True when the account's requests go to the network (see {@link AccountLookup}). */
    public boolean isAccountExcluded(Account2 account) {
        return accountLookup.isAccountExcluded(account, !context.isOffline());
    }

    /** Releases the entries registered for the account's requests. */
    public void releaseAccount(Account2 account) {
        List<Long> handles = new ArrayList<>();
        synchronized (handleRegistry.cacheHandles) {
            for (Object o : handleRegistry.cacheHandles.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                RequestCache.CacheEntry entry = (RequestCache.CacheEntry) e.getValue();
                if (entry.account != null && entry.account.getUid() == account.getUid()) {
                    handles.add((Long) e.getKey());
                }
            }
        }
        for (Long handle : handles) {
            releaseHandle(handle);
        }
    }

    /** True for a response the cache must not store (Cache-Control no-store or private). */
    public boolean isNotCacheable(HttpResponse response) {
        String cc = response.getHeaders().getFirst(HeaderName.CACHE_CONTROL);
        if (cc == null) {
            return false;
        }
        int flags = 0;
        for (String directive : cc.split(",")) {
            String d = directive.trim().toLowerCase();
            if (d.equals("private") || d.startsWith("private=")) {
                flags |= 1;
            } else if (d.equals("no-store")) {
                flags |= 8;
            }
        }
        return new CacheFlags(flags).isNotStorable();
    }

    /**
     * Opens the entry with the given files for writing under the handle (the lookup of a stale or
     * missing entry releases its handle, so the refresh is written through a handle of its own).
     */
    public void beginWrite(long handle, File headerFile, File bodyFile) {
        pendingStorage.put(handle, new app.cache2.CacheLocation(headerFile, bodyFile));
    }

    public final CacheStorage storageOf(long handle) throws NotFoundException {
        CacheStorage pending = pendingStorage.get(handle);
        if (pending != null) {
            return pending;
        }
        CacheStorage storage = handleRegistry.getHandle(handle).getStorage();
        if (storage == null) {
            throw new NotFoundException("No storage for cache handle " + Long.toHexString(handle));
        }
        return storage;
    }

    /** The file an entry's file is written to under the handle (one per request, so writes never mix). */
    public static File partOf(File file, long handle) {
        return new File(file.getPath() + "." + Long.toHexString(handle) + PART_SUFFIX);
    }

    /** Appends body bytes of the handle's entry; returns how many were written (0 on failure). */
    public int writeEntry(long handle, ByteBuffer buffer, boolean last) {
        int count = buffer.remaining();
        try {
            FileOutputStream out = pendingBodies.get(handle);
            if (out == null) {
                out = new FileOutputStream(partOf(storageOf(handle).getSecondaryFile(), handle));
                pendingBodies.put(handle, out);
            }
            out.getChannel().write(buffer);
            if (last) {
                out.flush();
            }
            return count;
        } catch (NotFoundException | IOException e) {
            LOG.warn("Error writing cache entry " + Long.toHexString(handle), e);
            return 0;
        }
    }

    /** Writes the response head of the handle's entry (status line and headers). */
    public void commitHeaders(long handle, String rawHeaders, String requestUrl, String requestMethod) {
        try (FileOutputStream out = new FileOutputStream(partOf(storageOf(handle).getPrimaryFile(), handle))) {
            out.write(rawHeaders.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NotFoundException | IOException e) {
            LOG.warn("Error writing cached headers " + Long.toHexString(handle), e);
        }
    }

    /**
     * Makes the written entry the cached one: the body and the headers replace the previous files
     * (an entry with no body bytes gets an empty body). Then the cache is trimmed to its limit.
     */
    public void commitEntry(long handle) {
        try {
            CacheStorage storage = storageOf(handle);
            closeBody(handle);
            File body = storage.getSecondaryFile();
            File header = storage.getPrimaryFile();
            File bodyPart = partOf(body, handle);
            if (!bodyPart.exists()) {
                new FileOutputStream(bodyPart).close();
            }
            File headerPart = partOf(header, handle);
            if (!headerPart.exists()) {
                LOG.warn("Commit without headers: handle=" + Long.toHexString(handle));
                bodyPart.delete();
                return;
            }
            // the header file goes last: an entry counts as stored once its headers exist
            header.delete();
            if (!bodyPart.renameTo(body) | !headerPart.renameTo(header)) {
                LOG.warn("Error committing cache entry " + Long.toHexString(handle));
            }
        } catch (NotFoundException | IOException e) {
            LOG.warn("Error committing cache entry " + Long.toHexString(handle), e);
        }
        trimToLimit();
    }

    /** Drops what was written for the handle; the cached entry (if any) stays as it was. */
    public void cancelEntry(long handle) throws NotFoundException {
        CacheStorage storage = storageOf(handle);
        closeBody(handle);
        partOf(storage.getSecondaryFile(), handle).delete();
        partOf(storage.getPrimaryFile(), handle).delete();
    }

    /**
     * Ends the handle's request: an unfinished write is dropped and the entry released.
     */
    public void closeEntry(long handle, long bodyLength, boolean keepHandle, boolean stale, boolean error) {
        if (pendingBodies.containsKey(handle) || error) {
            try {
                cancelEntry(handle);
            } catch (NotFoundException e) {
                // already released
            }
        }
        if (!keepHandle) {
            releaseHandle(handle);
        }
    }

    public final void closeBody(long handle) {
        FileOutputStream out = pendingBodies.remove(handle);
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LOG.warn("Error closing cache body " + Long.toHexString(handle), e);
            }
        }
    }

    public void releaseHandle(long handle) {
        closeBody(handle);
        pendingStorage.remove(handle);
        handleRegistry.removeHandle(handle);
    }

    /** Total size of the cached files. */
    public long getCacheSize() {
        long total = 0;
        for (File f : listEntryHeaders()) {
            total += f.length() + bodyOfHeader(f).length();
        }
        return total;
    }

    public final List<File> listEntryHeaders() {
        List<File> headers = new ArrayList<>();
        File[] dirs = cacheRoot.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.isDirectory() ? dir.listFiles() : null;
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".responseheaders")) {
                            headers.add(f);
                        }
                    }
                }
            }
        }
        return headers;
    }

    public static File bodyOfHeader(File header) {
        String name = header.getName();
        String key = name.substring(0, name.length() - ".responseheaders".length());
        return new File(header.getParentFile(), key + ".body");
    }

    /**
     * Evicts the least recently stored entries until the cache is within its limit; returns how
     * many entries went.
     */
    public synchronized int trimToLimit() {
        long limit = maxCacheBytes;
        if (limit <= 0) {
            return 0;
        }
        List<File> headers = listEntryHeaders();
        long total = 0;
        for (File f : headers) {
            total += f.length() + bodyOfHeader(f).length();
        }
        File[] byAge = headers.toArray(new File[0]);
        Arrays.sort(byAge, Comparator.comparingLong(File::lastModified));
        int evicted = 0;
        for (int i = 0; i < byAge.length && total > limit; i++) {
            File body = bodyOfHeader(byAge[i]);
            total -= byAge[i].length() + body.length();
            byAge[i].delete();
            body.delete();
            evicted++;
        }
        if (evicted > 0) {
            LOG.info("Cache trimmed: evicted=" + evicted + " size=" + total + " limit=" + limit);
        }
        return evicted;
    }

    /** Deletes every cached entry and starts a new cache generation. */
    public synchronized void purge() {
        handleRegistry.clearAll();
        for (File f : listEntryHeaders()) {
            bodyOfHeader(f).delete();
            f.delete();
        }
        context.nextCacheGeneration();
    }

    /** Drops the writes in flight; with {@code releaseAll} the registered entries too. */
    public void flush(boolean releaseAll) {
        for (Long handle : new ArrayList<>(pendingBodies.keySet())) {
            try {
                cancelEntry(handle);
            } catch (NotFoundException e) {
                closeBody(handle);
            }
        }
        if (releaseAll) {
            handleRegistry.clearAll();
        }
    }

    public void cleanup() {
        flush(true);
    }
}
