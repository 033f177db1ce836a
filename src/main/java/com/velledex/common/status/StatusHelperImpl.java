package com.velledex.common.status;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import app.notification.StatusManager;

import app.core.FeatureType;

/**
 * Provides methods to get the most current state for the various features.
 */
public class StatusHelperImpl implements StatusHelperApi {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatusHelperImpl.class.getSimpleName());

    /**
     * Keys are simple class names; both ProtectionStatus and BlockStatus map to BLOCK, so asking
     * for either returns the same object.
     */
    private static final Map<String, FeatureType> STATUS_CLASS_TO_UI_FEATURE = new HashMap<String, FeatureType>() {{
        put(ProtectionStatus.class.getSimpleName(), FeatureType.BLOCK);
        put(BlockStatus.class.getSimpleName(), FeatureType.BLOCK);
        put(ZtnaStatus.class.getSimpleName(), FeatureType.ZTNA);
        put(EncryptStatus.class.getSimpleName(), FeatureType.ENCRYPT);
        put(BondStatus.class.getSimpleName(), FeatureType.BOND);
        put(OptimizeStatus.class.getSimpleName(), FeatureType.OPTIMIZE);
    }};

     private final StatusManager uiStatus;

    public StatusHelperImpl(final StatusManager uiStatus) {
        this.uiStatus = uiStatus;
    }

    /**
     * Get the ProtectionStatus object.
     *
     * @return ProtectionStatus
     */
    @Override
    public ProtectionStatus getProtectionStatus() {
        // The cast throws ClassCastException if the manager holds a different subtype for this
        // feature.
        return (ProtectionStatus)uiStatus.getStatusBase(FeatureType.BLOCK);
    }

    /**
     * Get the EncryptStatus object.
     *
     * @return EncryptStatus
     */
    @Override
    public EncryptStatus getEncryptStatus() {
        return (EncryptStatus)uiStatus.getStatusBase(FeatureType.ENCRYPT);
    }

    /**
     * Get the BondStatus object.
     *
     * @return BondStatus
     */
    @Override
    public BondStatus getBondStatus() {
        return (BondStatus)uiStatus.getStatusBase(FeatureType.BOND);
    }

    /**
     * Get the OptimizeStatus object.
     *
     * @return OptimizeStatus
     */
    @Override
    public OptimizeStatus getOptimizeStatus() {
        return (OptimizeStatus)uiStatus.getStatusBase(FeatureType.OPTIMIZE);
    }

    /**
     * Get the ZtnaStatus object.
     *
     * @return ZtnaStatus
     */
    @Override
    public ZtnaStatus getZtnaStatus() {
        return  (ZtnaStatus)uiStatus.getStatusBase(FeatureType.ZTNA);
    }

    /**
     * Get the current status for a status class given by its simple name.
     *
     * @param classSimpleName that might be {@link ProtectionStatus} or {@link ZtnaStatus}
     * @return the current status of that class
     * @throws UnsupportedOperationException if the class is not a supported status class
     */
    @Override
    public <S extends MoboStatusBase> S getStatus(String classSimpleName) throws NotFoundException {
        // An unknown or null name throws UnsupportedOperationException, not NotFoundException.
        if (!STATUS_CLASS_TO_UI_FEATURE.containsKey(classSimpleName)) {
            throw new UnsupportedOperationException("API does not support this Status, please see the SDK guide" +
                    " for supported Status classes");
        }

        FeatureType feature = STATUS_CLASS_TO_UI_FEATURE.get(classSimpleName);
        MoboStatusBase statusBase = uiStatus.getStatusBase(feature);
        // Logged at warn level on every call.
        LOGGER.warn("getStatus: {}", statusBase);
        // The cast is unchecked, so a wrong S fails only later, where the caller uses the result.
        return (S)statusBase;
    }
}
