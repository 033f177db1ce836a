package com.velledex.common.config;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.io.FileUtils;
import com.velledex.utilities.Constants;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.core.Preconditions2;

public class MoboConfigInstance {

	private static final Logger LOGGER = Logger.getLogger("MoboConfig");

	private static final boolean CREATE_ASYNC = false;
	// Lock for configs object
	protected static volatile MoboConfig config;
	private static final Object OBJ_LOCK = new Object();

	// Thread callbacks list
	private static Set<SimpleCallbackAPI<MoboConfig>> callbacks = new HashSet<>();

	/** The factory that that creates config parsers to load a yml */
	private static MoboConfigParserFactory configParserFactory;

	/** The file from which the MoboConfig is loaded */
	private static String filePath = null;

	private static volatile IllegalStateException createException = null;

	/**
	 * This function is used to write new partner YAML data to disk and reload the config from it
	 * 
	 * @param bytes
	 *            the contents of a yml
	 * @return true if the yaml was applied success, otherwise an IOException is thrown with the error
	 * @throws IOException
	 *             problem with the yaml file
	 */
	public static boolean applyYaml(byte[] bytes) throws IOException {
		File backup = null;

		LOGGER.info("Applying new partner YML data, bytes=" + bytes.length);
		try {
			backup = backupYamlFile();
		} catch (IOException e) {
			String msg = "Unable to backup partner YML file: " + e.getMessage();
			LOGGER.log(Level.WARNING, msg, e);
			throw new IOException(msg, e);
		}

		File configFile = new File(MoboPaths.BIN_DIR + getName());
		try {
			FileUtils.writeByteArrayToFile(configFile, bytes);
		} catch (IOException e) {
			try {
				configFile = new File(MoboPaths.USER_DIR + getName());
				LOGGER.warning("Unable to overwrite partner yaml file, retrying to" + configFile + " cause="
						+ e.getMessage());
				FileUtils.writeByteArrayToFile(configFile, bytes);
			} catch (FileNotFoundException fe) {
				String msg = "Error overwriting partner YML file: path=" + configFile.getAbsolutePath() + ", err="
						+ fe.getMessage();
				LOGGER.log(Level.SEVERE, msg);
				FileUtils.deleteQuietly(backup);
				throw new IOException(msg, fe);
			} catch (IOException ioe) {
				// restore the partner YML from backup if possible.
				String msg = "Error overwriting partner yml file, restoring it: path=" + configFile.getAbsolutePath()
						+ ", err=" + ioe.getMessage();
				LOGGER.log(Level.SEVERE, msg, ioe);
				restoreYamlFile(backup);
				FileUtils.deleteQuietly(backup);
				throw new IOException(msg, ioe);
			}
		}

		// Now load the config
		try {
			reload();
			LOGGER.info("Successfully loaded new partner YML configuration");
			FileUtils.deleteQuietly(backup);
			return true;
		} catch (RuntimeException e) {
			// reload() will throw a RuntimeException if the yml is no good
			String msg = "Error loading new partner YML: " + e.getMessage();
			LOGGER.log(Level.WARNING, msg, e);
			restoreYamlFile(backup);
			FileUtils.deleteQuietly(backup);
			reload();
			throw new IOException(msg, e);
		}
	}

	/**
	 * Backup the partner yaml file.
	 * 
	 * @return the backup file.
	 * @throws IOException
	 *             when file cannot be backed up.
	 */
	public static File backupYamlFile() throws IOException {
		File backupFile = File.createTempFile("mobo_config", ".yml", new File(MoboPaths.USER_DIR.toString()));
		File configFile = new File(MoboPaths.BIN_DIR + getName());
		FileUtils.copyFile(configFile, backupFile);
		return backupFile;
	}

