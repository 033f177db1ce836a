/*
 * Shows a support request form with name, email, description and detail fields. Each field is
 * prefilled and shown or hidden according to the global problem report config, and the saved name
 * and email in the MoboPrefs preferences serve as fallback. On submit, every empty field adds a
 * line to one validation message shown in a dialog. Otherwise the name and email are saved, and
 * SubmitReportTask posts the report off the main thread, using the owner and agent ids from the
 * injected DataStore. The task shows a progress dialog while posting and ends with a success or
 * failure alert; the failure text names the debug data file when it exists.
 */
package com.melvinor.cachefront.preload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.manager.SupportRequestDialog$PostResult;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import f.a.b.a.a;
import app.client.core.common.AppComponent;
import app.client.core.common.OkClickListener;
import app.engine.service.DebugDataFiles;
import app.engine.support.SupportRequestClient;
import app.engine.util.DataStore;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SendSupportRequestActivity extends Activity {
    /**
     * Static logger shared by the activity and its task.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SendSupportRequestActivity.class.getName());

    public Button submitButton;
    public Button cancelButton;

    public SharedPreferences prefs;

    public EditText nameField;
    public EditText emailField;
    public EditText descriptionField;
    public EditText moreInfoField;

    /**
     * Set by the app component injection in onCreate; SubmitReportTask reads the owner and agent
     * ids from it.
     */
    @Inject
    public DataStore dataStore;

    /**
     * onCreate fills these from config defaults or saved preferences. The submit handler then
     * overwrites them with the typed text, which the background task sends.
     */
    public String problemName = null;
    public String problemEmail = null;
    public String problemDescription = null;
    public String problemMoreInfo = null;

    /**
     * Collected messages from the last submit attempt; null means every field had text.
     */
    public String validationError = null;

    /**
     * Returns errorMsg when nothing has been collected yet; otherwise passes the text so far, a
     * newline and errorMsg to a.t.
     */
    public static String buildMessage(SendSupportRequestActivity sendSupportRequestActivity, String txt, String errorMsg) {
        if (txt == null) {
            return errorMsg;
        } else {
            return a.t(txt, "\n", errorMsg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_request);
        ((AppComponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).inject(this);

        // Touching the layout hides the soft keyboard; returning false leaves the touch
        // unconsumed, so other handlers still see it.
        findViewById(R.id.SupportRequestLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) SendSupportRequestActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });


        submitButton = (Button) findViewById(R.id.btnSubmit);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        this.nameField = (EditText) findViewById(R.id.editName);
        this.emailField = (EditText) findViewById(R.id.editEmail);
        this.descriptionField = (EditText) findViewById(R.id.editDescription);
        this.moreInfoField = (EditText) findViewById(R.id.editMoreInfo);

        ProblemReportConfig problemReportCfg = MoboConfigInstance.get().getGlobal().getProblemReportConfig();

        // Mode 0 is MODE_PRIVATE; the name and email are saved here under problemRptName and
        // problemRptEmail.
        prefs = getSharedPreferences("MoboPrefs", 0);

        ProblemReportConfig.ProblemReportFieldConfig problemNameConfig = problemReportCfg.getNameField();
        // Visibility 0 is VISIBLE and 8 is GONE, so the field and its view are hidden together
        // when isShow is false. A config default takes precedence; the saved name is used only
        // when the config is missing or its default is null.
        if (problemNameConfig != null) {
            problemName = problemNameConfig.getDefaultValue();
            nameField.setVisibility(problemNameConfig.isShow() ? 0 : 8);
            findViewById(R.id.viewName).setVisibility(problemNameConfig.isShow() ? 0 : 8);
        }

        if (problemName == null) {
            problemName = prefs.getString("problemRptName", null);
        }

        ProblemReportConfig.ProblemReportFieldConfig emailFieldConfig = problemReportCfg.getEmailField();
        if (emailFieldConfig != null) {
            problemEmail = emailFieldConfig.getDefaultValue();
            emailField.setVisibility(emailFieldConfig.isShow() ? 0 : 8);
            findViewById(R.id.viewEmail).setVisibility(emailFieldConfig.isShow() ? 0 : 8);
        }

        // Same fallback as the name: the saved email is used only without a config default.
        if (problemEmail == null) {
            problemEmail = prefs.getString("problemRptEmail", null);
        }

        // Description and detail have no saved fallback, so they start empty unless the config
        // supplies a default.
        ProblemReportConfig.ProblemReportFieldConfig descFieldConfig = problemReportCfg.getDescriptionField();
        if (descFieldConfig != null) {
            problemDescription = descFieldConfig.getDefaultValue();
            descriptionField.setVisibility(descFieldConfig.isShow() ? 0 : 8);
            findViewById(R.id.viewDescription).setVisibility(descFieldConfig.isShow() ? 0 : 8);
        }

        ProblemReportConfig.ProblemReportFieldConfig bodyFieldConfig = problemReportCfg.getBodyField();
        if (bodyFieldConfig != null) {
            problemMoreInfo = bodyFieldConfig.getDefaultValue();
            moreInfoField.setVisibility(bodyFieldConfig.isShow() ? 0 : 8);
            findViewById(R.id.viewMoreInfo).setVisibility(bodyFieldConfig.isShow() ? 0 : 8);
        }

        // A non-null value fills the field; a null value leaves it empty and shows a hint instead.
        if (this.problemName != null) {
            this.nameField.setText(problemName);
        } else {
            this.nameField.setHint(R.string.hint_problem_name);
        }

        if (this.problemEmail != null) {
            this.emailField.setText(problemEmail);
        } else {
            this.emailField.setHint(R.string.hint_problem_email);
        }

        if (this.problemDescription != null) {
            this.descriptionField.setText(problemDescription);
        } else {
            this.descriptionField.setHint(R.string.hint_problem_desc);
        }

        if (this.problemMoreInfo != null) {
            this.moreInfoField.setText(problemMoreInfo);
        } else {
            this.moreInfoField.setHint(R.string.hint_problem_more_info);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current text of all four fields, including hidden ones, which keep any
                // text set in onCreate.
                problemName = nameField.getText().toString();
                problemEmail = emailField.getText().toString();
                problemDescription = descriptionField.getText().toString();
                problemMoreInfo = moreInfoField.getText().toString();

                // Reset so messages from an earlier attempt do not carry over.
                validationError = null;

                // Each empty field adds its own line, so several missing fields are reported in
                // one dialog.
                if (problemName.length() == 0) {
                    validationError = buildMessage(SendSupportRequestActivity.this, validationError, "Please enter your name.");
                }

                if (problemEmail.length() == 0) {
                    validationError = buildMessage(SendSupportRequestActivity.this, validationError, "Please enter an email address");
                }

                if (problemDescription.length() == 0) {
                    validationError = buildMessage(SendSupportRequestActivity.this, validationError, "Please enter description.");
                }

                if (problemMoreInfo.length() == 0) {
                    validationError = buildMessage(SendSupportRequestActivity.this, validationError, "Please provide detailed information about the problem,\n so that we can diagnose the cause.");
                }

                // Any message stops the submission. The dialog is not cancelable, so only OK
                // closes it.
                if (validationError != null) {
                    SendSupportRequestActivity activity = SendSupportRequestActivity.this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Missing data");
                    builder.setIcon(android.R.drawable.stat_notify_error);
                    builder.setMessage(validationError);
                    builder.setCancelable(false);
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new OkClickListener());

                    builder.create().show();
                    return;
                }

                // Checks the level first so the long message is not built when debug logging is
                // off.
                if (LOG.isDebugEnabled()) {
                    a.c0(a.G("Send Problem report: ").append(problemName).append(" email: ").append(problemEmail).append(" Desc: ").append(problemDescription).append(" Info: "), problemMoreInfo, LOG);
                }

                // Only the name and email are kept for prefilling the next form; commit writes
                // synchronously.
                prefs.edit().putString("problemRptName", problemName).commit();
                prefs.edit().putString("problemRptEmail", problemEmail).commit();

                // The execute argument is not read; the task takes its data from the activity's
                // fields.
                new SubmitReportTask(SendSupportRequestActivity.this).execute(new String[]{""});
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendSupportRequestActivity.this.finish();
            }
        });
    }

    /**
     * Inner class so that doInBackground can read the problem fields and dataStore of the
     * enclosing activity.
     */
    public class SubmitReportTask extends AsyncTask<Object, Void, Object> {
        public final Activity activity;
        public final ProgressDialog progressDialog;

        public SubmitReportTask(Activity activity) {
            this.activity = activity;
            // The dialog is created in the constructor, which the click handler calls on the UI
            // thread.
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        public void onPreExecute() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Show progress dialog");
            }
            this.progressDialog.setMessage("Sending Problem Report...");
            this.progressDialog.show();
        }

        @Override
        public Object doInBackground(Object[] objs) {
            SupportRequestClient.ReportData data = new SupportRequestClient.ReportData();
            data.name = problemName;
            data.email = problemEmail;
            data.description = problemDescription;
            data.moreInfo = problemMoreInfo;

            Throwable throwable;
            SupportRequestDialog$PostResult result = null;
            String aoid = dataStore.getString(MelvinorPreference.MMC_OWNER_GUID);
            String agentId = dataStore.getString(MelvinorPreference.MMC_AGENT_GUID);

            // Any Throwable from posting is logged and leaves the result null, which onPostExecute
            // treats as a failure.
            try {
                result = SupportRequestClient.postRequest(data, aoid, agentId, dataStore, null, null, true);
            } catch (Throwable th) {
                throwable = th;
                LOG.error("Error sending problem report", throwable);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            boolean sendSuccess = false;
            // Dismisses the dialog only if it is still showing.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Only SUCCESS counts; null or any other result falls through to the failure message.
            if (result != null && result.equals(SupportRequestDialog$PostResult.SUCCESS)) {
                sendSuccess = true;
            }
            if (sendSuccess) {
                showAlert(this.activity, "Submit Problem Report", "Your problem has been reported. Thank you.");
                return;
            }
            // Builds the failure text through a.L from the three strings, so the debug file note
            // can be appended.
            StringBuilder msg = a.L("Unable to send support request.", "\nNOTE:\nAlternatively, you can email a problem description to: ", "support@helpdesk.example");

            File debugDataFile = DebugDataFiles.debugDataFile;
            // The path is added only when the debug file exists as a regular file.
            if (debugDataFile.isFile()) {
                msg.append("\n(please attach debugging data at: ");
                msg.append(debugDataFile.getAbsolutePath());
                msg.append(")");
            }

            showAlert(this.activity, "Submit Problem Report", msg.toString());
        }
    }

    public static void showAlert(Activity activity, String title, String msg) {
        // An empty title leaves the dialog without one.
        boolean hasTitle = !title.isEmpty();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Newlines are turned into <br> because the message is rendered as HTML, where plain line
        // breaks collapse. Pressing OK logs a warning and closes the dialog.
        builder.setMessage(Html.fromHtml(msg.replace("\n", "<br>"))).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SendSupportRequestActivity.LOG.warn("Problem report sent");
            }
        });
        if (hasTitle) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
