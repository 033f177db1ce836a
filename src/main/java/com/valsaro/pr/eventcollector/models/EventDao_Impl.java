/*
 * Inserts, updates, deletes and reads rows of the EventReference table through a Room database,
 * converting between EventReference objects and the six columns id, hasEnvelope, insertTime,
 * eventName, filter and jsonStr. The constructor builds four reusable statement holders for the
 * write paths. Each write method runs its statement in its own transaction on the shared database
 * and commits only if no exception escapes. Each read binds its arguments into a pooled
 * RoomSQLiteQuery, runs it through DBUtil, then either copies each cursor row into a new
 * EventReference or reads a single count, and releases the cursor and query in a finally block.
 * Filters are matched with SQL LIKE, so callers pass patterns, and hasEnvelope is compared against
 * 0 or 1 to split rows into two groups.
 */
package com.valsaro.pr.eventcollector.models;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no event data of its own: every call goes to the database, so two calls can see different
 * rows if a write happens between them.
 */
public final class EventDao_Impl implements EventDao {
    /**
     * The one database that every method uses for transactions and queries; the adapters built in
     * the constructor are tied to it as well.
     */
    public final RoomDatabase __db;

    /**
     * Builds and binds the INSERT used by insertEvent; the holder keeps one compiled statement and
     * rebinds it on each call instead of compiling the SQL every time.
     */
    public final EntityInsertionAdapter<EventReference> __insertionAdapterOfEventReference;

    /**
     * Shared by deleteEvent and deleteEvents; it binds only the id, so two objects with the same
     * id delete the same row whatever their other fields hold.
     */
    public final EntityDeletionOrUpdateAdapter<EventReference> __deletionAdapterOfEventReference;

    /**
     * Rewrites every column of the row whose id equals the object's id; used only by updateEvent.
     */
    public final EntityDeletionOrUpdateAdapter<EventReference> __updateAdapterOfEventReference;

    /**
     * Holds the statement that empties the whole table; nukeTable acquires it before each use and
     * releases it afterwards.
     */
    public final SharedSQLiteStatement __preparedStmtOfNukeTable;

