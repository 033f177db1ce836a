/*
 * Maps an nvpair_sql row into a FileEntryRecord: prefs_key goes to name, long_value to size and
 * string_value to path.
 */
package com.velledex.common.database.datasources.impl;

import database.RowCursor;
import database.RowMapper;
import app.netstats.FileEntryRecord;

public class NvPairRowMapper implements RowMapper {
	@Override
	public FileEntryRecord mapRow(RowCursor dbResult) {
		FileEntryRecord stat = new FileEntryRecord();

		int idx = dbResult.getColumnIndex("prefs_key");
		// The -1 check skips a column the query did not select, leaving that field unset.
		if (idx != -1) {
			stat.setName(dbResult.getStringAt(idx));
		}
		idx = dbResult.getColumnIndex("long_value");
		if (idx != -1) {
			stat.setSize(dbResult.getLongAt(idx));
		}

		idx = dbResult.getColumnIndex("string_value");
		if (idx != -1) {
			stat.setPath(dbResult.getStringAt(idx));
		}

		return stat;
	}
}
