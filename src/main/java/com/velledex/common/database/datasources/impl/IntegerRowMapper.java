/*
 * Maps each row to the Integer read by name from the one column given at construction, via
 * cursor.getInteger.
 */
package com.velledex.common.database.datasources.impl;

import database.RowCursor;
import database.RowMapper;

public class IntegerRowMapper implements RowMapper<Integer> {
    public final String columnName;

    public IntegerRowMapper(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Integer mapRow(RowCursor cursor) {
        return cursor.getInteger(columnName);
    }
}
