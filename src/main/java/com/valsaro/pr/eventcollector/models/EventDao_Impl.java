package com.valsaro.pr.eventcollector.models;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import d.a.a.b.g.h_2;

import e.b0.a.f_2;
import e.b0.a.g.e_2;
import e.x.b;
import e.x.c;
import e.x.i_2;
import e.x.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements EventDao against the EventReference table. Every query binds its arguments by
 * position, so the "?" order in each SQL string must match the order of the bind calls below it.
 */
public final class EventDao_Impl implements EventDao {
    public final RoomDatabase __db;

    public final c<EventReference> __insertionAdapterOfEventReference;

    public final b<EventReference> __deletionAdapterOfEventReference;

    public final b<EventReference> __updateAdapterOfEventReference;

    public final k_2 __preparedStmtOfNukeTable;

    public EventDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEventReference = new c<EventReference>(__db) {
            @Override
            public String b() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new row id. An
                // entity left at id 0 therefore gets a fresh key instead of colliding with a row
                // whose id is 0.
                return "INSERT OR ABORT INTO `EventReference` (`id`,`hasEnvelope`,`insertTime`,`eventName`,`filter`,`jsonStr`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void d(final f_2 stmt, final EventReference value) {
                final e_2 program = (e_2) stmt;
                // Slot 1 feeds the nullif above. Binding 0 here requests an auto-assigned id; any
                // other value is inserted as given, and OR ABORT fails the insert if that id
                // already exists.
                program.a.bindLong(1, value.id);
                program.a.bindLong(2, value.hasEnvelope);
                program.a.bindLong(3, value.insertTime);
                // The string columns may be NULL, so each one binds NULL explicitly instead of
                // passing null to bindString.
                if (value.eventName == null) {
                    program.a.bindNull(4);
                } else {
                    program.a.bindString(4, value.eventName);
                }
                if (value.filter == null) {
                    program.a.bindNull(5);
                } else {
                    program.a.bindString(5, value.filter);
                }
                if (value.jsonStr == null) {
                    program.a.bindNull(6);
                } else {
                    program.a.bindString(6, value.jsonStr);
                }
            }
        };
        this.__deletionAdapterOfEventReference = new b<EventReference>(__db) {
            @Override
            public String b() {
                // A row is deleted by primary key alone. Only value.id matters, so an object whose
                // other fields are stale still deletes the right row.
                return "DELETE FROM `EventReference` WHERE `id` = ?";
            }

            @Override
            public void d(final f_2 stmt, final EventReference value) {
                ((e_2) stmt).a.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfEventReference = new b<EventReference>(__db) {
            @Override
            public String b() {
                // The id is bound twice, once in the SET list and once in WHERE. The row is
                // matched by its current id and the id is rewritten to the same value.
                return "UPDATE OR ABORT `EventReference` SET `id` = ?,`hasEnvelope` = ?,`insertTime` = ?,`eventName` = ?,`filter` = ?,`jsonStr` = ? WHERE `id` = ?";
            }

            @Override
            public void d(final f_2 stmt, final EventReference value) {
                final e_2 program = (e_2) stmt;
                program.a.bindLong(1, value.id);
                program.a.bindLong(2, value.hasEnvelope);
                program.a.bindLong(3, value.insertTime);
                if (value.eventName == null) {
                    program.a.bindNull(4);
                } else {
                    program.a.bindString(4, value.eventName);
                }
                if (value.filter == null) {
                    program.a.bindNull(5);
                } else {
                    program.a.bindString(5, value.filter);
                }
                if (value.jsonStr == null) {
                    program.a.bindNull(6);
                } else {
                    program.a.bindString(6, value.jsonStr);
                }
                // Slot 7 is the WHERE id. If this bind were dropped, slot 7 would stay unbound,
                // and SQLite treats an unbound parameter as NULL, so the update would match no
                // row.
                program.a.bindLong(7, value.id);
            }
        };
        this.__preparedStmtOfNukeTable = new k_2(__db) {
            @Override
            public String b() {
                // This clears every row in the table in one statement, with no WHERE clause.
                final String _query = "DELETE FROM EventReference";
                return _query;
            }
        };
    }

    @Override
    public long insertEvent(final EventReference event) {
        // Every write runs inside its own transaction. The work is committed only when
        // setTransactionSuccessful is reached; otherwise endTransaction rolls it back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final f_2 _stmt = __insertionAdapterOfEventReference.a();
            final long _result;
            try {
                __insertionAdapterOfEventReference.d(_stmt, event);
                // This returns the row id that SQLite assigned, which is the generated key
                // whenever the entity's id was 0.
                _result = ((e.b0.a.g.f_2) _stmt).b.executeInsert();
            } catch (Throwable t) {
                // On failure the statement is still handed back to the adapter before the
                // exception propagates, so later inserts can reuse it.
                __insertionAdapterOfEventReference.c(_stmt);
                throw t;
            }
            // hand the shared statement back to the adapter
            if (_stmt == __insertionAdapterOfEventReference.c) {
                __insertionAdapterOfEventReference.a_4.set(false);
            }
            __db.setTransactionSuccessful();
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
            // This delete runs in its own transaction. If no row has the given id, nothing changes
            // and no error is raised.
            __deletionAdapterOfEventReference.e(event);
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
            // If no row matches event.id, this changes nothing and raises no error.
            __updateAdapterOfEventReference.e(event);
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
            final f_2 _stmt = __deletionAdapterOfEventReference.a();
            try {
                // An empty list runs no statements but still commits an empty transaction.
                for (EventReference event : events) {
                    __deletionAdapterOfEventReference.d(_stmt, event);
                    ((e.b0.a.g.f_2) _stmt).a();
                }
            } finally {
                // The statement is released in finally so it goes back to the adapter even when
                // one delete throws.
                __deletionAdapterOfEventReference.c(_stmt);
            }
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void nukeTable() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins. It is released only after
        // endTransaction, in the same finally block, so it is returned whether the delete succeeds
        // or fails.
        final f_2 _stmt = __preparedStmtOfNukeTable.a();
        __db.beginTransaction();
        try {
            ((e.b0.a.g.f_2) _stmt).a();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfNukeTable.c(_stmt);
        }
    }

    @Override
    public EventReference findEventUsingFilter(final String filter) {
        // LIKE matches with wildcards, so "%" or "_" in filter match patterns rather than literal
        // characters. Only the first matching row is returned, and with no ORDER BY which row that
        // is is not fixed.
        final String _sql = "Select * FROM EventReference WHERE filter LIKE ?";
        final i_2 _statement = i_2.c(_sql, 1);
        if (filter == null) {
            // A null filter binds NULL. "filter LIKE NULL" is never true, so the result is null.
            _statement.e(1);
        } else {
            _statement.g(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the row loop, so they do not
            // depend on the column order that "*" returns.
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
            final EventReference _result;
            if (_cursor.moveToFirst()) {
                _result = new EventReference();
                // id is read with getInt, so a stored id outside the int range is narrowed on
                // read.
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
                // When nothing matches, this returns null instead of throwing, so callers must
                // check for null.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query statement is released in finally, on every exit
            // path including an exception while mapping a row.
            _cursor.close();
            _statement.i();
        }
    }

    @Override
    public EventReference findEventById(final long id) {
        // id is the primary key, so at most one row matches.
        final String _sql = "Select * FROM EventReference WHERE id = ?";
        final i_2 _statement = i_2.c(_sql, 1);
        _statement.d(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadEventsOlderThan(final long inputDate, final long numberOfRows) {
        // Only rows with hasEnvelope = 0 that were inserted strictly before inputDate are
        // selected. With no ORDER BY, which rows fit under the LIMIT is not defined.
        final String _sql = "SELECT * FROM EventReference WHERE insertTime < ? AND hasEnvelope = 0 LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 2);
        _statement.d(1, inputDate);
        // In SQLite a negative LIMIT means no limit, so a negative numberOfRows returns every
        // matching row.
        _statement.d(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
            // The array is sized from the row count first, so it is filled exactly. When nothing
            // matches, the method returns an empty array, never null.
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadEventsByFilterPriorityTime(final String filterP,
            final long numberP, final long numberOfRows) {
        // insertTime is compared with "=" here, not "<". Only events whose insertTime equals
        // numberP exactly are returned.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND insertTime = ? LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 3);
        if (filterP == null) {
            // A null filterP makes LIKE NULL, which matches nothing, so the result is an empty
            // array.
            _statement.e(1);
        } else {
            _statement.g(1, filterP);
        }
        _statement.d(2, numberP);
        _statement.d(3, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadEventsStringEventOlderThan(final long inputDate, final long numRows) {
        // This mirrors loadEventsOlderThan but selects the rows with hasEnvelope = 1.
        final String _sql = "SELECT * FROM EventReference WHERE insertTime < ? AND hasEnvelope = 1 LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 2);
        _statement.d(1, inputDate);
        _statement.d(2, numRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadEvents(final String filterP, final long numberOfRows) {
        // Rows are matched by filter pattern and restricted to hasEnvelope = 0. The counterpart
        // for hasEnvelope = 1 is loadJSONEvents.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 0 LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 2);
        if (filterP == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filterP);
        }
        _statement.d(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadEventsOldestEventsToLimit(final String filterS,
            final long numberP) {
        // This is the only list query with an ORDER BY. The oldest numberP matching rows come
        // first. For example, with insertTime values 30, 10 and 20 and a limit of 2, it returns
        // the rows at 10 and then 20.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? ORDER BY insertTime ASC LIMIT ? ";
        final i_2 _statement = i_2.c(_sql, 2);
        if (filterS == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filterS);
        }
        _statement.d(2, numberP);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadJSONEvents(final String filterP, final long numberOfRows) {
        // This is the same as loadEvents but selects the rows with hasEnvelope = 1.
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 1 LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 2);
        if (filterP == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filterP);
        }
        _statement.d(2, numberOfRows);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public EventReference[] loadRemovalCandidatesEvents(final String filterS, final long inputDate,
            final long numberP) {
        // This matches the filter pattern and an insertTime strictly before inputDate, with no
        // envelope restriction. Compare agedNonObservabilityEvents, which uses "<=".
        final String _sql = "SELECT * FROM EventReference WHERE filter LIKE ? AND insertTime < ? LIMIT ?";
        final i_2 _statement = i_2.c(_sql, 3);
        if (filterS == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filterS);
        }
        _statement.d(2, inputDate);
        _statement.d(3, numberP);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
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
            _statement.i();
        }
    }

    @Override
    public int countObservabilityEvents() {
        // The pattern is a double-quoted literal. SQLite takes a double-quoted token as a string
        // here only because no column with that name exists. It is a prefix match, and LIKE in
        // SQLite ignores ASCII case by default.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE \"observability%\"";
        final i_2 _statement = i_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields one row. The 0 fallback is reached only if the cursor is
            // empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.i();
        }
    }

    @Override
    public int agedNonObservabilityEvents(final long inputDate) {
        // The time bound is inclusive here ("<="). Rows whose filter is NULL are not counted,
        // because NOT LIKE on NULL is not true.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE insertTime <= ? AND filter NOT LIKE \"observability%\"";
        final i_2 _statement = i_2.c(_sql, 1);
        _statement.d(1, inputDate);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public int nonObservabilityEvents() {
        // Rows with a NULL filter are excluded from this count as well. So this count plus
        // countObservabilityEvents can be less than countOfAllEvents.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter NOT LIKE \"observability%\"";
        final i_2 _statement = i_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public int countForegroundEvents() {
        // "%now%" matches "now" anywhere in filter, not only at the start.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE \"%now%\"";
        final i_2 _statement = i_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public int countOfAllEvents() {
        final String _sql = "SELECT COUNT(*) FROM EventReference";
        final i_2 _statement = i_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public List<EventReference> selectAllEvents() {
        final String _sql = "Select * FROM EventReference";
        final i_2 _statement = i_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = h_2.C(_cursor, "id");
            final int _cursorIndexOfHasEnvelope = h_2.C(_cursor, "hasEnvelope");
            final int _cursorIndexOfInsertTime = h_2.C(_cursor, "insertTime");
            final int _cursorIndexOfEventName = h_2.C(_cursor, "eventName");
            final int _cursorIndexOfFilter = h_2.C(_cursor, "filter");
            final int _cursorIndexOfJsonStr = h_2.C(_cursor, "jsonStr");
            // The list is pre-sized to the row count. An empty table gives an empty list, never
            // null.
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
            _statement.i();
        }
    }

    @Override
    public int countEventsOfType(final String filterP) {
        // A null filterP binds NULL, which matches nothing, so the count is 0.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ?";
        final i_2 _statement = i_2.c(_sql, 1);
        if (filterP == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filterP);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public int countEventsOfTypeWithEnvelope(final String filter) {
        // This counts matching rows with hasEnvelope = 1. Together with
        // countEventsOfTypeNoEnvelope it covers the hasEnvelope values 0 and 1 only.
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 1";
        final i_2 _statement = i_2.c(_sql, 1);
        if (filter == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    @Override
    public int countEventsOfTypeNoEnvelope(final String filter) {
        final String _sql = "SELECT COUNT(*) FROM EventReference WHERE filter LIKE ? AND hasEnvelope = 0";
        final i_2 _statement = i_2.c(_sql, 1);
        if (filter == null) {
            _statement.e(1);
        } else {
            _statement.g(1, filter);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = e.x.n.b.b(__db, _statement, false, null);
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
            _statement.i();
        }
    }

    /**
     * This DAO uses no type converters, so the list is empty.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
