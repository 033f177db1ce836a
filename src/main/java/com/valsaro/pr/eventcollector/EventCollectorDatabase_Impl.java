/*
 * Builds the Room open helper for the event store. A RoomOpenHelper delegate creates the
 * EventReference table and its two indexes. It checks the table on disk against the expected
 * columns and indexes, and it passes the opened database to the invalidation tracker and the
 * registered callbacks. The same instance also builds the single EventDao lazily, deletes all rows
 * on request and reports which type converters the DAO needs.
 */
package com.valsaro.pr.eventcollector;

import android.content.Context;

import com.valsaro.pr.eventcollector.models.EventDao;
import com.valsaro.pr.eventcollector.models.EventDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class EventCollectorDatabase_Impl extends EventCollectorDatabase {
    /**
     * Cached DAO instance. It is volatile so that the unsynchronized null check in getEventDao
     * sees a fully built object when another thread created it.
     */
    public volatile EventDao _eventDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper compares schema version 2 with the version stored in the database to
        // choose between creating and migrating. The two trailing strings are identity hashes that
        // it checks against room_master_table. The first hash must equal the value that
        // createAllTables inserts.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types and NOT NULL flags must match the TableInfo built in
                // onValidateSchema, or schema validation fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `EventReference` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hasEnvelope` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL, `eventName` TEXT, `filter` TEXT, `jsonStr` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_EventReference_id` ON `EventReference` (`id`)");
                // The composite index covers insertTime first and then filter, and that column
                // order must match its Index entry in onValidateSchema.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_EventReference_insertTime_filter` ON `EventReference` (`insertTime`, `filter`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash is kept under the fixed row id 42, and INSERT OR REPLACE keeps
                // a single row when the tables are created again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fdd14684f4a2c3fba31b55edd54b9549')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only EventReference is dropped here, and room_master_table stays in place.
                _db.execSQL("DROP TABLE IF EXISTS `EventReference`");
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(EventCollectorDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        Objects.requireNonNull(EventCollectorDatabase_Impl.this.mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored and the invalidation tracker is set up before any
                // callback's onOpen runs, so the callbacks see a fully registered database.
                EventCollectorDatabase_Impl.this.mDatabase = _db;
                EventCollectorDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (EventCollectorDatabase_Impl.this.mCallbacks != null) {
                    int _size = EventCollectorDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        EventCollectorDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's full-text-search content-sync triggers after a migration.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column takes a name, a declared type, a NOT NULL flag, its 1-based
                // primary-key position (0 if it is not part of the key), a default value and a
                // created-from flag. For example, id is INTEGER, NOT NULL and key column 1.
                final HashMap<String, TableInfo.Column> _columnsEventReference =
                        new HashMap<String, TableInfo.Column>(6);
                _columnsEventReference.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsEventReference.put("hasEnvelope", new TableInfo.Column("hasEnvelope", "INTEGER", true, 0, null, 1));
                _columnsEventReference.put("insertTime", new TableInfo.Column("insertTime", "INTEGER", true, 0, null, 1));
                _columnsEventReference.put("eventName", new TableInfo.Column("eventName", "TEXT", false, 0, null, 1));
                _columnsEventReference.put("filter", new TableInfo.Column("filter", "TEXT", false, 0, null, 1));
                _columnsEventReference.put("jsonStr", new TableInfo.Column("jsonStr", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEventReference = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEventReference = new HashSet<TableInfo.Index>(2);
                _indicesEventReference.add(new TableInfo.Index("index_EventReference_id", false, Arrays.asList("id")));
                _indicesEventReference.add(new TableInfo.Index("index_EventReference_insertTime_filter", false, Arrays.asList("insertTime", "filter")));
                final TableInfo _infoEventReference = new TableInfo("EventReference", _columnsEventReference, _foreignKeysEventReference, _indicesEventReference);
                // TableInfo.read inspects the live table. equals compares columns, foreign keys
                // and indices, so an extra column or a renamed index makes the check fail.
                final TableInfo _existingEventReference = TableInfo.read(_db, "EventReference");
                if (!_infoEventReference.equals(_existingEventReference)) {
                    // The message dumps both the expected and the found layouts side by side, and
                    // RoomOpenHelper turns a false result into an exception.
                    return new RoomOpenHelper.ValidationResult(false, "EventReference(com.valsaro.pr.eventcollector.models.EventReference).\n"
                            + " Expected:\n" + _infoEventReference + "\n"
                            + " Found:\n" + _existingEventReference);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "fdd14684f4a2c3fba31b55edd54b9549", "6fc73d67402d1dd8b02dc3b0ff9a98d1");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // Only the context is checked. A null name is passed through unchanged, and the framework
        // open helper treats that as an in-memory database.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The two false flags are useNoBackupDirectory and allowDataLossOnRecovery.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openCallback, false, false);
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only EventReference is tracked, and the empty maps mean there are no FTS shadow tables
        // or views. As a result, observers are invalidated only by writes to that one table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EventReference");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the delete, checkpoint and VACUUM below all block on
        // disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls
            // the delete back.
            _db.execSQL("DELETE FROM `EventReference`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs after the transaction has ended, so the deletions reach the main
            // database file before VACUUM rebuilds it. The cursor is closed at once because only
            // the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is skipped whenever inTransaction() returns true.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EventDao getEventDao() {
        // Double-checked locking: once the DAO exists, this fast path skips the lock. The second
        // check inside the lock stops two threads from each building an EventDao_Impl.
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

    /**
     * Maps each DAO class to the converter classes it needs. EventDao is the only entry.
     */
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
