/*
 * Implements LastUpdateStore on a PreferenceApi, reading and writing the time under the single key
 * PrefKey.STATS_MONTHLY_STATS_UPDATE.
 */
package com.velledex.common.database.datasources.impl;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class PrefsLastUpdateStore implements LastUpdateStore {

	public final PreferenceApi prefs;

	public PrefsLastUpdateStore(PreferenceApi prefs) {
		this.prefs = prefs;
	}

	@Override
	public void setLastUpdate(long time) {
		this.prefs.putLong(PrefKey.STATS_MONTHLY_STATS_UPDATE, time);
	}

	@Override
	public long getLastUpdate() {
		return this.prefs.getLong(PrefKey.STATS_MONTHLY_STATS_UPDATE);
	}
}
