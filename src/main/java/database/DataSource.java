package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import datasources.DatabaseTask;

/**
 * One database as the data sources and schemas use it: statements, inserts, updates, deletes,
 * queries mapped row by row through a {@link RowMapper}, and transactions. Built on Android's
 * {@link SQLiteDatabase}; SQLite errors come out as {@link SQLException} carrying SQLite's message.
 * <p>
 * A data source made from a helper gets the helper's (shared) connection on {@link #open()} and lets
 * go of it on {@link #close()}; one made from a database object (inside the helper's create and
 * upgrade callbacks) uses that object as it is.
 * <p>
 * In the query methods the last argument tells that the query is an aggregate: an aggregate over no
 * rows still gives one row with only NULLs, and such a row is skipped.
 */
public class DataSource {

    /** Message of the error for a value query that returned no row. */
    public static final String NO_RESULT = "No result from query";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DataSource(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public DataSource(SQLiteDatabase db) {
        this.helper = null;
        this.db = db;
    }

    public void open() {
        if (helper != null && (db == null || !db.isOpen())) {
            db = helper.getWritableDatabase();
        }
    }

    public void close() {
        if (helper != null) {
            db = null;
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public int getVersion() {
        return database().getVersion();
    }

    // ---------------------------------------------------------------- statements

    public void execute(String sql) {
        try {
            database().execSQL(sql);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    /** As {@link #execute(String)}, with the SQLException declared. */
    public void execSQL(String sql) throws SQLException {
        execute(sql);
    }

    /** Runs sql with its ? placeholders bound to args. */
    public void execute(String sql, Object[] args) {
        try {
            database().execSQL(sql, args == null ? new Object[0] : args);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    /** Inserts a row; returns its row id. */
    public long insert(String table, ContentValues2 values) {
        try {
            return database().insertOrThrow(table, null, values.getValues());
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    /** Updates the rows matching where; returns how many changed. */
    public int update(String table, ContentValues2 values, String where, String[] whereArgs) {
        try {
            return database().update(table, values.getValues(), where, whereArgs);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    /** Deletes the rows matching where (all rows when where is null); returns how many. */
    public int delete(String table, String where, String[] whereArgs) {
        try {
            return database().delete(table, where, whereArgs);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    // ---------------------------------------------------------------- queries

    /** Every row of the result, mapped. */
    public <T> List<T> query(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = rawQuery(sql, args);
        try {
            RowCursor row = new RowCursor(cursor);
            while (cursor.moveToNext()) {
                if (aggregate && row.isAllNull()) {
                    continue;
                }
                rows.add(mapper.mapRow(row));
            }
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T> List<T> queryList(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return query(sql, args, mapper, aggregate);
    }

    public <T> List<T> queryForList(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return query(sql, args, mapper, aggregate);
    }

    /** The first row of the result, mapped, or null when there is none. */
    public <T> T queryFirst(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        Cursor cursor = rawQuery(sql, args);
        try {
            RowCursor row = new RowCursor(cursor);
            while (cursor.moveToNext()) {
                if (aggregate && row.isAllNull()) {
                    continue;
                }
                return mapper.mapRow(row);
            }
            return null;
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        } finally {
            cursor.close();
        }
    }

    public <T> T queryForObject(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return queryFirst(sql, args, mapper, aggregate);
    }

    /** The first row of a query without arguments, mapped, or null when there is none. */
    public <T> T queryForObject(String sql, RowMapper<T> mapper) {
        return queryFirst(sql, null, mapper, false);
    }

    public <T> T queryOne(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return queryFirst(sql, args, mapper, aggregate);
    }

    public <T> T queryObject(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return queryFirst(sql, args, mapper, aggregate);
    }

    public <T> T querySingle(String sql, String[] args, RowMapper<T> mapper, boolean aggregate) {
        return queryFirst(sql, args, mapper, aggregate);
    }

    /**
     * The first row of a query without arguments, mapped; a query without rows fails with
     * {@link #NO_RESULT}.
     */
    public <T> T queryForValue(String sql, RowMapper<T> mapper) throws SQLException {
        Cursor cursor = rawQuery(sql, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLException(NO_RESULT + ": " + sql);
            }
            return mapper.mapRow(new RowCursor(cursor));
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        } finally {
            cursor.close();
        }
    }

    public <T> T queryValue(String sql, RowMapper<T> mapper) throws SQLException {
        return queryForValue(sql, mapper);
    }

    public <T> T queryScalar(String sql, RowMapper<T> mapper) throws SQLException {
        return queryForValue(sql, mapper);
    }

    /**
     * Runs a table query and hands each row to the callback until it returns false.
     */
    public void query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                      String having, String orderBy, String limit, CursorCallback callback, boolean aggregate)
            {
        String sql = QueryBuilder.build(table, columns, selection, groupBy, having, orderBy, limit);
        Cursor cursor = rawQuery(sql, selectionArgs);
        try {
            RowCursor row = new RowCursor(cursor);
            while (cursor.moveToNext()) {
                if (aggregate && row.isAllNull()) {
                    continue;
                }
                if (!callback.onRow(this, row)) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw sneaky(e);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Runs the task in a transaction, committed when the task returns and rolled back when it
     * throws.
     */
    public void runTransaction(DatabaseTask task) {
        SQLiteDatabase database = database();
        database.beginTransaction();
        try {
            task.execute();
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            throw sneaky(e);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        } finally {
            database.endTransaction();
        }
    }

    public void runInTransaction(DatabaseTask task) {
        runTransaction(task);
    }

    public void runTask(DatabaseTask task) {
        runInTransaction(task);
    }

    /** Ends a transaction still open on the connection without committing it. */
    public void rollback() {
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- internals

    private Cursor rawQuery(String sql, String[] args) {
        try {
            return database().rawQuery(sql, args);
        } catch (android.database.SQLException e) {
            throw sneaky(wrap(e));
        }
    }

    private SQLiteDatabase database() {
        if (db == null) {
            open();
        }
        if (db == null) {
            throw new IllegalStateException("data source is not open");
        }
        return db;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    private static SQLException wrap(android.database.SQLException e) {
        return new SQLException(e.getMessage(), e);
    }
}
