package com.velledex.cacheengine;

import android.content.pm.PackageManager;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dcp.UidResolverApi;

/**
 * Resolves app package names to their uids through the package manager; results are cached until
 * the app's uid is evicted (the app was removed).
 */
public class PackageUidResolver implements UidResolverApi {
    private final PackageManager packageManager;
    private final Map<String, Integer> cache = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public PackageUidResolver(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /** The uid behind the key; NotFoundException when none is found or resolution is off. */
    public int resolveUid(String packageName) throws NotFoundException {
        if (!enabled || packageName == null) {
            throw new NotFoundException("No uid for " + packageName);
        }
        Integer cached = cache.get(packageName);
        if (cached != null) {
            return cached;
        }
        try {
            int uid = packageManager.getApplicationInfo(packageName, 0).uid;
            cache.put(packageName, uid);
            return uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new NotFoundException("Not installed: " + packageName);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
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
