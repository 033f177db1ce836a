/*
 * Keeps one long value per MetricType in the nvpair_sql table, keyed in prefs_key by the enum
 * constant's name.
 */
package com.velledex.common.database.datasources.impl;

import java.sql.SQLException;

import app.core.MetricType;
import database.ContentValues2;
import database.DataSourceContext;
import app.netstats.FileEntryRecord;
import datasource.DnsStatisticStore;

public class NvPairDataSource extends AbstractDataSource implements DnsStatisticStore {

	public NvPairDataSource(DataSourceContext ctx) {
		super(ctx);
	}

	@Override
	public long getLongValue(MetricType key) {
		// Reads the row through NvPairRowMapper, whose size field carries long_value; a key with
		// no row yields 0.
		FileEntryRecord record = (FileEntryRecord) this.database
				.querySingle(
						"SELECT * FROM nvpair_sql WHERE prefs_key=?",
						new String[] { key.name() },
						new NvPairRowMapper(), false);

		return record != null ? record.getSize() : 0L;
	}

	// Updates the row for the key, inserting it when no row was changed
	public final void upsert(MetricType name, ContentValues2 values)
			throws SQLException {
		int modified = this.database
				.update("nvpair_sql", values,
						"prefs_key =?", new String[] { name.name() });

		if (modified == 0) {
			values.putString("prefs_key", name.name());
			this.database.insert("nvpair_sql", values);
		}
	}

	@Override
	public void setLongValue(MetricType key, long value) throws SQLException {
		// Every write clears string_value to an empty string, and upsert adds prefs_key only when
		// it has to insert.
		ContentValues2 vals = new ContentValues2();
		vals.putLong("long_value", Long.valueOf(value));
		vals.putString("string_value", "");

		upsert(key, vals);
	}
}