    /**
     * Takes the database that all statements run against; each holder compiles the SQL from its
     * createQuery when a statement is acquired, not here.
     */
    public EventDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEventReference = new EntityInsertionAdapter<EventReference>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an object that was never given an id
                // is inserted without an explicit key and the database supplies one, while a
                // nonzero id such as 42 is written as 42. OR ABORT makes a constraint failure, for
                // example a second insert with an id already present, throw and undo this
                // statement.
                return "INSERT OR ABORT INTO `EventReference` (`id`,`hasEnvelope`,`insertTime`,`eventName`,`filter`,`jsonStr`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final EventReference value) {
                // Placeholders are 1-based and follow the column order in createQuery; changing
                // the order on one side and not the other stores values in the wrong columns.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.hasEnvelope);
                stmt.bindLong(3, value.insertTime);
                // The three text fields may be null, so each gets bindNull rather than bindString,
                // which would reject a null; the read methods map the NULL back to a Java null.
                if (value.eventName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.eventName);
                }
                if (value.filter == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.filter);
                }
                if (value.jsonStr == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.jsonStr);
                }
            }
        };
        this.__deletionAdapterOfEventReference = new EntityDeletionOrUpdateAdapter<EventReference>(__db) {
            @Override
            public String createQuery() {
                // The row is found by id alone; deleting an object whose id matches no row changes
                // nothing and raises no error.
                return "DELETE FROM `EventReference` WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final EventReference value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfEventReference = new EntityDeletionOrUpdateAdapter<EventReference>(__db) {
            @Override
            public String createQuery() {
                // The id is bound twice, once as the new value and once to pick the row, both from
                // value.id. The key therefore stays the same, and an object with id 5 overwrites
                // all other columns of row 5. If no row has that id, nothing is updated.
                return "UPDATE OR ABORT `EventReference` SET `id` = ?,`hasEnvelope` = ?,`insertTime` = ?,`eventName` = ?,`filter` = ?,`jsonStr` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final EventReference value) {
                // Placeholders 1 to 6 follow the same order as the insert binding, so a column
                // added to one adapter needs the same position in the other.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.hasEnvelope);
                stmt.bindLong(3, value.insertTime);
                if (value.eventName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.eventName);
                }
                if (value.filter == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.filter);
                }
                if (value.jsonStr == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.jsonStr);
                }
                // Placeholder 7 feeds the WHERE clause; it must carry the same id as placeholder 1
                // so that the update targets the row being rewritten.
                stmt.bindLong(7, value.id);
            }
        };
        this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row is removed whatever its filter or
                // hasEnvelope value.
                final String _query = "DELETE FROM EventReference";
                return _query;
            }
        };
    }

    @Override
    public long insertEvent(final EventReference event) {
        // Room's check that this blocking call is not made inside a coroutine-based transaction;
        // every method below makes the same check before touching the database.
        __db.assertNotSuspendingTransaction();
        // Begin, mark successful, end: the transaction commits only if setTransactionSuccessful
        // has run. An exception from the insert skips that call, and endTransaction then rolls the
        // insert back.
        __db.beginTransaction();
        try {
            // acquire, bind, executeInsert and release of the shared insert statement
            final long _result = __insertionAdapterOfEventReference.insertAndReturnId(event);
            __db.setTransactionSuccessful();
            // Returning from inside try still runs the finally block, so endTransaction commits
            // before the caller receives the row id that the insert reported.
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteEvent(final EventReference event) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle reports how many rows it deleted, but that count is not passed on; the caller
            // gets no signal either way.
            __deletionAdapterOfEventReference.handle(event);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateEvent(final EventReference event) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An object whose id matches no row leaves the table unchanged without an exception;
            // the affected-row count from handle is not returned.
            __updateAdapterOfEventReference.handle(event);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteEvents(final List<EventReference> events) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // One prepared statement is reused for every element of the list. All the deletes
            // share one transaction, so a failure partway through rolls back the earlier deletes
            // too.
            // binds and runs the shared delete statement once per event, then releases it
            __deletionAdapterOfEventReference.handleMultiple(events);
            // An empty list runs no delete at all, and the empty transaction is still committed.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void nukeTable() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts and released only after
        // endTransaction. It is therefore held for the whole delete, including the commit or
        // rollback.
        final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete reports how many rows were removed, but nukeTable returns
            // nothing, so an empty table and a full one look the same to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfNukeTable.release(_stmt);
        }
    }

    @Override
    public EventReference findEventUsingFilter(final String filter) {
        // The argument is used as a LIKE pattern, so the caller decides on wildcards. Without % or
        // _ it matches only the exact text, ignoring ASCII case by SQLite's default, so 'Now' also
        // matches 'now'.
        final String _sql = "Select * FROM EventReference WHERE filter LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null filter binds NULL, and LIKE NULL is never true, so no row matches and the method
        // returns null.
        if (filter == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        // maybeCopy is false, so the cursor is read directly, and with no cancellation signal the
        // query runs to completion.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read; a missing
            // column throws here rather than producing a half-filled object.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference _result;
            // Only the first row is read. With several matches and no ORDER BY, SQLite decides
            // which one comes first.
            if (_cursor.moveToFirst()) {
                _result = new EventReference();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _result.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _result.eventName = null;
                } else {
                    _result.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _result.filter = null;
                } else {
                    _result.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _result.jsonStr = null;
                } else {
                    _result.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
            } else {
                // No match gives null rather than an empty object, so callers must check the
                // result before using it.
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and then releasing the query returns the pooled RoomSQLiteQuery
            // for reuse; both run even if mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference findEventById(final long id) {
        // Uses the same row mapping as findEventUsingFilter, keyed on exact id equality instead of
        // a pattern; an id with no row returns null.
        final String _sql = "Select * FROM EventReference WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference _result;
            if (_cursor.moveToFirst()) {
                _result = new EventReference();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _result.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _result.eventName = null;
                } else {
                    _result.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _result.filter = null;
                } else {
                    _result.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _result.jsonStr = null;
                } else {
                    _result.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadEventsOlderThan(final long inputDate, final long numberOfRows) {
        // Picks rows strictly older than inputDate whose hasEnvelope is 0. For inputDate 1000, a
        // row with insertTime 999 is included and one with 1000 is left out. There is no ORDER BY,
        // so when more rows qualify than numberOfRows allows, which ones come back is not fixed.
        final String _sql = "SELECT * FROM EventReference WHERE insertTime < ? AND hasEnvelope = 0 LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, inputDate);
        // The limit is a bound parameter: 0 returns an empty array, and SQLite treats a negative
        // limit as no limit at all.
        _statement.bindLong(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            // The array is sized from getCount before the loop, and _index fills it in cursor
            // order, so its length matches the number of rows read and no slot stays null.
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            // The cursor starts before the first row, so moveToNext visits every row once, the
            // first included.
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadEventsByFilterPriorityTime(final String filterP,
            final long numberP, final long numberOfRows) {
        // insertTime must equal numberP exactly, unlike the < comparisons in the other loaders.
        // For numberP 500, only rows stored with insertTime 500 whose filter fits filterP are
        // returned.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND insertTime = ? LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        if (filterP == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterP);
        }
        _statement.bindLong(2, numberP);
        _statement.bindLong(3, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadEventsStringEventOlderThan(final long inputDate, final long numRows) {
        // The counterpart of loadEventsOlderThan for rows with hasEnvelope = 1; the same strict <
        // and unordered LIMIT apply.
        final String _sql = "SELECT * FROM EventReference WHERE insertTime < ? AND hasEnvelope = 1 LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, inputDate);
        _statement.bindLong(2, numRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadEvents(final String filterP, final long numberOfRows) {
        // Combines a filter match with hasEnvelope = 0 and has no time condition. loadJSONEvents
        // runs the same query for hasEnvelope = 1, so between them they cover the matching rows
        // whose hasEnvelope is 0 or 1.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 0 LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (filterP == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterP);
        }
        _statement.bindLong(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadEventsOldestEventsToLimit(final String filterS,
            final long numberP) {
        // This is the only row query with an ORDER BY, so rows come back oldest first. With
        // insertTimes 30, 10 and 20 and numberP 2, the result is the rows stamped 10 and then 20.
        // Rows with equal insertTime have no fixed order among themselves.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? ORDER BY insertTime ASC LIMIT ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (filterS == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterS);
        }
        _statement.bindLong(2, numberP);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadJSONEvents(final String filterP, final long numberOfRows) {
        // Same shape as loadEvents but selects rows with hasEnvelope = 1; a null filterP returns
        // an empty array.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 1 LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (filterP == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterP);
        }
        _statement.bindLong(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public EventReference[] loadRemovalCandidatesEvents(final String filterS, final long inputDate,
            final long numberP) {
        // Matches filterS and an insertTime strictly below inputDate regardless of hasEnvelope,
        // returning at most numberP rows in no set order.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND insertTime < ? LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        if (filterS == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterS);
        }
        _statement.bindLong(2, inputDate);
        _statement.bindLong(3, numberP);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            final EventReference[] _result = new EventReference[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countObservabilityEvents() {
        // The pattern is written into the SQL, so nothing is bound and acquire gets 0 arguments.
        // It counts filters that begin with observability, ignoring ASCII case.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE \"observability%\"";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields one row even for an empty table, where its value is 0; the else
            // branch only covers a cursor with no rows at all.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int agedNonObservabilityEvents(final long inputDate) {
        // Uses <=, so unlike the row loaders a row with insertTime equal to inputDate is counted.
        // For inputDate 1000, rows at 999 and 1000 count and 1001 does not. Rows whose filter is
        // NULL are not counted, because NOT LIKE on NULL is not true.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE insertTime <= ? AND filter NOT LIKE \"observability%\"";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, inputDate);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int nonObservabilityEvents() {
        // Complements countObservabilityEvents, and together they count every row with a non-null
        // filter. With 10 rows, 2 of them with a NULL filter and 3 starting with observability,
        // this returns 5, so the two counts sum to 8 while countOfAllEvents gives 10.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter NOT LIKE \"observability%\"";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countForegroundEvents() {
        // The % on both sides matches now anywhere in the filter, so a filter such as
        // 'acknowledged' also counts.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE \"%now%\"";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countOfAllEvents() {
        // Counts every row, including those with a NULL filter that the LIKE-based counters skip.
        final String _sql = "SELECT COUNT(*) FROM EventReference";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<EventReference> selectAllEvents() {
        // Loads the whole table into one in-memory list. With no ORDER BY, the order follows
        // SQLite's scan.
        final String _sql = "Select * FROM EventReference";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
            final int _cursorIndexOfJsonStr = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStr");
            // Sizing the list from getCount avoids growing it during the loop; it ends up with
            // exactly one object per row.
            final List<EventReference> _result = new ArrayList<EventReference>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final EventReference _item;
                _item = new EventReference();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.hasEnvelope = _cursor.getInt(_cursorIndexOfHasEnvelope);
                _item.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                if (_cursor.isNull(_cursorIndexOfEventName)) {
                    _item.eventName = null;
                } else {
                    _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                }
                if (_cursor.isNull(_cursorIndexOfFilter)) {
                    _item.filter = null;
                } else {
                    _item.filter = _cursor.getString(_cursorIndexOfFilter);
                }
                if (_cursor.isNull(_cursorIndexOfJsonStr)) {
                    _item.jsonStr = null;
                } else {
                    _item.jsonStr = _cursor.getString(_cursorIndexOfJsonStr);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countEventsOfType(final String filterP) {
        // Counts rows whose filter fits the given pattern; passing 'observability%' gives the same
        // figure as countObservabilityEvents.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (filterP == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filterP);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countEventsOfTypeWithEnvelope(final String filter) {
        // Adds hasEnvelope = 1 to the pattern match. For one pattern, this count plus
        // countEventsOfTypeNoEnvelope equals countEventsOfType only when every matching row has
        // hasEnvelope 0 or 1.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (filter == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countEventsOfTypeNoEnvelope(final String filter) {
        // The hasEnvelope = 0 half of that split; a null filter gives 0, because LIKE NULL matches
        // nothing.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (filter == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list because every column is bound and read directly as a number or a
     * String, so the DAO needs no type converter classes.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
