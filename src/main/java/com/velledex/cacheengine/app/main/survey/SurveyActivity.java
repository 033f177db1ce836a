/*
 * Hosts the survey web fragment and turns its exit into an activity result. launchForResult starts
 * it with the trial phase name as an extra, and onCreate passes those extras to the fragment as
 * arguments. When the fragment reports its exit, the activity returns RESULT_OK for a completed
 * survey or RESULT_CANCELED otherwise, then finishes.
 */
package com.velledex.cacheengine.app.main.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.app.main.base.back.BackActivity;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.settings2.SurveyFragment;

import org.slf4j.Logger;

import app.resources3.StringIds;

/**
 * Container for survey webview
 */
public class SurveyActivity extends BackActivity implements SurveyFragment.SurveyExitListener {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SurveyActivity.class
            .getSimpleName());

    @Override
    public void injectDependencies() {
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringIds.app_name);
        // On first creation the fragment gets the intent extras, such as phase_name; after
        // recreation it gets the saved-state bundle instead.
        Bundle data =
                savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        SurveyFragment webViewFragment = new SurveyFragment();
        // Registering this activity lets the fragment report its exit through onSurveyExit.
        webViewFragment.setExitListener(this);
        webViewFragment.setArguments(data);
        showFragment(webViewFragment, "survey_fragment_tag");
        LOGGER.warn("onCreate() Survey: start fragment webview");
    }


    @Override
    public void onSurveyExit(boolean surveyCompleted) {
        if (surveyCompleted) {
            LOGGER.warn("onSurveyExit() Survey: UI completed closing web fragment");
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The caller receives the result in onActivityResult under requestCode.
     */
    public static void launchForResult(Activity activity, TrialPhaseConfig phase, int requestCode) {
        Intent intent = new Intent(activity, SurveyActivity.class);
        intent.putExtra("phase_name", phase.getName());
        activity.startActivityForResult(intent, requestCode);
    }
}
