package app.core;

import java.io.File;
import java.io.IOException;

/**
 * Merges a set of files into a single file.
 * 
 */
public interface StatusRefresher {
	/**
	 * Merges the given files into one file
	 * 
	 * @param outputDir
	 *            the directory where the file should live
	 * @param filesToMerge
	 *            the base file names to merge
	 * @return the file
	 */
	public File mergeToFile(String outputDir, String[] filesToMerge) throws IOException;

}
