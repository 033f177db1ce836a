/*
 * Collects a name, email, description and extra details for a support or problem report, checks
 * them and sends the report off the main thread. onCreate injects dependencies and picks the mode
 * from the intent's "action" extra before initViews fills the form from config defaults and saved
 * preferences. A valid submit saves the name and email, shows a progress dialog and schedules
 * sendInBackground. That method runs sendReport on a worker and posts the result to
 * handleSendResult on the UI thread. sendReport either broadcasts the report as JSON while traffic
 * redirection is started, or sends it directly.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.CacheRuntimeStarter;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import broadcast.BroadcastHelper;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.activation.AppNotifications;
import app.cache3.CacheUsage;
import app.cache3.HttpResponse;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;
import app.core.InputFormatter;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.dcp.UidResolverApi;
import app.json.JsonParser;
import app.problemreport.ProblemReporterSubmitter;
import app.resources3.AnimIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StringIds;

/* Support request activity class */

public class SendSupportRequestActivity extends android.app.Activity {

    /**
     * The submit and send steps log at warn level, so they are recorded even when debug output is
     * disabled.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SendSupportRequestActivity.class.getSimpleName());

    @Inject
    public DataSourceFactory reportHelper;

    @Inject
    public AccountStats reportSettings;

    @Inject
    public ObjectStoreManager2 reportSource;

    @Inject
    public UidResolverApi reportSupportInfo;

    @Inject
    public PreferenceApi fileHelper;

    @Inject
    public CacheUsage reportRequestInfo;

    @Inject
    public ProblemReportService reportSettingsHolder;

    @Inject
    public CacheService2 networkStateManager;

    @Inject
    public JsonParser reportSerializer;

    @Inject
    public ProblemReporterSubmitter reportZipper;

    @Inject
    public UiHelper linkHelper;

    public Button submitButton;
    public Button cancelButton;
    public EditText nameEditText;
    public EditText emailEditText;
    public EditText descriptionEditText;
    public TextView moreInfoLabel;
    public EditText moreInfoEditText;
    public CheckBox attachExtraCheckBox;
    public TextView footerView;

    /**
     * Private preferences file PREFS_NAME, holding the last submitted name and email under
     * NAME_KEY and EMAIL_KEY so initViews can prefill them on the next visit.
     */
    public SharedPreferences preferences;
    public final String PREFS_NAME = "MoboPrefs";
    public final String NAME_KEY = "problemRptName";
    public final String EMAIL_KEY = "problemRptEmail";

    /**
     * Form values copied from the views on submit; sendReport reads them on the worker thread, so
     * they must all be set before startSending schedules it.
     */
    public String reportName = null;
    public String reportEmail = null;
    public String reportDescription = null;
    public String reportMoreInfo = null;
    /**
     * Newline-joined localized error messages; null after the checks means the submit passed.
     */
    public String validationErrors = null;
    /**
     * Taken from the checkbox on submit, but it only has an effect in problem-report mode, because
     * sendReport passes isProblemReport && attachExtra.
     */
    public boolean attachExtra = true;
    /**
     * Set to false in onCreate when the intent carries an "action" extra; this switches the title,
     * visible fields, validation, dialog text and report contents to the request mode.
     */
    public boolean isProblemReport = true;
    /**
     * Reset to empty by startSending and filled only when building the report throws
     * InvalidInputException; then passed to showSendResult.
     */
    public String errorText = "";
    /**
     * Created by startSending and dismissed by handleSendResult.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Starts the screen with no extras, so it opens in problem-report mode.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SendSupportRequestActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Starts over when message is null: null plus "A" gives "A", then "A" plus "B" gives "A\nB".
     */
    public final String appendMessage(String message, String append) {
        return message == null ? append : message + "\n" + append;
    }

