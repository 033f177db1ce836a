package datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.database.datasources.impl.DatabaseSchema;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.SQLException;

import client.ClientContext;
import database.DataSource;
import database.DataSourceContext;

/**
 * Opens the SQLite database a {@link DatabaseSchema} describes, under the schema's file name and
 * version: a new database gets the schema's tables, an older one the schema's upgrade steps, and
 * a database whose tables do not pass the schema's check when it is opened is rebuilt.
 * Hands out {@link DataSource}s over that one connection.
 */
public class DatabaseHelper implements DataSourceContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class.getSimpleName());

    private final Context context;
    private final DatabaseSchema schema;
    private final ClientContext clientContext;
    private OpenHelper helper;

    public DatabaseHelper(Context context, DatabaseSchema schema, ClientContext clientContext) {
        this.context = context;
        this.schema = schema;
        this.clientContext = clientContext;
    }

    public DatabaseSchema getSchema() {
        return schema;
    }

    @Override
    public synchronized DataSource get() {
        if (helper == null) {
            helper = new OpenHelper(context, schema);
        }
        return new DataSource(helper);
    }

    /**
     * Closes the current connection; the next {@link #get()} opens the database again, which on a
     * user switch is the new user's.
     */
    @Override
    public synchronized void onMultiUserChange() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    @Override
    public String toString() {
        return "DatabaseHelper[" + schema.getDatabaseName() + ", " + schema.getDatabaseFilename() + ", v"
                + schema.getDatabaseVersion() + "]";
    }

    private static final class OpenHelper extends SQLiteOpenHelper {
        private final DatabaseSchema schema;

        OpenHelper(Context context, DatabaseSchema schema) {
            super(context, schema.getDatabaseFilename(), null, schema.getDatabaseVersion());
            this.schema = schema;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LOGGER.info("Creating database {} version {}", schema.getDatabaseName(), schema.getDatabaseVersion());
            try {
                schema.createTables(new DataSource(db));
            } catch (SQLException e) {
                throw new android.database.SQLException("Creating " + schema.getDatabaseName() + " failed: "
                        + e.getMessage(), e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LOGGER.info("Upgrading database {} from version {} to {}", schema.getDatabaseName(), oldVersion,
                    newVersion);
            schema.upgrade(new DataSource(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            DataSource dataSource = new DataSource(db);
            if (!schema.isValid(dataSource)) {
                LOGGER.warn("Database {} does not match its schema, rebuilding it", schema.getDatabaseName());
                schema.dropTables(dataSource);
                try {
                    schema.createTables(dataSource);
                } catch (SQLException e) {
                    throw new android.database.SQLException("Rebuilding " + schema.getDatabaseName() + " failed: "
                            + e.getMessage(), e);
                }
            }
        }
    }
}
