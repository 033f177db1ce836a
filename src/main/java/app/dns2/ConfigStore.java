package app.dns2;

import com.velledex.apache.commons.FileOps;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.DynamicIpCaptureRulesConfig;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import app.core.FileMetadata;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.otp.ObjectSerializer;

/**
 * Centralized storage for config files.
 */

public enum ConfigStore {
    /**
     * The name is the file under MoboPaths.BIN_DIR; the class drives fromClass lookup.
     */
    CAPTURE_RULES("captureRules", CaptureRulesConfig.class),
    DNS_CAPTURE("dnsCapture", DnsCaptureConfig.class),
    OUTSIDE_PROTOCOL("outsideProtocol", OutsideProtocolConfig.class),
    OPENVPN_SERVERS("openVpnServers", OpenVpnServersConfig.class),
    /**
     * No file name, so this config lives only in memory: it is never restored, and applyConfig
     * never writes it to a file.
     */
    DYNAMIC_IP_CAPTURE_RULES(DynamicIpCaptureRulesConfig.class);

    public static PreferenceApi prefs;
    public static ConfigUpdateNotifierAPI notifier;

    public static final Logger log = MoboLogger.INSTANCE.getLogger(ConfigStore.class.getName());
    /**
     * One shared exception instance, so its stack trace points at class initialisation, not at the
     * caller.
     */
    public static final NotFoundException noConfigError = new NotFoundException("No config.");
    /**
     * Mutable per-constant state, shared across the whole process.
     */
    public MoboConfigBase config;
    public final String fileName;
    public final Class configClass;

    ConfigStore(String fileName, Class configClass) {
        this.fileName = fileName;
        this.configClass = configClass;
    }

    ConfigStore(Class configClass) {
        this(null, configClass);
    }

    public static ConfigStore[] allConfigs() {
        return new ConfigStore[]{CAPTURE_RULES,
                DNS_CAPTURE,
                OUTSIDE_PROTOCOL,
                OPENVPN_SERVERS, DYNAMIC_IP_CAPTURE_RULES};
    }

    public static ConfigStore fromClass(Class configClass) {
        String className = configClass.getSimpleName();

        // Any class whose simple name ends in OutsideProtocolConfig, including subclasses, maps to
        // OUTSIDE_PROTOCOL.
        if (className.endsWith(OutsideProtocolConfig.class.getSimpleName())) {
            return OUTSIDE_PROTOCOL;
        }

        for (ConfigStore store : values()) {
            if (store.configClass.getSimpleName().equals(className)) {
                return store;
            }
        }

        throw new IllegalStateException("Unhandled class=" + className);
    }

    public static void applyCredentials(Object obj) {
        if (obj instanceof OpenVpnOutsideProtocolConfig) {
            OpenVpnOutsideProtocolConfig vpnConfig = (OpenVpnOutsideProtocolConfig)obj;

            // A restored config must have no credentials of its own, since they were stripped
            // before saving.
            Preconditions2.checkArgument(vpnConfig.getUser() == null && vpnConfig.getPass() == null);

            vpnConfig.setUser(prefs.getValue(PrefKey.OUTSIDEPROTOCOL_USERNAME));
            vpnConfig.setPass(prefs.getValue(PrefKey.OUTSIDEPROTOCOL_PASSWORD));
        }
    }

    /**
     * Must run before any save or restore, because the static prefs and notifier are used by both.
     */
    public static void init(PreferenceApi prefs, ConfigUpdateNotifierAPI notifier) {
        ConfigStore.prefs = prefs;
        ConfigStore.notifier = notifier;
        for (ConfigStore store : values()) {
            store.restoreIfNeeded();
        }
    }

    public static String getFilePath(String fileName) {
        // Plain concatenation, so BIN_DIR must end with a separator.
        return MoboPaths.BIN_DIR + fileName;
    }

    public static Object readFromFile(Class configClass, String fileName) throws NotFoundException, ClassNotFoundException {
        if (FileMetadata.fileExists(fileName)) {
            byte[] configBytes = FileMetadata.readBytes(fileName);
            try {
                return ObjectSerializer.deserialize(configBytes);
            } catch (InvalidInputException e) {
                log.error("Unable to restore {} from {}, ignoring it", configClass.getSimpleName(),
                        fileName);
                throw new NotFoundException(e);
            }
        } else {
            throw new NotFoundException("No file found for: " + fileName);
        }
    }

