package com.velledex.cacheengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import app.core.PrefKey;

/**
 * Keeps the device's Android advertising id (AAID) in the preferences (ANDROID_ADVERTISING_ID).
 * The id comes from Google Play services' advertising id service; asking it needs a service
 * binding, so the lookup runs in the background and the first call at startup only starts it
 * (NotFoundException until the id has arrived). Devices without Play services never get one.
 */
public class AppTracker {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(AppTracker.class.getSimpleName());

    static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    static final String SERVICE_PACKAGE = "com.google.android.gms";
    static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /** Transaction code of IAdvertisingIdService.getId(). */
    static final int TRANSACTION_GET_ID = 1;

    private static final Executor lookupExecutor = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean lookupRunning = new AtomicBoolean(false);

    /** Where the tracking settings are read from and the advertising id is kept (configure). */
    private static volatile SharedPreferences trackingOptions;

    /**
     * Sets the preferences that hold the tracking settings and the stored advertising id; the
     * component hands them over once at startup (CacheInitializer.initComponent).
     */
    public void configure(SharedPreferences options) {
        trackingOptions = options;
        LOG.debug("configured, AAID stored={}",
                options != null && options.contains(PrefKey.ANDROID_ADVERTISING_ID.getKey()));
    }

    /**
     * The stored advertising id. When none is stored yet, or refresh is set, a background lookup is
     * started that stores the id when Play services answers.
     *
     * @throws NotFoundException when no id is stored yet
     */
    public static String getAdvertisingId(Context context, SharedPreferences prefs, boolean refresh)
            throws NotFoundException {
        String stored = prefs.getString(PrefKey.ANDROID_ADVERTISING_ID.getKey(), null);
        if (stored == null || stored.isEmpty() || refresh) {
            startLookup(context.getApplicationContext(), prefs);
        }
        if (stored == null || stored.isEmpty()) {
            throw new NotFoundException("AAID not known yet");
        }
        return stored;
    }

    static void startLookup(final Context context, final SharedPreferences prefs) {
        if (!lookupRunning.compareAndSet(false, true)) {
            return;
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection self = this;
                // The binder call may block, so it runs off the main thread that delivers this.
                lookupExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String id = readId(service);
                            if (id != null && !id.isEmpty()) {
                                prefs.edit().putString(PrefKey.ANDROID_ADVERTISING_ID.getKey(), id).apply();
                                LOG.debug("AAID stored");
                            }
                        } catch (RemoteException | RuntimeException e) {
                            LOG.warn("AAID lookup failed: {}", e.getMessage());
                        } finally {
                            finishLookup(context, self);
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                lookupRunning.set(false);
            }
        };
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            LOG.warn("AAID lookup: advertising id service not available");
            finishLookup(context, connection);
        }
    }

    static void finishLookup(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            // not bound
        }
        lookupRunning.set(false);
    }

    /** IAdvertisingIdService.getId() over the raw binder. */
    static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
