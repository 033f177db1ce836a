package com.velledex.common.config;

import app.core.StatusRefresher;

/**
 * Generates {@link MoboConfigParser}s and yml mergers.
 */
public interface MoboConfigParserFactory {

	/**
	 * Generate a MoboConfigParser.
	 * 
	 * @return the MoboConfigParser
	 */
	public MoboConfigParser create();

	/**
	 * Get a yml merger.
	 * 
	 * @return the ymlMerger
	 */
	StatusRefresher getYmlMerger();
}
