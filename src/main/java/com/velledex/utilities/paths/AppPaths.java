/*
 * Builds paths by joining strings with the platform file separator, with no checks or normalizing;
 * every method goes through simple concatenation.
 */
package com.velledex.utilities.paths;

import com.velledex.utilities.Platform;

import java.io.File;

public abstract class AppPaths
{
	public static String databasesPath(String internalPath, String cacheFolder)
	{
		return joinPath(internalPath,cacheFolder) + File.separator + "databases";
	}

	public static String joinPath(String base, String item)
	{
		return base + File.separator + item;
	}

	public static String runtimePath(String path)
	{
		return path + File.separator + "runtime";
	}

	public static String prefsPath(String path)
	{
		String item;
        // Apple platforms get Library; every other platform gets shared_prefs.
        if (Platform.isApple())
        {
			item = "Library";
        }
		else
        {
			item = "shared_prefs";
        }
		return joinPath(path, item);
	}
}