	/**
	 * Merges multiple ymlFiles to a single ymlFile. It overwrites the older merged file.
	 * 
	 * @param ymlFileNamesInMergeOrder
	 *            the YMLs in merge order to use
	 * @param packetTunnel
	 *            whether the merged file name for the packet tunnel is used
	 */
	public static MoboConfig create(String[] ymlFileNamesInMergeOrder, boolean packetTunnel)
			throws IllegalStateException {

		if (ymlFileNamesInMergeOrder == null || ymlFileNamesInMergeOrder.length == 0) {
			throw new IllegalStateException("No YMLs to merge");
		}

		String mergedYmlName = Constants.getMergedYmlFileName(packetTunnel);
		doMerge(mergedYmlName, ymlFileNamesInMergeOrder);

		// Now load the merged YML
		File mergedFile = getMergedYmlFile(mergedYmlName);
		filePath = mergedFile.getAbsolutePath();
		LOGGER.warning("Merged config file path={}" + filePath);
		try {
			MoboConfig mergedConfig = getConfigParserFactory().create().loadMoboConfig(
					mergedFile.getAbsolutePath());

			LOGGER.warning("Loaded configuration: " + mergedFile.getAbsolutePath());
			mergedConfig.validate();
			return mergedConfig;

		} catch (Exception e) {
			Preconditions2.checkState(Boolean.FALSE, e.getMessage());
			throw new IllegalStateException("Merged configuration file error: File=" + mergedFile.getAbsolutePath()
					+ ", error=" + e.getMessage(), e);
		}
	}

	private static void createMoboConfig() {
		synchronized (OBJ_LOCK) {
			if (config == null) {
				String[] ymls = Constants.getYmlsFileNamesInMergeOrder(Platform.isPacketTunnel());
				MoboConfigInstance.createMoboConfig(ymls);
			}
		}
	}

