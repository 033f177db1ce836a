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

    // ---- what the screens, the service manager and the pause manager ask of the trial

    /** The trial configuration (getConfig), as the home screen asks for it. */
    TrialConfig getTrialConfig();

    /** The configuration shown once the last phase is over (its endDisplayText). */
    TrialConfig getEndPhase();

    /** The phase the home screen describes now (getCurrentPhase). */
    TrialPhaseConfig getTrialPhaseConfig();

    /** The phase whose survey is due now, or null; fromNotification: the user came from the survey notification. */
    TrialPhaseConfig getSurveyPhase(boolean fromNotification);

    /** Same as getSurveyPhase. */
    TrialPhaseConfig getSurveyConfig(boolean fromNotification);

    /** A survey of the current phase is due and not completed. */
    boolean hasPendingSurvey();

    /** The trial is enabled and its first phase has begun. */
    boolean hasTrialStarted();

    /** The app runs as a trial (enabled and not ended by a purchase). */
    boolean isTrialMode();

    /** Same as isTrialMode, as the home screen asks. */
    boolean isOnTrial();

    /** The trial's time is over (isExpired). */
    boolean isTrialExpired();

    /** The phase is the end of the trial: no phase follows it. */
    boolean isEndOfTrial(TrialPhaseConfig phase);

    /** The phase reminds the user to give feedback (its survey has a reminder). */
    boolean hasFeedbackReminder(TrialPhaseConfig phase);

    /** The user is to be asked for feedback in this phase now. */
    boolean shouldPromptFeedback(TrialPhaseConfig phase);

    /** Moves to the phase the time has reached, ending the trial when its time is over. */
    void checkTrialExpiry();

    /** After an app upgrade: carries the trial state over to the new version's configuration. */
    void handleUpgrade();

    /** Sends a problem report with the description (trial events the console tracks). */
    void sendProblemReport(String description);
}
