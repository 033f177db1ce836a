/*
 * Abstracts where one long timestamp is kept; MonthlyStatsDataSource.isAggregated reads and writes
 * it.
 */
package com.velledex.common.database.datasources.impl;

public abstract interface LastUpdateStore {

	  public abstract void setLastUpdate(long paramLong);

	  public abstract long getLastUpdate();
	}