	private static void doMerge(String mergedYmlName, String[] ymlFileNamesInMergeOrder) {

		File mergedFile = getMergedYmlFile(mergedYmlName);
		boolean doMerge = false;
		boolean forMerge = false;
		File temp = null;

		doMerge = mergedFile.exists();

		File lastConfigFile = getConfigFile(ymlFileNamesInMergeOrder[ymlFileNamesInMergeOrder.length - 1]);
		forMerge = ymlFileNamesInMergeOrder.length > 1 && lastConfigFile.exists();

		// Check if merge is required. merge if new file other than mergedname is present.
		boolean newFileTime = false;
		for (String ymlFileName : ymlFileNamesInMergeOrder) {
			File configFilePath = getConfigFile(ymlFileName);
			if (configFilePath.exists()) {
				newFileTime |= mergedFile.lastModified() < configFilePath.lastModified();
			}
		}

		doMerge = doMerge && !newFileTime;
		if (doMerge) {
			LOGGER.warning("create() Already merged YML file found and no new base and/or partner YML found");
		} else {
			LOGGER.warning("create() Missing merged YML file=" + !mergedFile.exists() + ", or has a new YML="
					+ newFileTime);

			File configFile;
			if (!forMerge) {
				LOGGER.log(Level.INFO, "create() Using single YML, no merge needed, because no other YMLs found at: "
						+ lastConfigFile.getAbsolutePath());
				configFile = getConfigFile(ymlFileNamesInMergeOrder[0]);

			} else {
				LOGGER.log(Level.INFO, "create() Merging multiple YMLs");

				String[] ymlFiles = new String[0];
				File f;
				try {
					for (String ymlFileName : ymlFileNamesInMergeOrder) {

						f = getConfigFile(ymlFileName);
						if (f.exists()) {
							ymlFiles = ArrayUtils.add(ymlFiles, f.getAbsolutePath());
						} else {
							// Not a problem for optional files, but required files must be present
							if (isRequiredYml(ymlFileName)) {
								throw new IllegalStateException("create() Required YML file is missing="
										+ ymlFileName);
							}
						}
					}

					String tempYml = "mobo_config_merged_temp.yml";
					temp = getConfigParserFactory().getYmlMerger().mergeToFile(tempYml, ymlFiles);
					configFile = temp;
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "create() IOException. Could not merge YMLs with file names={}",
							ymlFileNamesInMergeOrder);
					throw new IllegalStateException("create() Could not merge YMLs, error=" + e.getMessage(), e);
				}
			}
			File mergedYmlFile = new File(MoboPaths.BIN_DIR + File.separator + mergedFile.getName());
			try {
				FileUtils.copyFile(configFile, mergedYmlFile);
			} catch (IOException e) {
				try {
					mergedYmlFile = new File(MoboPaths.USER_DIR + File.separator + mergedYmlFile.getName());
					LOGGER.warning("Unable to write merged yaml file, retrying to " + mergedYmlFile.getAbsolutePath()
							+ ", cause=" + e.getMessage());
					FileUtils.copyFile(configFile, mergedYmlFile);
				} catch (FileNotFoundException fe) {
					String msg = "Error writing merged YML file: path=" + mergedYmlFile.getAbsolutePath() + ", err="
							+ fe.getMessage();
					LOGGER.severe(msg);
					throw new IllegalStateException(msg, fe);
				} catch (IOException ioe) {
					String msg = "Error writing merged yml file, restoring it: path=" + mergedYmlFile.getAbsolutePath()
							+ ", err=" + ioe.getMessage();
					LOGGER.log(Level.SEVERE, msg, ioe);
					throw new IllegalStateException(msg, ioe);
				}
			}

			// remove the temporary merge result
			if (forMerge) {
				FileUtils.deleteQuietly(configFile);
			}
		}
	}

	/**
	 * Gets the MoboConfig instance. If it is not created yet, then it is created and returned. Other threads calling
	 * this while the object is being created wait until the creation has finished.
	 * 
	 * @param api
	 *            The callback function that wants to register for the reloading of the config objects. It can also be
	 *            <code>null</code>, if the caller doesn't want to register any callback.
	 * @return the singleton instance of MoboConfig
	 * @throws IllegalStateException
	 *             if unable to get the MoboConfig instance
	 */
	public static MoboConfig get(SimpleCallbackAPI<MoboConfig> api) throws IllegalStateException {
		synchronized (OBJ_LOCK) {
			createMoboConfig();

			// must check for null out to ensure that
			// no errors happened in another thread
			while (config == null && createException == null) {
				try {
					OBJ_LOCK.wait();
				} catch (InterruptedException e) {
					Preconditions2
							.checkState(Boolean.FALSE, "Error waiting for MoboConfigInstance to instantiate: "
									+ e.getMessage());
				}
			}

			if (createException != null) {
				IllegalStateException ret = new IllegalStateException(createException);
				createException = null;
				throw ret;
			}

			if (api != null) {
				callbacks.add((api));
			}

			return config;
		}
	}

	private static File getConfigFile(String ymlFileName) throws IllegalStateException {
		File testFile = new File(MoboPaths.USER_DIR + ymlFileName);
		if (testFile.exists()) {
			File buildInConfig = new File(MoboPaths.BIN_DIR + ymlFileName);
			if (testFile.lastModified() < buildInConfig.lastModified()) {
				// discard this config as it is older than the one
				// in the bin directory.
				LOGGER.info("getConfigFilePath(" + ymlFileName + ") Config file in user dir is out of date, ignoring it: " +
						testFile.getAbsolutePath());
				testFile = buildInConfig;
			} else {
				LOGGER.info("getConfigFilePath(" + ymlFileName + ") Config file in user dir is most recent, using it: " +
						testFile.getAbsolutePath());
			}
		} else {
			testFile = new File(MoboPaths.BIN_DIR + ymlFileName);
			if (!testFile.exists()) {
				testFile = new File(ymlFileName);
			}
		}
		LOGGER.info("getConfigFile(" + ymlFileName + ") Config file path=" + testFile.getAbsolutePath());
		return testFile;
	}

	private static MoboConfigParserFactory getConfigParserFactory() {
		MoboConfigParserFactory factory = configParserFactory;
		if (factory == null) {
			throw new IllegalStateException(
					"MoboConfigInstance must be provided a MoboConfigParserFactory via "
							+ "setConfigParserFactory() before calling get()");
		}
		return factory;
	}

	/**
	 * Get the File used to load the MoboConfig object.
	 * 
	 * @return the file
	 */
	public static String getFilePath() {
		return filePath;
	}

	/**
	 * Get a mergedYmlFile.
	 * 
	 * @param fileName
	 *            the name of the file to find
	 * @return the File object of the merged file
	 */
	public static File getMergedYmlFile(String fileName) {
		// Prefer the merged file in the bin directory, fall back to the user directory.
		File mergedFile = new File(MoboPaths.BIN_DIR + File.separator + fileName);
		if (!mergedFile.exists()) {
			mergedFile = new File(MoboPaths.USER_DIR + File.separator + fileName);
		}
		return mergedFile;
	}

	/**
	 * Get the name of the config file.
	 * 
	 * @return the name of the config file
	 */
	public static String getName() {
		return "mobo_config.yml";
	}

	private static boolean isRequiredYml(String fileName) {
		for (String requiredYml : Constants.getRequiredYmls()) {
			if (requiredYml.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generate a config by reading config yml file(s).
	 * 
	 * @return the config that was in place before the reload
	 * @throws RuntimeException
	 *             when the reload fails for any reason
	 */
	public static MoboConfig reload() throws RuntimeException {

		// get local copy of callbacks and existing MoboConfig
		MoboConfig configCopy;
		MoboConfig newConfig;
		List<SimpleCallbackAPI<MoboConfig>> inputCallbacks = new ArrayList<>();

		synchronized (OBJ_LOCK) {
			configCopy = config;

			// Now load the config
			config = null;
			try {
				get();
			} catch (RuntimeException e) {
				// Restore the configCopy when reloading fails.
				LOGGER.severe("Error reloading config, restoring: " + e.getMessage());
				config = configCopy;
				throw e; // Re-throw the exception.
			}

			// at this point, reload has succeeded
			inputCallbacks.addAll(callbacks);
			newConfig = config;
		}

		for (SimpleCallbackAPI<MoboConfig> callback : inputCallbacks) {
			// Callbacks can decide to reset or perform other bad
			// operations on config, so note this additional
			// potential error.
			callback.callback(newConfig);
		}

		return configCopy;
	}

	public static void reset() {
		synchronized (OBJ_LOCK) {
			filePath = null;
			config = null;
			callbacks.clear();
		}
	}

	/**
	 * This is used to restore the partner yaml file. When applying a yml, if any error occurs, this method is called to
	 * restore the yml file.
	 * 
	 * @param backup
	 *            the file to be restored.
	 */
	public static void restoreYamlFile(File backup) {
		File configFile = new File(MoboPaths.BIN_DIR + getName());
		// Attempt to restore the partner yaml from backup if applying a yml failed.
		try {
			// Not keeping the backup's date: the restored file must be newer than the merged file
			// made from the refused yml, so that the next load merges again.
			FileUtils.copyFile(backup, configFile, false);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to restore yaml file: from=" + backup.getAbsolutePath() + ", to="
					+ configFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Set the MoboConfigParserFactory to use for loading MoboConfigs. This method must be called before calling create.
	 * 
	 * @param configParserFactory
	 *            the factory to use
	 */
	public static void setConfigParserFactory(final MoboConfigParserFactory configParserFactory) {
		MoboConfigInstance.configParserFactory = configParserFactory;
	}

	/**
	 * Set the MoboConfig. This method may only be called in unit tests. This will allow configs to be loaded from any
	 * yml file.
	 * 
	 * @param configResult
	 *            the loaded config
	 */
	public static void setMoboConfig(MoboConfig configResult) {
		Preconditions2.checkArgument(Platform.isUnitTest());

		config = configResult;
	}

	/**
	 * Unregister callbacks from listening for changes in Mobo Config object. It may happen that the caller may not care
	 * for the notifications of change in the MoboConfig object.
	 * 
	 * @param api
	 *            The caller's reference.
	 */
	public static void unregister(SimpleCallbackAPI<MoboConfig> api) {
		synchronized (OBJ_LOCK) {
			callbacks.remove(api);
		}
	}

	/**
	 * Creates a MoboConfig instance by merging configs defined in mobo
	 * config file list in the order defined by the file and creates a
	 * MoboConfigInstance
	 * @param ymlFileNamesInMergeOrder String array of configs to merge
	 */
	public static void createMoboConfig(final String[] ymlFileNamesInMergeOrder) {
		System.out.println("**** merging " + Arrays.toString(ymlFileNamesInMergeOrder) + " ****");

		synchronized (OBJ_LOCK) {
			if (config == null) {
				Runnable task = new Runnable() {
					@Override
					public void run() {

						synchronized (OBJ_LOCK) {

							boolean packetTunnel = Platform.isPacketTunnel();

							if (Platform.isAppleUI()) {
								// Apple UI also creates the packet tunnel merged config
								MoboConfigInstance.create(Constants.getYmlsFileNamesInMergeOrder(true),
										true);
							}

							try {
								config = MoboConfigInstance.create(ymlFileNamesInMergeOrder, packetTunnel);
							} catch (IllegalStateException e) {
								createException = e;
								LOGGER.log(Level.WARNING, "Create MoboConfig async IllegalStateException", e);
							}
							OBJ_LOCK.notifyAll();
						}
					}
				};

				task.run();
			}
		}
	}

	public static MoboConfig get() throws IllegalStateException {
		return get(null);
	}
}
