package com.valsaro.pr.eventcollector;

import android.content.Context;

import androidx.room.Room;

import com.valsaro.pr.connectionsdk.sdk.IOManager;
import com.valsaro.pr.eventcollector.models.EventDao;

/**
 * Holds the analytics events the connection SDK collects, in the EventCollectorDatabase, until
 * they are sent. One instance per process.
 */
public final class EventCollector {
    public static final String DATABASE_NAME = "csdk_event_collector.db";

    private static EventCollector instance;
    private static volatile boolean sendingPaused = false;

    private final EventCollectorDatabase database;

    private EventCollector(Context context) {
        database = Room.databaseBuilder(context.getApplicationContext(), EventCollectorDatabase.class, DATABASE_NAME)
                .fallbackToDestructiveMigration()
                .build();
    }

    public static synchronized EventCollector getEventCollector(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new IllegalStateException("A valid context must be provided for CSDK to operate properly.");
            }
            instance = new EventCollector(context);
        }
        return instance;
    }

    public EventDao getEventDao() {
        return database.getEventDao();
    }

    /** Sending was held back (e.g. for lack of a valid DAT): allow it again. */
    public static void resumeSendingAnalytics() {
        sendingPaused = false;
    }

    /** Removes every stored event, on the SDK's I/O thread (Room refuses the main thread). */
    public void deleteAllEventsInDatabase() {
        IOManager.getInstance().submit(() -> database.getEventDao().nukeTable());
    }
}
