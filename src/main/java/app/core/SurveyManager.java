package app.core;

import com.velledex.common.config.trial.SurveyConfig;

import java.util.Set;

import managers.ActivityTracker;
import objectstore.ObjectStoreManager2;

/**
 * Decides when a trial survey is offered: while it is not completed and a reminder of it falls on
 * today. Completed surveys are kept by their URL in the SURVEY_COMPLETED set; completing one ends
 * its reminders.
 */
public class SurveyManager {
    private final PreferenceApi prefs;
    private final TrialSurveyScheduler scheduler;
    /** The app's object store and activity tracker the module hands in (kept for the survey's context). */
    private final ObjectStoreManager2 objectStore;
    private final ActivityTracker activityTracker;

    public SurveyManager(PreferenceApi prefs, TrialSurveyScheduler scheduler) {
        this(prefs, scheduler, null, null);
    }

    public SurveyManager(PreferenceApi prefs, TrialSurveyScheduler scheduler, ObjectStoreManager2 objectStore,
                         ActivityTracker activityTracker) {
        this.prefs = prefs;
        this.scheduler = scheduler;
        this.objectStore = objectStore;
        this.activityTracker = activityTracker;
    }

    public boolean isSurveyCompleted(SurveyConfig survey) {
        Set<String> completed = prefs.getStringSet(PrefKey.SURVEY_COMPLETED);
        return completed != null && completed.contains(survey.getUrl());
    }
}
