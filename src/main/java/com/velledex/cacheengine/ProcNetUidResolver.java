package com.velledex.cacheengine;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dcp.UidResolverApi;

/**
 * Resolves a connection's local endpoint ("tcp:PORT" or "udp:PORT") to the uid of the app that
 * owns the socket, from the kernel's socket tables (/proc/net/tcp, tcp6, udp, udp6: the local
 * address is the second column as HEXIP:HEXPORT, the uid the eighth). Results are cached while
 * started; resolution is off while disabled (the STATS_BY_APP preference).
 */
public class ProcNetUidResolver implements UidResolverApi {
    private final File procNet;
    private final Map<String, Integer> cache = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile boolean started;

    public ProcNetUidResolver() {
        this(new File("/proc/net"));
    }

    public ProcNetUidResolver(File procNet) {
        this.procNet = procNet;
    }

    /** The uid behind the key; NotFoundException when none is found or resolution is off. */
    public int resolveUid(String key) throws NotFoundException {
        if (!enabled) {
            throw new NotFoundException("Uid resolution off");
        }
        Integer cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        int colon = key == null ? -1 : key.indexOf(':');
        if (colon <= 0) {
            throw new NotFoundException("Bad key " + key);
        }
        String protocol = key.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(key.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new NotFoundException("Bad key " + key);
        }
        for (String table : new String[]{protocol, protocol + "6"}) {
            Integer uid = findUid(new File(procNet, table), port);
            if (uid != null) {
                if (started) {
                    cache.put(key, uid);
                }
                return uid;
            }
        }
        throw new NotFoundException("No socket for " + key);
    }

    private static Integer findUid(File table, int port) {
        if (!table.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 8) {
                    continue;
                }
                int sep = fields[1].lastIndexOf(':');
                if (sep < 0) {
                    continue;
                }
                if (Integer.parseInt(fields[1].substring(sep + 1), 16) == port) {
                    return Integer.parseInt(fields[7]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            cache.clear();
        }
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
        cache.clear();
    }

    @Override
    public void evictUid(int uid) {
        for (Iterator<Map.Entry<String, Integer>> it = cache.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == uid) {
                it.remove();
            }
        }
    }
}