    /**
     * @return Clone with secrets stripped
     */
    public static MoboConfigBase cloneWithoutSecrets(MoboConfigBase config) throws CloneNotSupportedException {
        MoboConfigBase toStore = config;
        if (config instanceof OpenVpnOutsideProtocolConfig) {
            OpenVpnOutsideProtocolConfig vpnConfig = (OpenVpnOutsideProtocolConfig)config;
            OpenVpnOutsideProtocolConfig clone = (OpenVpnOutsideProtocolConfig)vpnConfig.clone();
            // Credentials go to secret prefs and are nulled only on the clone, so the caller's
            // config keeps them.
            prefs.setSecretPref(PrefKey.OUTSIDEPROTOCOL_USERNAME, vpnConfig.getUser());
            clone.setUser(null);
            prefs.setSecretPref(PrefKey.OUTSIDEPROTOCOL_PASSWORD, vpnConfig.getPass());
            clone.setPass(null);
            toStore = clone;
        }
        return toStore;
    }

    /**
     * Return true if written successfully
     */
    public static boolean writeFile(String fileName, String filePath, byte[] fileBytes) {
        log.warn("Storing file={}, bytes.length={}", fileName, fileBytes.length);

        File file = new File(filePath);

        try {
            if (!file.exists()) {
                // A createNewFile() result of false is ignored; the write below still reports any
                // real failure.
                file.createNewFile();
            }
            FileOps.writeBytes(file, fileBytes);
            log.warn("Successfully created {} file, bytes len={}", fileName, fileBytes.length);
        } catch (IOException ex) {
            log.error("Error writing file: " + fileName, ex);
            Preconditions2.checkState(false, ex.getMessage());
            return false;
        }
        return true;
    }

    public static void saveConfig(String fileName, MoboConfigBase config) {
        boolean successful = false;
        MoboConfigBase configToStore;

        try {
            configToStore = cloneWithoutSecrets(config);
        } catch (CloneNotSupportedException e) {
            Preconditions2.checkState(false, "Unable to clone config without secured settings, can't save config");
            return;
        }

        // A null file name skips disk but still notifies listeners.
        if (fileName != null) {
            String filePath = getFilePath(fileName);
            // A null config means a deletion, so the stored file is removed.
            if (configToStore != null) {
                final byte[] fileBytes = ObjectSerializer.serialize(configToStore);
                successful = writeFile(fileName, filePath, fileBytes);
            } else {
                // Config deleted
                try {
                    // lets the IOException catch below compile
                    if (false) {
                        throw (IOException) null;
                    }
                    FileOps.deleteFile(new File(filePath));
                    successful = true;
                } catch (IOException ex) {
                    Preconditions2.checkState(false, ex.getMessage());
                }
            }
        } else {
            successful = true;
        }

        if (successful) {
            // Listeners get the original config, secrets included, not the stripped copy.
            notifier.notifyListeners(fileName, config);
        } else {
            log.error("Unable to save config: file={} {}", fileName, configToStore);
        }
    }

    public MoboConfigBase getConfig() throws NotFoundException {
        if (config == null) {
            throw noConfigError;
        }
        return config;
    }

    public final void restoreIfNeeded() {
        if (fileName == null) {
            return;
        }

        // Restores only once; a config already in memory is never overwritten from disk.
        if (config != null) {
            log.info("{} config already initialized", fileName);
            return;
        }

        try {
            // lets the IOException catch below compile
            if (false) {
                throw (IOException) null;
            }
            restoreConfig();
        } catch (NotFoundException ex) {
            log.debug("No saved {} config: {}", fileName, ex);
        } catch (IOException | ClassNotFoundException ex) {
            log.error("Unexpected error restoring config: " + fileName, ex);
        }
    }

    public final void restoreConfig() throws NotFoundException, ClassNotFoundException {
        final Object obj = readFromFile(configClass, fileName);

        applyCredentials(obj);
        // save=false, so restoring never writes the file back or notifies listeners.
        applyConfig((MoboConfigBase)obj, false);
        log.warn("Successfully read {} config from file, config={}", fileName, obj);
    }

    public void setConfig(MoboConfigBase config) {
        applyConfig(config, true);
    }

    public final void applyConfig(MoboConfigBase config, boolean save) {
        if (config == null) {
            Preconditions2.checkState(false, "config is NULL");
            return;
        }

        // Repeat applies of an equal config are skipped only when not saving; setConfig always
        // saves and notifies.
        if (this.config != null && this.config.equals(config) && !save) {
            // no change
            return;
        }

        this.config = config;

        if (save) {
            saveConfig(fileName, config);
        }
    }
}
