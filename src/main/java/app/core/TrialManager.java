package app.core;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.Set;
import java.util.function.Consumer;

/**
 * The trial as the configuration gives it: its phases start at their startAtMillis, the phase the
 * clock has reached is the current one (unless one is set), and the trial is over once the last
 * phase has begun. A licence ends trial mode. Surveys are due from the day their delay after the
 * first run has passed, until the phase's name is in the completed-survey set.
 */
public class TrialManager implements TrialUtils {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(TrialManager.class.getSimpleName());

    private final PreferenceApi prefs;
    private final Consumer<String> problemReporter;
    private TrialConfig config;
    private TrialPhaseConfig setPhase;
    private String trialKey;
    private String lastPhaseName;

    public TrialManager(PreferenceApi prefs, Consumer<String> problemReporter) {
        this.prefs = prefs;
        this.problemReporter = problemReporter;
        applyConfig(MoboConfigInstance.get());
    }

    @Override
    public TrialConfig getConfig() {
        return config;
    }

    @Override
    public void applyConfig(MoboConfig moboConfig) {
        config = moboConfig.getGlobal().getTrial();
    }

    @Override
    public boolean isTrialEnabled() {
        return config != null && config.isEnabled() && config.getPhases() != null && config.getPhases().length > 0;
    }

    private TrialPhaseConfig[] phases() {
        return isTrialEnabled() ? config.getPhases() : new TrialPhaseConfig[0];
    }

    private int indexOf(TrialPhaseConfig phase) {
        TrialPhaseConfig[] phases = phases();
        for (int i = 0; phase != null && i < phases.length; i++) {
            if (phases[i] == phase || phases[i].getName().equals(phase.getName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setPhase(TrialPhaseConfig phase) {
        setPhase = phase;
    }

    @Override
    public TrialPhaseConfig findPhase(String phaseName) {
        for (TrialPhaseConfig phase : phases()) {
            if (phase.getName().equals(phaseName)) {
                return phase;
            }
        }
        return null;
    }

    @Override
    public TrialPhaseConfig getCurrentPhase() {
        if (setPhase != null) {
            return setPhase;
        }
        TrialPhaseConfig current = null;
        long now = System.currentTimeMillis();
        for (TrialPhaseConfig phase : phases()) {
            if (phase.getStartAtMillis() <= now) {
                current = phase;
            }
        }
        return current;
    }

    @Override
    public TrialPhaseConfig getPhaseFor(boolean canUpgrade) {
        TrialPhaseConfig[] phases = phases();
        return canUpgrade || phases.length == 0 ? getCurrentPhase() : phases[phases.length - 1];
    }

    @Override
    public boolean hasFeature(TrialPhaseConfig phase, String featureName) {
        return featureName != null && isPhaseActive(phase);
    }

    @Override
    public boolean hasTrialStarted() {
        return isTrialEnabled() && getCurrentPhase() != null;
    }

    @Override
    public boolean isEndOfTrial(TrialPhaseConfig phase) {
        int index = indexOf(phase);
        return index >= 0 && index == phases().length - 1;
    }

    @Override
    public boolean isExpired() {
        return isTrialEnabled() && isEndOfTrial(getCurrentPhase());
    }

    @Override
    public boolean isTrialExpired() {
        return isExpired();
    }

    @Override
    public boolean isTrialActive() {
        return hasTrialStarted() && !isExpired();
    }

    @Override
    public boolean isTrialMode() {
        return isTrialEnabled() && !prefs.getBoolean(PrefKey.LICENSE_ACTIVE);
    }

    @Override
    public boolean isOnTrial() {
        return isTrialMode();
    }

    @Override
    public boolean isPhaseActive(TrialPhaseConfig phase) {
        int index = indexOf(phase);
        return index >= 0 && index == indexOf(getCurrentPhase());
    }

    @Override
    public boolean isPhaseComplete(TrialPhaseConfig phase) {
        int index = indexOf(phase);
        return index >= 0 && index < indexOf(getCurrentPhase());
    }

    @Override
    public void setTrialKey(String key) {
        trialKey = key;
    }

    /** The current phase's name ("phase"), description and footer, and the trial key ("key"). */
    @Override
    public String getSetting(String key) throws NotFoundException {
        TrialPhaseConfig phase = getCurrentPhase();
        if ("key".equals(key) && trialKey != null) {
            return trialKey;
        }
        if (phase != null) {
            switch (key) {
                case "phase": return phase.getName();
                case "description": return phase.getDescriptionText();
                case "footer": return phase.getFooterText();
                default: break;
            }
        }
        throw new NotFoundException("no trial setting " + key);
    }

    @Override
    public void reset() {
        setPhase = null;
        trialKey = null;
        lastPhaseName = null;
    }

    @Override
    public TrialConfig getTrialConfig() {
        return getConfig();
    }

    @Override
    public TrialConfig getEndPhase() {
        return getConfig();
    }

    @Override
    public TrialPhaseConfig getTrialPhaseConfig() {
        return getCurrentPhase();
    }

    private boolean isSurveyCompleted(TrialPhaseConfig phase) {
        Set<String> completed = prefs.getStringSet(PrefKey.SURVEY_COMPLETED);
        return completed != null && completed.contains(phase.getName());
    }

    @Override
    public TrialPhaseConfig getSurveyPhase(boolean fromNotification) {
        TrialPhaseConfig phase = getCurrentPhase();
        if (!isTrialEnabled() || phase == null) {
            return null;
        }
        SurveyConfig survey = phase.getSurvey();
        if (survey == null || survey.getUrl() == null || survey.getUrl().isEmpty() || isSurveyCompleted(phase)) {
            return null;
        }
        long dueAt = survey.getInstallOffset(prefs.getLong(PrefKey.FIRST_RUN_DATE));
        return fromNotification || dueAt <= System.currentTimeMillis() ? phase : null;
    }

    @Override
    public TrialPhaseConfig getSurveyConfig(boolean fromNotification) {
        return getSurveyPhase(fromNotification);
    }

    @Override
    public boolean hasPendingSurvey() {
        return getSurveyPhase(false) != null;
    }

    @Override
    public boolean hasFeedbackReminder(TrialPhaseConfig phase) {
        return phase != null && phase.getSurvey() != null && phase.getSurvey().getReminder() != null;
    }

    @Override
    public boolean shouldPromptFeedback(TrialPhaseConfig phase) {
        return hasFeedbackReminder(phase) && isPhaseActive(phase) && !isSurveyCompleted(phase);
    }

    @Override
    public void checkTrialExpiry() {
        TrialPhaseConfig phase = getCurrentPhase();
        String name = phase == null ? null : phase.getName();
        if (name != null && !name.equals(lastPhaseName)) {
            LOG.warn("Trial: phase {} reached, end of trial: {}", name, isEndOfTrial(phase));
            if (phase.getSendPRAtStart()) {
                sendProblemReport("Trial: phase " + name);
            }
        }
        lastPhaseName = name;
    }

    @Override
    public void handleUpgrade() {
        applyConfig(MoboConfigInstance.get());
        setPhase = null;
        checkTrialExpiry();
    }

    @Override
    public void sendProblemReport(String description) {
        problemReporter.accept(description);
    }
}