    /**
     * The close animation is applied right after super.finish so that the exit transition uses it.
     */
    @Override
    public void finish() {
        super.finish();
        applyCloseAnimation();
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /* Click on Layout to hide the keyboard */
    public final boolean onLayoutTouch(View view, MotionEvent motionEvent) {
        hideKeyboard();
        // Returns false so the touch is not consumed and the layout still handles it normally.
        return false;
    }

    /**
     * Runs on the UI thread. The dialog is dismissed and the result shown only while
     * canContinueActivity allows it. An ASYNC result is still recorded as INPROGRESS even if the
     * activity has gone away.
     */
    public final void handleSendResult(final HttpResponse responseCode) {
        if (BaseActivity.canContinueActivity(this)) {
            progressDialog.dismiss();
            CacheRuntimeStarter.INSTANCE.showSendResult(this, responseCode, errorText);
        }

        if (responseCode == HttpResponse.ASYNC) {
            CacheRuntimeStarter.INSTANCE.setPendingResult(HttpResponse.INPROGRESS);
        }
    }

    /**
     * Runs on the scheduler's thread; sendReport rejects the main thread, so this must not be
     * called from UI code.
     */
    public final void sendInBackground() {
        final HttpResponse responseCode = sendReport();
        runOnUiThread(() -> handleSendResult(responseCode));
    }

    /**
     * Each failed check adds one localized line, so an empty description together with empty
     * more-info text gives a two-line dialog. The more-info check applies only in problem-report
     * mode.
     */
    public final void onSubmitClicked(View clickedView) {
        LOGGER.warn("PR: buttonSubmit click triggered");

        reportName = nameEditText.getText().toString();
        reportEmail = emailEditText.getText().toString();
        reportDescription = descriptionEditText.getText().toString();
        validationErrors = null;

        if (reportEmail.length() == 0) {
            validationErrors = appendMessage(validationErrors,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemEmailErrorEmpty.name()));
        }

        if (!UrlUtils.isValidEmail(reportEmail)) {
            validationErrors = appendMessage(validationErrors,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemEmailErrorInvalid.name()));
        }

