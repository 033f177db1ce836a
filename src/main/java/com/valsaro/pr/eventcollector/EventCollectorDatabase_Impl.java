package com.valsaro.pr.eventcollector;

import android.content.Context;

import com.valsaro.pr.eventcollector.models.EventDao;
import com.valsaro.pr.eventcollector.models.EventDao_Impl;

import e.x.f_2;
import e.x.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Generated schema and access code for EventCollectorDatabase. The table, columns and indices
 * created in a must match the expected set built in g, or g reports a mismatch.
 */
public final class EventCollectorDatabase_Impl extends EventCollectorDatabase {
    /**
     * volatile so that the unsynchronized first check in getEventDao sees a fully assigned DAO
     * written by another thread.
     */
    public volatile EventDao _eventDao;

    @Override
    public e.b0.a.c createOpenHelper(e.x.a configuration) {
        // The first string after the callback is also written into room_master_table by a.
        // Changing one without the other leaves them out of step.
        final h_2 _openCallback = new h_2(configuration, new h_2.a(2) {
            @Override
            public void a(e.b0.a.b _db) {
                ((e.b0.a.g.a) _db).a.execSQL("CREATE TABLE IF NOT EXISTS `EventReference` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hasEnvelope` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL, `eventName` TEXT, `filter` TEXT, `jsonStr` TEXT)");
                e.b0.a.g.a aVar = (e.b0.a.g.a) _db;
                aVar.a.execSQL("CREATE INDEX IF NOT EXISTS `index_EventReference_id` ON `EventReference` (`id`)");
                // The column order (insertTime, filter) is part of the index definition and is
                // compared again in g.
                aVar.a.execSQL("CREATE INDEX IF NOT EXISTS `index_EventReference_insertTime_filter` ON `EventReference` (`insertTime`, `filter`)");
                aVar.a.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Fixed row id 42 with INSERT OR REPLACE keeps a single row in room_master_table
                // however often this runs.
                aVar.a.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fdd14684f4a2c3fba31b55edd54b9549')");
            }

            @Override
            public void b(e.b0.a.b _db) {
                ((e.b0.a.g.a) _db).a.execSQL("DROP TABLE IF EXISTS `EventReference`");
                // After the drop, each registered callback is only checked for null. A null entry
                // throws NullPointerException.
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(EventCollectorDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void c(e.b0.a.b _db) {
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(EventCollectorDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void d(e.b0.a.b _db) {
                // mDatabase is set before the invalidation tracker and the callbacks run, so both
                // can already use it.
                EventCollectorDatabase_Impl.this.mDatabase = _db;
                EventCollectorDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        EventCollectorDatabase_Impl.this.mCallbacks.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void e(e.b0.a.b _db) {
            }

            @Override
            public void f(e.b0.a.b _db) {
                e.x.n.b.a(_db);
            }

            @Override
            public h_2.b g(e.b0.a.b _db) {
                // The boolean argument mirrors NOT NULL. The fourth argument is 1 only for id, the
                // PRIMARY KEY column.
                final HashMap<String, e.x.n.c.a> _columnsEventReference =
                        new HashMap<String, e.x.n.c.a>(6);
                _columnsEventReference.put("id", new e.x.n.c.a("id", "INTEGER", true, 1, null, 1));
                _columnsEventReference.put("hasEnvelope", new e.x.n.c.a("hasEnvelope", "INTEGER", true, 0, null, 1));
                _columnsEventReference.put("insertTime", new e.x.n.c.a("insertTime", "INTEGER", true, 0, null, 1));
                _columnsEventReference.put("eventName", new e.x.n.c.a("eventName", "TEXT", false, 0, null, 1));
                _columnsEventReference.put("filter", new e.x.n.c.a("filter", "TEXT", false, 0, null, 1));
                _columnsEventReference.put("jsonStr", new e.x.n.c.a("jsonStr", "TEXT", false, 0, null, 1));
                final HashSet<e.x.n.c.b> _foreignKeysEventReference = new HashSet<e.x.n.c.b>(0);
                final HashSet<e.x.n.c.d_2> _indicesEventReference = new HashSet<e.x.n.c.d_2>(2);
                _indicesEventReference.add(new e.x.n.c.d_2("index_EventReference_id", false, Arrays.asList("id")));
                _indicesEventReference.add(new e.x.n.c.d_2("index_EventReference_insertTime_filter", false, Arrays.asList("insertTime", "filter")));
                final e.x.n.c _infoEventReference = new e.x.n.c("EventReference", _columnsEventReference, _foreignKeysEventReference, _indicesEventReference);
                final e.x.n.c _existingEventReference = e.x.n.c.a(_db, "EventReference");
                // Any difference in columns, foreign keys or indices fails validation. Both
                // descriptions go into the message.
                if (!_infoEventReference.equals(_existingEventReference)) {
                    return new h_2.b(false, "EventReference(com.valsaro.pr.eventcollector.models.EventReference).\n"
                            + " Expected:\n" + _infoEventReference + "\n"
                            + " Found:\n" + _existingEventReference);
                }
                return new h_2.b(true, null);
            }
        }, "fdd14684f4a2c3fba31b55edd54b9549", "6fc73d67402d1dd8b02dc3b0ff9a98d1");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // A null context is rejected before any helper configuration is built.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final e.b0.a.c.b _sqliteConfig = new e.b0.a.c.b(_context, _name, _openCallback, false);
        final e.b0.a.c _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public f_2 createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // EventReference is the only observed table. There are no shadow or view tables.
        return new f_2(this, _shadowTablesMap, _viewTables, "EventReference");
    }

    @Override
    public void clearAllTables() {
        // Clearing tables is refused on the main thread.
        super.assertNotMainThread();
        final e.b0.a.b _db = super.getOpenHelper().A();
        try {
            super.beginTransaction();
            ((e.b0.a.g.a) _db).a.execSQL("DELETE FROM `EventReference`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction is ended in finally, so it closes even if the DELETE throws. The
            // checkpoint and VACUUM run after it, because SQLite does not allow VACUUM inside a
            // transaction.
            super.endTransaction();
            final e.b0.a.g.a _frameworkDb = (e.b0.a.g.a) _db;
            _frameworkDb.c(new e.b0.a.a("PRAGMA wal_checkpoint(FULL)")).close();
            // VACUUM is skipped whenever b() returns true.
            if (!_frameworkDb.b()) {
                _frameworkDb.a.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EventDao getEventDao() {
        // Double-checked locking: the fast path avoids the lock once the DAO exists, and the check
        // inside the lock stops a second instance being created.
        if (_eventDao != null) {
            return _eventDao;
        } else {
            synchronized (this) {
                if(_eventDao == null) {
                    _eventDao = new EventDao_Impl(this);
                }
                return _eventDao;
            }
        }
    }

    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Type converters are listed per DAO class. EventDao's list comes from its implementation.
        _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
