/*
 * Maps each row to the Long read from the single column named at construction, using the cursor's
 * by-name getLong.
 */
package com.velledex.common.database.datasources.impl;

import database.RowCursor;
import database.RowMapper;

public class LongRowMapper implements RowMapper<Long> {
    public final String columnName;

    public LongRowMapper(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Long mapRow(RowCursor cursor) {
        return cursor.getLong(columnName);
    }
}
