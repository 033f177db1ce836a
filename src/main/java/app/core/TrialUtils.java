package app.core;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Utility functions related to trials
 * 
 */
public interface TrialUtils {
    /**
     * Interface over the trial configuration, its phases and the features each phase has.
     */
    TrialConfig getConfig();

    void setPhase(TrialPhaseConfig phase);

    TrialPhaseConfig findPhase(String phaseName);

    TrialPhaseConfig getPhaseFor(boolean canUpgrade);

    boolean hasFeature(TrialPhaseConfig phase, String featureName);

    boolean isTrialActive();

    void setTrialKey(String key);

    void applyConfig(MoboConfig config);

    boolean isExpired();

    /**
     * Callers must handle NotFoundException from this lookup.
     */
    String getSetting(String key) throws NotFoundException;

    TrialPhaseConfig getCurrentPhase();

    void reset();

    boolean isTrialEnabled();

    boolean isPhaseComplete(TrialPhaseConfig phase);

    boolean isPhaseActive(TrialPhaseConfig phase);
}
