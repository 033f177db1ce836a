/*
 * Serves as the single get/set entry point for the SDK's typed configuration objects. getConfig
 * routes by class name and setConfig by runtime type, each to a per-type method. Each per-type
 * method reads or writes one of three stores: the PreferenceApi key-value store, the global object
 * from MoboConfigInstance, or the VpnManager held in authManager. Most setters call validate() on
 * the input before touching any store and report back with a MoboSdkResponse code.
 * setRegistrationConfig also starts an asynchronous activation; its outcome, like that of
 * setRegistrationManualConfig, is written as JSON into the ON_AUTH_CHANGE preference.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.MoboSdkResponse;
import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import app.deeplink.DeeplinkHandler;

import org.slf4j.Logger;

import app.accounts.VpnManager;

import app.json.JsonParser;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.cache3.ReportStateListener;

import app.otp.ActivationController;

import setupwizard.ActivationLink;

public class ConfigHelper implements ConfigHelperApi {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ConfigHelper.class.getSimpleName());
    /**
     * Holds the capture-rules, DNS-capture, outside-protocol and OpenVPN-server configs and
     * supplies the registered flag read by getRegistrationConfig; it is also handed to each
     * ActivationController created here.
     */
    private final VpnManager authManager;
    /**
     * Not null-checked at construction; setRegistrationConfig checks it before storing activation
     * input, and returns EUNEXPECTED when it is null.
     */
    private final DeeplinkHandler deeplinkHandler;
    private final FeatureManager featureManager;
    protected final JsonParser jsonParser;
    protected final PreferenceApi prefs;
    /**
     * Used only as an argument to the ActivationController that setRegistrationConfig creates.
     */
    private final ReportStateListener protectionStatusChangeListener;

    public ConfigHelper(PreferenceApi prefs, FeatureManager featureManager, VpnManager authManager, DeeplinkHandler deeplinkHandler, JsonParser jsonParser, ReportStateListener protectionStatusChangeListener) {
        this.prefs = prefs;
        this.featureManager = featureManager;
        this.authManager = authManager;
        this.deeplinkHandler = deeplinkHandler;
        this.jsonParser = jsonParser;
        this.protectionStatusChangeListener = protectionStatusChangeListener;
    }

    /**
     * Publishes a registration outcome by serializing a RegistrationConfig built from the success
     * flag (second argument null) to JSON and storing it under ON_AUTH_CHANGE. It is called from
     * the activation callback and from setRegistrationManualConfig, and it stores the value for
     * both outcomes.
     */
    private void broadcastRegistrationResult(boolean success) {
        this.prefs.putString(PrefKey.ON_AUTH_CHANGE, this.jsonParser.toJson(new RegistrationConfig(success, null)));
    }

    /**
     * Compares the name against each supported config's simple class name, in a fixed order, and
     * calls the matching getter. Names with no branch, RegistrationManualConfig among them, throw
     * UnsupportedOperationException. By contrast, ConfigHelperApi.getConfigClassFromName throws
     * IllegalStateException for unknown names.
     */
    public MoboConfigBase getConfig(String className) throws NotFoundException {
        if (SSIDSettingsConfig.class.getSimpleName().equals(className)) {
            return getSSIDSettingsConfig();
        } else if (OptimizeConfig.class.getSimpleName().equals(className)) {
            return getOptimizeConfig();
        } else {
            if (FeatureConfig.class.getSimpleName().equals(className)) {
                return getFeatureConfig();
            } else if (SimRestrictionConfig.class.getSimpleName().equals(className)) {
                return getSimRestrictionConfig();
            } else if (RegistrationConfig.class.getSimpleName().equals(className)) {
                return getRegistrationConfig();
            } else if (CaptureRulesConfig.class.getSimpleName().equals(className)) {
                return getCaptureRulesConfig();
            } else if (DnsCaptureConfig.class.getSimpleName().equals(className)) {
                return getDnsCaptureConfig();
            } else if (className.endsWith(OutsideProtocolConfig.class.getSimpleName())) {
                OutsideProtocolConfig.OutsideProtocol protocol = OutsideProtocolConfig.OutsideProtocol.lookupByClass(className);
                return getOutsideProtocolConfig(protocol);
            } else if (OpenVpnServersConfig.class.getSimpleName().equals(className)) {
                return getOpenVpnServersConfig();
            } else if (NotificationsConfig.class.getSimpleName().equals(className)) {
                return getNotificationsConfig();
            } else {
                throw new UnsupportedOperationException("API does not support this config, please see the SDK guide for supported config classes");
            }
        }
    }

    /**
     * Builds a fresh snapshot from the static FeatureManager checks against prefs; editing it
     * changes nothing until it is passed to setFeatureConfig.
     */
    public FeatureConfig getFeatureConfig() {
        return new FeatureConfig(FeatureManager.isSecureFeatureOn(this.prefs), FeatureManager.isOptimizeFeatureOn(this.prefs), FeatureManager.isBondFeatureOn(this.prefs), FeatureManager.isBlockFeatureOn(this.prefs), FeatureManager.isZtnaFeatureOn(this.prefs));
    }

    /**
     * Starts from the global notifications object, then calls updateFromPrefs so that the stored
     * preference values are what the caller sees.
     */
    public NotificationsConfig getNotificationsConfig() {
        NotificationsConfig notificationsConfig = MoboConfigInstance.get().getGlobal().getNotifications(this.prefs);
        notificationsConfig.updateFromPrefs(this.prefs);
        return notificationsConfig;
    }

    /**
     * Reads the same five preference keys that setOptimizeConfig writes, so a get after a
     * successful set returns those values.
     */
    public OptimizeConfig getOptimizeConfig() {
        return new OptimizeConfig(this.prefs.getString(PrefKey.OPTIMIZATION_LEVEL), this.prefs.getBoolean(PrefKey.OPTIMIZATION_ROAMING_ONLY), this.prefs.getBoolean(PrefKey.WIFI_CACHING), this.prefs.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION), this.prefs.getBoolean(PrefKey.THROTTLING_WIFI_VIDEO));
    }

    /**
     * Starts from an empty SSIDSettingsConfig and lets it fill itself from prefs;
     * setSSIDSettingsConfig writes back through the matching setToPrefs.
     */
    public SSIDSettingsConfig getSSIDSettingsConfig() {
        SSIDSettingsConfig ssidSettingsConfig = new SSIDSettingsConfig();
        ssidSettingsConfig.updateFromPrefs(this.prefs);
        return ssidSettingsConfig;
    }

    public SimRestrictionConfig getSimRestrictionConfig() {
        return MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
    }

    /**
     * validate() runs before authManager is touched, so a rejected config leaves the stored rules
     * as they were. Its exceptions are not caught here, and they also propagate through setConfig.
     */
    public MoboSdkResponse setCaptureRulesConfig(CaptureRulesConfig captureRulesConfig) {
        captureRulesConfig.validate();
        this.authManager.setCaptureRulesConfig(captureRulesConfig);
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Dispatches on runtime type in a fixed instanceof order; a null or unrecognized argument
     * returns EINVAL. Only IOException is turned into a response code, which covers the
     * UnknownHostException declared by setDnsCaptureConfig. Unchecked exceptions from the
     * validate() calls propagate to the caller.
     */
    public MoboSdkResponse setConfig(MoboConfigBase moboConfigBase) {
        try {
            if (moboConfigBase instanceof SSIDSettingsConfig) {
                return setSSIDSettingsConfig((SSIDSettingsConfig) moboConfigBase);
            } else if (moboConfigBase instanceof OptimizeConfig) {
                return setOptimizeConfig((OptimizeConfig) moboConfigBase);
            } else if (moboConfigBase instanceof FeatureConfig) {
                return setFeatureConfig((FeatureConfig) moboConfigBase);
            } else if (moboConfigBase instanceof SimRestrictionConfig) {
                return setSimRestrictionConfig((SimRestrictionConfig) moboConfigBase);
            } else if (moboConfigBase instanceof RegistrationConfig) {
                return setRegistrationConfig((RegistrationConfig) moboConfigBase);
            } else if (moboConfigBase instanceof CaptureRulesConfig) {
                return setCaptureRulesConfig((CaptureRulesConfig) moboConfigBase);
            } else if (moboConfigBase instanceof DnsCaptureConfig) {
                return setDnsCaptureConfig((DnsCaptureConfig) moboConfigBase);
            } else if (moboConfigBase instanceof OutsideProtocolConfig) {
                return setOutsideProtocolConfig((OutsideProtocolConfig) moboConfigBase);
            } else if (moboConfigBase instanceof OpenVpnServersConfig) {
                return setOpenVpnServersConfig((OpenVpnServersConfig) moboConfigBase);
            } else if (moboConfigBase instanceof RegistrationManualConfig) {
                return setRegistrationManualConfig((RegistrationManualConfig) moboConfigBase);
            } else if (moboConfigBase instanceof NotificationsConfig) {
                return setNotificationsConfig((NotificationsConfig) moboConfigBase);
            } else {
                return MoboSdkResponse.EINVAL;
            }
        } catch (IOException e) {
            return MoboSdkResponse.fromException(e);
        }
    }

    /**
     * Missing DNS settings surface as NotFoundException from authManager, not as a null result.
     */
    public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException {
        return this.authManager.getDnsCaptureConfig();
    }

    /**
     * The UnknownHostException can come from validate() or the authManager call; setConfig
     * converts it through MoboSdkResponse.fromException.
     */
    public MoboSdkResponse setDnsCaptureConfig(DnsCaptureConfig dnsCaptureConfig) throws UnknownHostException {
        dnsCaptureConfig.validate();
        this.authManager.setDnsCaptureConfig(dnsCaptureConfig);
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Pushes each of the five flags into FeatureManager and returns SUCCESS, since there is no
     * validate() step or result to check for this type.
     */
    public MoboSdkResponse setFeatureConfig(FeatureConfig featureConfig) {
        this.featureManager.setOptimizeEnabled(featureConfig.isOptimizeEnabled());
        this.featureManager.setSecureEnabled(featureConfig.isSecureEnabled());
        this.featureManager.setBondEnabled(featureConfig.isBondEnabled());
        this.featureManager.setBlockEnabled(featureConfig.isBlockEnabled());
        this.featureManager.setZtnaEnabled(featureConfig.isZtnaEnabled());
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Writes to prefs and then to the global config object, so both stores hold the new values
     * that getNotificationsConfig combines.
     */
    public MoboSdkResponse setNotificationsConfig(NotificationsConfig notificationsConfig) {
        notificationsConfig.validate();
        notificationsConfig.setToPrefs(this.prefs);
        MoboConfigInstance.get().getGlobal().setNotifications(notificationsConfig);
        return MoboSdkResponse.SUCCESS;
    }

    public MoboSdkResponse setOpenVpnServersConfig(OpenVpnServersConfig openVpnServersConfig) {
        openVpnServersConfig.validate();
        this.authManager.setOpenVpnServersConfig(openVpnServersConfig);
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Validation runs first, so an invalid config writes nothing. All five values go into one map
     * so that a single putBatch call writes them, and a false result becomes EUNEXPECTED.
     */
    public MoboSdkResponse setOptimizeConfig(OptimizeConfig optimizeConfig) {
        optimizeConfig.validate();
        Map<PrefKey, PrefValue> prefKeyPrefValueMap = new HashMap<>();
        prefKeyPrefValueMap.put(PrefKey.OPTIMIZATION_LEVEL, new PrefValue(optimizeConfig.getLevel()));
        prefKeyPrefValueMap.put(PrefKey.OPTIMIZATION_ROAMING_ONLY, new PrefValue(optimizeConfig.isRoamingOnly()));
        prefKeyPrefValueMap.put(PrefKey.WIFI_CACHING, new PrefValue(optimizeConfig.isAllowWifiCaching()));
        prefKeyPrefValueMap.put(PrefKey.ALLOW_WIFI_COMPRESSION, new PrefValue(optimizeConfig.isAllowWifiCompression()));
        prefKeyPrefValueMap.put(PrefKey.THROTTLING_WIFI_VIDEO, new PrefValue(optimizeConfig.isAllowWifiThrottling()));
        return this.prefs.putBatch(prefKeyPrefValueMap) ? MoboSdkResponse.SUCCESS : MoboSdkResponse.EUNEXPECTED;
    }

    public MoboSdkResponse setOutsideProtocolConfig(OutsideProtocolConfig outsideProtocolConfig) {
        outsideProtocolConfig.validate();
        this.authManager.setOutsideProtocolConfig(outsideProtocolConfig);
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * There is no validate() call here; the config's own setToPrefs decides success, and false
     * maps to EUNEXPECTED.
     */
    public MoboSdkResponse setSSIDSettingsConfig(SSIDSettingsConfig sSIDSettingsConfig) {
        return sSIDSettingsConfig.setToPrefs(this.prefs) ? MoboSdkResponse.SUCCESS : MoboSdkResponse.EUNEXPECTED;
    }

    public MoboSdkResponse setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig) {
        simRestrictionConfig.validate();
        MoboConfigInstance.get().getGlobal().setSimRestrictionConfig(simRestrictionConfig);
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Combines the global RegistrationConfig with four values from prefs and the current
     * authManager.isEnabled() flag. The stored activation type is an enum constant name, because
     * setRegistrationConfig writes name(), so valueOf turns it back into the constant. When no
     * type is stored, the object keeps the type it already had.
     */
    public RegistrationConfig getRegistrationConfig() {
        RegistrationConfig registrationConfig = MoboConfigInstance.get().getGlobal().getRegistrationConfig();
        String activationInput = this.prefs.getString(PrefKey.SDK_ACTIVATION_INPUT);
        String activationType = this.prefs.getString(PrefKey.SDK_ACTIVATION_TYPE);
        String deviceId = this.prefs.getString(PrefKey.SPS_DEVICEID);
        String networkId = this.prefs.getString(PrefKey.PROTECTED_NETWORK_ID);
        boolean isRegistered = this.authManager.isEnabled();
        registrationConfig.setActivationInput(activationInput);
        if (activationType != null) {
            registrationConfig.setActivationType(RegistrationConfig.ActivationType.valueOf(activationType));
        }
        registrationConfig.setDeviceId(deviceId);
        registrationConfig.setProtectedNetworkId(networkId);
        registrationConfig.setRegistered(isRegistered);
        return registrationConfig;
    }

    public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException {
        return this.authManager.getCaptureRulesConfig();
    }

    public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException {
        return this.authManager.getOpenVpnServersConfig();
    }

    public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol outsideProtocol) throws NotFoundException {
        return this.authManager.getOutsideProtocolConfig(outsideProtocol);
    }

    /**
     * Accepts activation input and type only as a pair: input "abc" with a null type, or an empty
     * input with a type, returns EINVAL. The URL syntax check and the deeplink-handler check both
     * run before anything is stored, so a rejected request writes nothing. The protected network
     * id is stored whenever it is non-null, even without input. SUCCESS is returned once
     * activation has started, not when it finishes.
     */
    public MoboSdkResponse setRegistrationConfig(RegistrationConfig registrationConfig) {
        registrationConfig.validate();
        // StringUtils.isEmpty treats both null and "" as no input.
        boolean hasInput = !StringUtils.isEmpty(registrationConfig.getActivationInput());
        boolean hasType = registrationConfig.getActivationType() != null;
        if (hasInput && !hasType || !hasInput && hasType) {
            LOGGER.error("Registration needs both activation input and type");
            return MoboSdkResponse.EINVAL;
        }
        if (hasInput && registrationConfig.getActivationType() == RegistrationConfig.ActivationType.URL) {
            try {
                // The URL is built only to test its syntax and is then discarded;
                // MalformedURLException is the rejection signal.
                new URL(registrationConfig.getActivationInput());
            } catch (MalformedURLException e) {
                LOGGER.error("Registration input URL is not valid");
                return MoboSdkResponse.EINVAL;
            }
        }
        if (hasInput && this.deeplinkHandler == null) {
            LOGGER.error("Registration not configured. Null Deeplink Handler");
            return MoboSdkResponse.EUNEXPECTED;
        }
        if (hasInput) {
            this.prefs.putString(PrefKey.SDK_ACTIVATION_INPUT, registrationConfig.getActivationInput());
            this.prefs.putString(PrefKey.SDK_ACTIVATION_TYPE, registrationConfig.getActivationType().name());
        }
        if (registrationConfig.getProtectedNetworkId() != null) {
            this.prefs.putString(PrefKey.PROTECTED_NETWORK_ID, registrationConfig.getProtectedNetworkId());
        }
        if (hasInput) {
            // Activation runs asynchronously; its outcome is broadcast once the callback fires
            Map map = new HashMap<>();
            map.put("activationLink", new ActivationLink(registrationConfig.getActivationInput()));
            new ActivationController(this.prefs, this.authManager, this.deeplinkHandler, null, this.protectionStatusChangeListener)
                    .startActivation(map, true, false, new SimpleCallbackAPI<Boolean>() {
                @Override
                public void callback(Boolean success) {
                    LOGGER.warn("Registration success={}", success);
                    broadcastRegistrationResult(success);
                }
            });
        }
        return MoboSdkResponse.SUCCESS;
    }

    /**
     * Unlike the other setters, catches the IllegalArgumentException from validate() and returns
     * EINVAL instead of letting it propagate. The six server and credential values are written
     * together with one putBatch. The outcome is broadcast through broadcastRegistrationResult
     * whether or not the write succeeded.
     */
    public MoboSdkResponse setRegistrationManualConfig(RegistrationManualConfig registrationManualConfig) {
        try {
            registrationManualConfig.validate();
        } catch (IllegalArgumentException e) {
            LOGGER.error("Registration config is invalid {}", e.getMessage());
            return MoboSdkResponse.EINVAL;
        }
        Map<PrefKey, PrefValue> prefKeyPrefValueMap = new HashMap<>();
        prefKeyPrefValueMap.put(PrefKey.CAS_APIDOMAIN, new PrefValue(registrationManualConfig.getApiServer()));
        prefKeyPrefValueMap.put(PrefKey.SPS_CUSTOMERID, new PrefValue(registrationManualConfig.getCustomerId()));
        prefKeyPrefValueMap.put(PrefKey.SPS_DEVICEID, new PrefValue(registrationManualConfig.getDeviceId()));
        prefKeyPrefValueMap.put(PrefKey.SPS_AUTHNKEYID, new PrefValue(registrationManualConfig.getKeyId()));
        prefKeyPrefValueMap.put(PrefKey.SPS_AUTHNKEY, new PrefValue(registrationManualConfig.getKey()));
        prefKeyPrefValueMap.put(PrefKey.SPS_AUTHNKEYTYPE, new PrefValue(registrationManualConfig.getKeyType()));
        boolean success = this.prefs.putBatch(prefKeyPrefValueMap);
        if (!success) {
            LOGGER.error("Error setting RegistrationManualConfig {}", registrationManualConfig);
        }
        broadcastRegistrationResult(success);
        return success ? MoboSdkResponse.SUCCESS : MoboSdkResponse.EUNEXPECTED;
    }
}