        if (reportDescription.length() == 0) {
            validationErrors = appendMessage(validationErrors,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemDescError.name()));
        }

        reportMoreInfo = moreInfoEditText.getText().toString();
        if ((reportMoreInfo.length() == 0) && isProblemReport) {
            validationErrors = appendMessage(validationErrors,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemMoreInfoError.name()));
        }
        // Returns before saving preferences or sending, so invalid input is never stored.
        if (validationErrors != null) {
            AppNotifications.showDialog(this,
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.missingData.name()), validationErrors, android.R.string.ok, false);
            return;
        }

        // Only the email is masked here; the other fields are logged as typed.
        LOGGER.debug("Send Problem report: {} email: {} Desc: {} Info: {}",
                reportName,
                InputFormatter.mask(reportEmail),
                reportDescription,
                reportMoreInfo);

        attachExtra = attachExtraCheckBox.isChecked();

        // Saved on every valid submit, before sending, so the next initViews prefills them even if
        // the send then fails.
        preferences.edit().putString(NAME_KEY, reportName).apply();
        preferences.edit().putString(EMAIL_KEY, reportEmail).apply();

        startSending();
    }

    // Cancel support request sending
    public final void onCancelClicked(View clickedView) {
        finish();
    }

    public final void applyCloseAnimation() {
        overridePendingTransition(AnimIds.slide_left_in, AnimIds.slide_right_out);
    }

    /**
     * Clearing errorText stops an earlier attempt's message from being shown with this attempt's
     * result.
     */
    public final void startSending() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Show progress dialog");
        }

        errorText = "";
        progressDialog = new ProgressDialog(this);
        if (isProblemReport) {
            progressDialog.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.sendingProblemReport.name()));
        } else {
            progressDialog.setMessage(getString(StringIds.ccpa_sending));
        }
        progressDialog.show();

        // The dialog is already visible when the work is queued, and it stays up until
        // handleSendResult dismisses it.
        TaskScheduler.INSTANCE.scheduleNow(this::sendInBackground);
    }

    /**
     * Returns ASYNC after a broadcast hand-off, or the direct send's own result. It returns
     * FAILURE when the direct send throws or when building the report throws
     * InvalidInputException, and only the latter sets errorText.
     */
    public final HttpResponse sendReport() {
        Preconditions2.checkState(Looper.getMainLooper() != Looper.myLooper(), "Should not be called in main thread");

        try {
            // The extra attachment flag is true only for a problem report with the box checked.
            // The second flag is true only in request mode, which also sends a fixed more-info
            // string instead of the user's text.
            ProblemReports.ProblemReportData requestParams = ProblemReports.buildReport(
                    isProblemReport && attachExtra, !isProblemReport, reportName, reportEmail, reportDescription,
                    isProblemReport ? reportMoreInfo : "CCPA Request moreinfo", reportSource, reportSettingsHolder, fileHelper);
            LOGGER.warn("PR: SendProblemReport task doInBackground(), params={}, hash={}",
                    InputFormatter.mask(requestParams),
                    requestParams.hashCode());

            // No network call is made on this path; returning ASYNC makes handleSendResult record
            // INPROGRESS as the pending result.
            if (networkStateManager.getNetworkTrafficRedirectingState() == NetworkTrafficRedirectingState.STARTED) {
                // While traffic is redirected, hand the report to the cache engine service
                Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                        .putExtra("com.velledex.cacheengine.command", 512)
                        .putExtra("com.velledex.cacheengine.int", 1)
                        .putExtra("com.velledex.cacheengine.string", reportSerializer.toJson(requestParams));
                BroadcastHelper.send(getApplicationContext(), intent);
                return HttpResponse.ASYNC;
            } else {
                try {
                    return ProblemReports.sendReportNow(
                            requestParams, null, reportZipper, fileHelper, null, null, true, null);
                } catch (Throwable e) {
                    if (isProblemReport) {
                        LOGGER.error("PR: Error sending problem report", e);
                    } else {
                        LOGGER.error("PR: Error sending CCPA request", e);
                    }
                    return HttpResponse.FAILURE;
                }
            }
        } catch (InvalidInputException e) {
            // The exception message becomes errorText, which the result dialog shows next to
            // FAILURE.
            LOGGER.error("PR: Error creating Problem Report Zip File!", e);
            errorText = e.getMessage();
        }
        return HttpResponse.FAILURE;
    }

    @Override
    public void onBackPressed() {
        // Gets the same close animation as finish.
        super.onBackPressed();
        applyCloseAnimation();
    }

    /**
     * Injection must come before initViews, which uses linkHelper. The mode must be decided first
     * as well, since initViews branches on isProblemReport. The mode is also copied to the shared
     * problemReportMode flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.from(getApplicationContext()).getComponent()).inject(this);
        setContentView(LayoutRes.activity_support_request);
        setTitle(UIHelper.toHtml(
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.sendPRTitle.name())));

        View layout = findViewById(IdRes.SuportRequestLayout);
        // Touching empty space in the layout hides the soft keyboard.
        layout.setOnTouchListener(this::onLayoutTouch);

        if ((getIntent().getExtras() != null) && (getIntent().getExtras().getString("action") != null)) {
            LOGGER.warn("PR: extra action: {}", getIntent().getExtras().getString("action"));
            isProblemReport = false;
            CacheRuntimeStarter.INSTANCE.problemReportMode = false;
        } else {
            CacheRuntimeStarter.INSTANCE.problemReportMode = true;
        }

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes fileHelper with the resume notification each time the screen returns to the
        // foreground.
        CacheRuntimeStarter.INSTANCE.onActivityResumed(this, fileHelper);
    }

    /**
     * Binds the views and fills them. For name and email, a configured field replaces the saved
     * value even with a null default, and the saved value is read again only when the result is
     * null.
     */
    public final void initViews() {
        submitButton = (Button) findViewById(IdRes.btnSubmit);
        cancelButton = (Button) findViewById(IdRes.btnCancel);
        nameEditText = (EditText) findViewById(IdRes.editName);
        emailEditText = (EditText) findViewById(IdRes.editEmail);
        descriptionEditText = (EditText) findViewById(IdRes.editDescription);
        moreInfoLabel = (TextView) findViewById(IdRes.viewMoreInfo);
        moreInfoEditText = (EditText) findViewById(IdRes.editMoreInfo);
        attachExtraCheckBox = (CheckBox) findViewById(IdRes.chkAttachExtra);
        footerView = (TextView) findViewById(IdRes.prFooter);
        TextView nameLabel = (TextView) findViewById(IdRes.viewName);
        TextView emailLabel = (TextView) findViewById(IdRes.viewEmail);
        TextView descriptionLabel = (TextView) findViewById(IdRes.viewDescription);

        // In request mode these saved values are used as they are, because the config checks below
        // run only for problem reports.
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        reportName = preferences.getString(NAME_KEY, null);
        reportEmail = preferences.getString(EMAIL_KEY, null);
        nameLabel.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.nameFieldLabel.name())));
        emailLabel.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.emailLabel.name())));
        descriptionLabel.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.descriptionLabel.name())));
        moreInfoLabel.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.moreInfoLabel.name())));
        submitButton.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.btnSubmit.name())));
        attachExtraCheckBox.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.chkAttachExtra.name())));

        String footerText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prFooter.name());
        // An empty footer string hides the footer, while a non-empty one gets clickable links.
        if (!com.velledex.apache.commons.StringUtils.isEmpty(footerText)) {
            footerView.setText(AppNotifications.formatLinks(footerText, linkHelper));
            footerView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            footerView.setVisibility(View.GONE);
        }

        if (isProblemReport) {
            ProblemReportConfig problemReportConfig = MoboConfigInstance.get().getGlobal().getProblemReportConfig();
            ProblemReportConfig.ProblemReportFieldConfig nameConfig = problemReportConfig.getNameField();
            // Example: if the config supplies a name field with default "Support" and show false,
            // the name is "Support" and both the box and its label are hidden. With a null
            // default, the saved name is used instead.
            if (nameConfig != null) {
                reportName = nameConfig.getDefaultValue();    // Value for nameField provided by config file

                // If the name field is configured to be shown, we show the nameField editbox and label
                nameEditText.setVisibility(nameConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(IdRes.viewName).setVisibility(nameConfig.isShow() ? View.VISIBLE : View.GONE); // Field label
            }
            if (reportName == null) {
                reportName = preferences.getString(NAME_KEY, null);
            }

            ProblemReportConfig.ProblemReportFieldConfig emailConfig = problemReportConfig.getEmailField();
            if (emailConfig != null) {
                reportEmail = emailConfig.getDefaultValue();  // Value for emailField provided by config file
                emailEditText.setVisibility(emailConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(IdRes.viewEmail).setVisibility(emailConfig.isShow() ? View.VISIBLE : View.GONE); // Field label
            }
            if (reportEmail == null) {
                reportEmail = preferences.getString(EMAIL_KEY, null);
            }

            // Description and body have no saved fallback, so a null default leaves the box empty
            // with a hint.
            ProblemReportConfig.ProblemReportFieldConfig descriptionConfig = problemReportConfig.getDescriptionField();
            if (descriptionConfig != null) {
                reportDescription = descriptionConfig.getDefaultValue();
                descriptionEditText.setVisibility(descriptionConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(IdRes.viewDescription).setVisibility(descriptionConfig.isShow() ? View.VISIBLE : View.GONE); // Field label
            }

            ProblemReportConfig.ProblemReportFieldConfig bodyConfig = problemReportConfig.getBodyField();
            if (bodyConfig != null) {
                reportMoreInfo = bodyConfig.getDefaultValue();
                moreInfoEditText.setVisibility(bodyConfig.isShow() ? View.VISIBLE : View.GONE);
                moreInfoLabel.setVisibility(bodyConfig.isShow() ? View.VISIBLE : View.GONE);
            }

            if (reportDescription != null) {
                descriptionEditText.setText(UIHelper.toHtml(reportDescription));
            } else {
                descriptionEditText.setHint(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemDesc.name())));
            }

            if (reportMoreInfo != null) {
                moreInfoEditText.setText(UIHelper.toHtml(reportMoreInfo));
            } else {
                moreInfoEditText.setHint(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemMoreInfo.name())));
            }
        } else {
            // Request mode replaces the title set in onCreate and hides the more-info field.
            setTitle(getString(StringIds.ccpa_request_toolbar_title));
            moreInfoLabel.setVisibility(View.GONE);

            // Extras are non-null here, because onCreate only enters this mode when they hold an
            // "action" string.
            Bundle extras = getIntent().getExtras();
            String description = extras.getString("description");
            moreInfoEditText.setVisibility(View.GONE);
            // A supplied description is shown read-only, with black text kept readable while
            // disabled.
            if ((description != null) && (!description.isEmpty())) {
                descriptionEditText.setText(description);
                descriptionEditText.setEnabled(false);
                descriptionEditText.setTextColor(Color.BLACK);
            }
            moreInfoEditText.setVisibility(View.INVISIBLE);
            attachExtraCheckBox = (CheckBox) findViewById(IdRes.chkAttachExtra);
            // The box is checked and then hidden, but sendReport ignores attachExtra outside
            // problem-report mode.
            attachExtraCheckBox.setChecked(true);
            attachExtraCheckBox.setVisibility(View.GONE);
        }

        // Applies in both modes: a stored or configured value fills the box, otherwise the
        // localized hint is shown.
        if (reportName != null) {
            nameEditText.setText(reportName);
        } else {
            nameEditText.setHint(UIHelper.toHtml(
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemName.name())));
        }

        if (reportEmail != null) {
            emailEditText.setText(reportEmail);
        } else {
            emailEditText.setHint(UIHelper.toHtml(
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemEmail.name())));
        }

        // Listeners are attached last, after every field has been filled.
        submitButton.setOnClickListener(this::onSubmitClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }
}
