package app.settings2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Shows the web survey of a trial phase. The phase comes by name in the arguments ("phase_name");
 * its survey config gives the page to load and the page that means "completed". Reaching the
 * completion page ends the survey successfully; a page that cannot be loaded, or a phase without a
 * survey, ends it unsuccessfully. Either way the exit listener (the hosting screen) is told.
 */
public class SurveyFragment extends Fragment {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SurveyFragment.class.getSimpleName());
    public static final String ARG_PHASE_NAME = "phase_name";

    /** The screen hosting the survey; told once when the survey ends. */
    public interface SurveyExitListener {
        void onSurveyExit(boolean success);
    }

    private SurveyExitListener exitListener;
    private boolean exited;
    private WebView webView;

    public void setExitListener(SurveyExitListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ComponentProvider.INSTANCE.getHolder(context.getApplicationContext()).injectMembers(this);
        if (exitListener == null && context instanceof SurveyExitListener) {
            exitListener = (SurveyExitListener) context;
        }
    }

    /** The survey of the phase named in the arguments, or null. */
    public SurveyConfig findSurvey() {
        String phaseName = getArguments() == null ? null : getArguments().getString(ARG_PHASE_NAME);
        TrialConfig trial = MoboConfigInstance.get().getGlobal().getTrial();
        if (phaseName == null || trial == null || trial.getPhases() == null) {
            return null;
        }
        for (TrialPhaseConfig phase : trial.getPhases()) {
            if (phaseName.equals(phase.getName())) {
                return phase.getSurvey();
            }
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SurveyConfig survey = findSurvey();
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        if (survey == null || survey.getUrl() == null) {
            LOGGER.warn("Survey: no survey for phase {}", getArguments() == null ? null : getArguments().getString(ARG_PHASE_NAME));
            webView.post(() -> exit(false));
            return webView;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (survey.getCompletionUrl() != null && url != null && url.startsWith(survey.getCompletionUrl())) {
                    LOGGER.warn("Survey: completed");
                    exit(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    LOGGER.warn("Survey: page failed to load: {}", error.getDescription());
                    exit(false);
                }
            }
        });
        webView.loadUrl(survey.getUrl());
        return webView;
    }

    /** Keeps the phase name so a recreated survey (SurveyActivity) finds its phase again. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            outState.putString(ARG_PHASE_NAME, getArguments().getString(ARG_PHASE_NAME));
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Back while the survey is shown: back within the survey's pages, and from its first page the
     * survey is left (not completed).
     */
    public void handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            exit(false);
        }
    }

    public void exit(boolean success) {
        if (exited) {
            return;
        }
        exited = true;
        if (exitListener != null) {
            exitListener.onSurveyExit(success);
        }
    }
}
