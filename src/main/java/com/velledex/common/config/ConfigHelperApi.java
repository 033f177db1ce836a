/*
 * Declares the config get/set contract that ConfigHelper implements, plus static helpers. The
 * helpers turn a simple class name into its Class and test a class against three fixed lists:
 * gettable, settable and applied asynchronously. Every membership test goes through containsClass,
 * which uses List.contains and so matches exact Class objects only. The lists are interface
 * fields, so they are implicitly public, static and final, and every caller shares them.
 */
package com.velledex.common.config;

import com.velledex.common.MoboSdkResponse;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ConfigHelperApi {

    /**
     * RegistrationConfig is the only member; in ConfigHelper its setter returns before the
     * activation it starts has finished.
     */
    List<Class<? extends MoboConfigBase>> asyncSetConfigs = Collections.singletonList(RegistrationConfig.class);

    /**
     * Matches exact Class objects, so a parent's entry does not cover a subclass or the reverse.
     * For example, isPermittedSetConfig(OutsideProtocolConfig.class) is false because the set list
     * names OpenVpnOutsideProtocolConfig instead.
     */
    static boolean containsClass(Class<? extends MoboConfigBase> configClass, List<Class<? extends MoboConfigBase>> list) {
        return list.contains(configClass);
    }

    static List<Class<? extends MoboConfigBase>> getAsyncSetConfigs() {
        return asyncSetConfigs;
    }

    /**
     * Matches exact simple names except for the suffix test. OpenVpnOutsideProtocolConfig is
     * checked exactly before that test, so its name yields its own class, while another name such
     * as XOutsideProtocolConfig yields the base OutsideProtocolConfig. Unknown names throw
     * IllegalStateException, and a null name throws NullPointerException at endsWith.
     */
    static Class<? extends MoboConfigBase> getConfigClassFromName(String className) {
        if (SSIDSettingsConfig.class.getSimpleName().equals(className)) {
            return SSIDSettingsConfig.class;
        } else if (OptimizeConfig.class.getSimpleName().equals(className)) {
            return OptimizeConfig.class;
        } else if (FeatureConfig.class.getSimpleName().equals(className)) {
            return FeatureConfig.class;
        } else if (SimRestrictionConfig.class.getSimpleName().equals(className)) {
            return SimRestrictionConfig.class;
        } else if (RegistrationConfig.class.getSimpleName().equals(className)) {
            return RegistrationConfig.class;
        } else if (RegistrationManualConfig.class.getSimpleName().equals(className)) {
            return RegistrationManualConfig.class;
        } else if (CaptureRulesConfig.class.getSimpleName().equals(className)) {
            return CaptureRulesConfig.class;
        } else if (DnsCaptureConfig.class.getSimpleName().equals(className)) {
            return DnsCaptureConfig.class;
        } else if (OpenVpnOutsideProtocolConfig.class.getSimpleName().equals(className)) {
            return OpenVpnOutsideProtocolConfig.class;
        } else if (className.endsWith(OutsideProtocolConfig.class.getSimpleName())) {
            return OutsideProtocolConfig.class;
        } else if (OpenVpnServersConfig.class.getSimpleName().equals(className)) {
            return OpenVpnServersConfig.class;
        } else if (NotificationsConfig.class.getSimpleName().equals(className)) {
            return NotificationsConfig.class;
        } else {
            throw new IllegalStateException("Invalid config class name=" + className);
        }
    }

    static List<Class<? extends MoboConfigBase>> getPermittedGetConfigs() {
        return permittedGetConfigs;
    }

    static List<Class<? extends MoboConfigBase>> getPermittedSetConfigs() {
        return permittedSetConfigs;
    }

    static boolean isPermittedAsyncConfig(Class<? extends MoboConfigBase> configClass) {
        return containsClass(configClass, asyncSetConfigs);
    }

    static boolean isPermittedGetConfig(Class<? extends MoboConfigBase> configClass) {
        return containsClass(configClass, permittedGetConfigs);
    }

    static boolean isPermittedSetConfig(Class<? extends MoboConfigBase> configClass) {
        return containsClass(configClass, permittedSetConfigs);
    }

    CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException;

    MoboConfigBase getConfig(String className) throws NotFoundException;

    DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException;

    FeatureConfig getFeatureConfig();

    NotificationsConfig getNotificationsConfig() throws NotFoundException;

    OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException;

    OptimizeConfig getOptimizeConfig();

    OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol outsideProtocol) throws NotFoundException;

    RegistrationConfig getRegistrationConfig();

    SSIDSettingsConfig getSSIDSettingsConfig();

    SimRestrictionConfig getSimRestrictionConfig();

    MoboSdkResponse setCaptureRulesConfig(CaptureRulesConfig captureRulesConfig);
    /**
     * In ConfigHelper, an unsupported or null config returns EINVAL rather than throwing.
     */
    MoboSdkResponse setConfig(MoboConfigBase moboConfigBase);
    MoboSdkResponse setDnsCaptureConfig(DnsCaptureConfig dnsCaptureConfig) throws UnknownHostException;
    MoboSdkResponse setFeatureConfig(FeatureConfig featureConfig);
    MoboSdkResponse setNotificationsConfig(NotificationsConfig notificationsConfig);
    MoboSdkResponse setOpenVpnServersConfig(OpenVpnServersConfig openVpnServersConfig);
    MoboSdkResponse setOptimizeConfig(OptimizeConfig optimizeConfig);
    MoboSdkResponse setOutsideProtocolConfig(OutsideProtocolConfig outsideProtocolConfig);
    MoboSdkResponse setRegistrationConfig(RegistrationConfig registrationConfig);
    MoboSdkResponse setRegistrationManualConfig(RegistrationManualConfig registrationManualConfig);
    MoboSdkResponse setSSIDSettingsConfig(SSIDSettingsConfig sSIDSettingsConfig);
    MoboSdkResponse setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig);

     /**
      * Read-only list of the classes a caller may fetch; it includes OpenVpnOutsideProtocolConfig
      * and does not include RegistrationManualConfig.
      */
     List<Class<? extends MoboConfigBase>> permittedGetConfigs = Collections.unmodifiableList(
            Arrays.asList(SSIDSettingsConfig.class,
            OptimizeConfig.class,
            FeatureConfig.class,
            SimRestrictionConfig.class, RegistrationConfig.class,
            CaptureRulesConfig.class,
          OpenVpnOutsideProtocolConfig.class, OpenVpnServersConfig.class, DnsCaptureConfig.class,
          NotificationsConfig.class
           ));



     /**
      * Settable classes, filled by an instance initializer of an anonymous ArrayList subclass. It
      * includes RegistrationManualConfig and not OpenVpnServersConfig, so isPermittedSetConfig
      * returns false for the latter.
      */
     List<Class<? extends MoboConfigBase>> permittedSetConfigs = new ArrayList<Class<? extends MoboConfigBase>>() {
        {
            add(SSIDSettingsConfig.class);
            add(OptimizeConfig.class);
            add(FeatureConfig.class);
            add(SimRestrictionConfig.class);
            add(RegistrationConfig.class);
            add(CaptureRulesConfig.class);
            add(OpenVpnOutsideProtocolConfig.class);
            add(DnsCaptureConfig.class);
            add(RegistrationManualConfig.class);
            add(NotificationsConfig.class);
        }
    };
}
