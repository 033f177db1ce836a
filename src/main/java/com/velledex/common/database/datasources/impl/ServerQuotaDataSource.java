/*
 * Keeps the remaining server quota in the quota_remaining column of server_quota_tracking.
 * setServerQuota updates that column without a where clause and never inserts, and
 * getRemainingQuota reads it back, giving 0 when no row comes back. Each call opens the data
 * source and closes it in a finally block. The database call inside each method is wrapped in
 * synchronized on this instance's lock object.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.utilities.logging.MoboLogger;
import dataaccess.ServerQuotaStore;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * A server quota tracking application datastore.
 */
public class ServerQuotaDataSource extends AbstractDataSource implements ServerQuotaStore {

    public static final Logger log = MoboLogger.INSTANCE
            .getLogger(ServerQuotaDataSource.class.getSimpleName());

    /**
     * Synchronization lock.
     */
    public final Object lock = new Object();

    /**
     * The constructor.
     *
     * @param dataSourceContext A {@link persistence.DataSourceContext} instance.
     */
    public ServerQuotaDataSource(DataSourceContext dataSourceContext) {
        super(dataSourceContext);

    }

    @Override
    public void setServerQuota(long quota) throws SQLException {

        // close() runs in the finally block even when the update throws.
        open();
        try {

            log.debug("Setting server quota: {}", quota);

            ContentValues2 cv = new ContentValues2();
            cv.put("quota_remaining", quota);

            int rowsUpdated = 0;

            synchronized (lock) {

                // With no where clause, the update is not limited to one row. If the table has no
                // row, rowsUpdated stays 0 and only an error is logged, because no row is created.
                rowsUpdated = database.update("server_quota_tracking", cv, null, null);

            }
            if (rowsUpdated == 0) {
                log.error("Server quota table missing row");
            } else {
                log.debug("Updated server quota: {}", quota);
            }


        } finally {
            close();
        }
    }

    /**
     * Selects quota_remaining with no filter, grouping, ordering or limit.
     */
    public String selectQuotaSql() {
        return QueryBuilder.build(
                "server_quota_tracking",
                new String[]{"quota_remaining"},
                null,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public long getRemainingQuota() {

        open();
        try {
            log.debug("Getting remaining server quota");

            Long numRemaining = null;
            synchronized (lock) {

                // If more than one row is returned, which one queryObject maps is decided outside
                // this method.
                numRemaining = (Long) database.queryObject(selectQuotaSql(), new String[]{}, new RowMapper<Long> (){

                    @Override
                    public Long mapRow(RowCursor cursor) {

                        return cursor.getLong("quota_remaining");
                    }
                }, false);
            }
            // A missing row or null result is reported as 0 remaining quota rather than as an
            // error.
            if (numRemaining == null) {
                numRemaining = Long.valueOf(0);
            }
            log.debug("Remaining server quota: {}", numRemaining);

            return numRemaining.longValue();

        } finally {
            close();
        }

    }

}
