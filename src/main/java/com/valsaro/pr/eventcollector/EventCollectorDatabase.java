package com.valsaro.pr.eventcollector;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.valsaro.pr.eventcollector.models.EventDao;
import com.valsaro.pr.eventcollector.models.EventReference;

/**
 * Room database of the event collector: one table, EventReference (schema version 2, see
 * EventCollectorDatabase_Impl).
 */
@Database(entities = {EventReference.class}, version = 2, exportSchema = false)
public abstract class EventCollectorDatabase extends RoomDatabase {
    public abstract EventDao getEventDao();
}
