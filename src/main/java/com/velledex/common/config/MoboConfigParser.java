package com.velledex.common.config;

import java.io.FileNotFoundException;

/**
 * Parses a (merged) YAML configuration file into a {@link MoboConfig}.
 */
public interface MoboConfigParser {

	/**
	 * Loads the configuration from the file.
	 * 
	 * @param pathWithPrependedFile
	 *            path of the YAML file
	 * @return the parsed configuration, not yet validated
	 * @throws FileNotFoundException
	 *             when the file does not exist
	 */
	MoboConfig loadMoboConfig(String pathWithPrependedFile) throws FileNotFoundException;
}
