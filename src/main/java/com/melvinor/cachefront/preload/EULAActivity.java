/*
 * Presents the end-user agreement screen, taking the agreement text from the global MoboConfig. A
 * terms link toggles the full terms in place, and two check boxes write straight to the
 * STATS_POST_USAGE and AUTOUPDATE_ENABLED preferences. Accept turns optimization on through
 * PreloadServiceManager, cancels the agreement notification, shows a toast and closes, while
 * Decline only opens a reminder dialog whose OK button is handled by EulaReminderClickListener.
 * termsExpanded is the state shared by the link's click handler and onResume, which rebuilds the
 * link word to match it.
 */
package com.melvinor.cachefront.preload;

import androidx.appcompat.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import app.engine.core.CommonComponent;
import app.engine.prefs.PreferenceStore;
import app.engine.wifi.config.ServiceTypeHelper;
import app.secure.preload.internal.EulaReminderClickListener;
import app.secure.preload.internal.PreloadComponent;
import app.secure.preload.internal.UsageReportingSpan;

import javax.inject.Inject;

import org.slf4j.Logger;

public class EULAActivity extends AppCompatActivity {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(EULAActivity.class.getSimpleName());

    public TextView eulaText;
    public TextView termsText;
    public Button declineButton;
    public Button acceptButton;
    public CheckBox postStatsCheckBox;
    public CheckBox autoUpdateCheckBox;
    public View buttonSeparator;

    /**
     * True while the full terms are shown; read by onResume to pick the link word and flipped by
     * the link's click handler.
     */
    public boolean termsExpanded = false;

    @Inject
    public PreferenceStore preferences;

    @Inject
    public ServiceTypeHelper serviceType;

    /**
     * Appends the given word after the terms label with one space and makes only that word
     * clickable; with label "Terms" and change "view", the text is "Terms view", start = 10 - 4 =
     * 6 and end = 10.
     */
    public final void updateTermsLink(String change) {
        final String text = getResources().getString(R.string.terms_and_conditions) + " " + change;
        final int start = text.length() - change.length();
        final int end = text.length();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TextView t = (TextView) findViewById(R.id.eula_view_terms_and_conditions_full);
                String termsChange;
                // Collapsing clears the text and shows the separator again; expanding uses
                // INVISIBLE, so the separator keeps its space in the layout.
                if (termsExpanded) {
                    t.setVisibility(View.GONE);
                    buttonSeparator.setVisibility(View.VISIBLE);
                    t.setText("");
                    termsChange = "view";
                } else {
                    t.setText(Html.fromHtml(MoboConfigInstance.get().getGlobal().getEULATermsAndConditions()));
                    t.setVisibility(View.VISIBLE);
                    buttonSeparator.setVisibility(View.INVISIBLE);
                    termsChange = "hide";
                }
                // The link is rebuilt with the word for the next action: "hide" while the terms
                // are shown, "view" while collapsed.
                updateTermsLink(termsChange);
                termsExpanded = !termsExpanded;
            }
        };
        SpannableStringBuilder wrc = new SpannableStringBuilder(text);
        wrc.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(wrc);
        // Without LinkMovementMethod the ClickableSpan would not receive clicks.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_view);

        CommonComponent component = (CommonComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();

        ((PreloadComponent) component).inject(this);

        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes any posted notification with this id as soon as the screen opens.
        notificationManager.cancel(4795);

        eulaText = (TextView) findViewById(R.id.eula_text);
        eulaText.setText(MoboConfigInstance.get().getGlobal().getEULAText());

        termsText = (TextView) findViewById(R.id.eula_view_terms_and_conditions);

        preferences.checkTermsUpdated();

        buttonSeparator = (View) findViewById(R.id.eula_view_button_separator);
        declineButton = (Button) findViewById(R.id.button_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LayoutInflater inflater = LayoutInflater.from(EULAActivity.this);

                // Inflated with a null parent because the dialog supplies the container.
                View titleView = inflater.inflate(R.layout.dialog_title, null);
                TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_text);
                titleText.setText(R.string.reminder);

                View reminderView = inflater.inflate(R.layout.eula_reminder, null);
                final CheckBox checkbox = (CheckBox) reminderView.findViewById(R.id.eula_reminder_checkbox);
                Button okButton = (Button) reminderView.findViewById(R.id.eula_reminder_ok);
                okButton.setText(R.string.ok);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                EULAActivity.this,
                                R.style.myDialog
                        )
                );
                builder.setCustomTitle(titleView);
                builder.setView(reminderView);
                final AlertDialog alert = builder.create();

                // The listener receives the activity and the checkbox but not the dialog.
                okButton.setOnClickListener(new EulaReminderClickListener(EULAActivity.this, checkbox));

                alert.show();
            }
        });
        acceptButton = (Button) findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Passing true turns optimization on; the EULA notification is cancelled only
                // after this call returns.
                PreloadServiceManager.setOptimizationLevel(
                        getApplicationContext(),
                        preferences,
                        true,
                        serviceType,
                        LOG);

                PreloadServiceManager.cancelEulaNotification(
                        getApplicationContext(),
                        preferences);

                Toast.makeText(EULAActivity.this, "Data Optimizer turned ON.", Toast.LENGTH_SHORT)
                        .show();

                finish();
            }
        });

        postStatsCheckBox = (CheckBox) findViewById(R.id.eula_post_stats);
        // The box is only set when the preference is true; otherwise the layout's initial state
        // stands.
        if(preferences.getBoolean(MelvinorPreference.STATS_POST_USAGE)) {
            postStatsCheckBox.setChecked(true);
        }
        // Registered after the initial setChecked, so restoring the state does not write the
        // preference back.
        postStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    preferences.putBoolean(MelvinorPreference.STATS_POST_USAGE, true);
                } else {
                    preferences.putBoolean(MelvinorPreference.STATS_POST_USAGE, false);
                }

            }
        });

        autoUpdateCheckBox = (CheckBox) findViewById(R.id.auto_update);
        if(preferences.getBoolean(MelvinorPreference.AUTOUPDATE_ENABLED)) {
            autoUpdateCheckBox.setChecked(true);
        } else {
            autoUpdateCheckBox.setChecked(false);
        }
        // Also added after the initial state is set, so only user changes reach the preference.
        autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean(MelvinorPreference.AUTOUPDATE_ENABLED, isChecked);
            }
        });

        TextView textOfficeParkInfo = (TextView) findViewById(
                R.id.eula_view_op_in_usage_reporting);
        String textAgree = textOfficeParkInfo.getText().toString();

        ClickableSpan clickableSpan = new UsageReportingSpan(this);

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(textAgree);
        // Characters 15 through 44 of the layout text become the link; the text must be at least
        // 45 characters long or setSpan throws IndexOutOfBoundsException.
        spanBuilder.setSpan(clickableSpan, 15, 45, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textOfficeParkInfo.setText(spanBuilder);

        textOfficeParkInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!termsExpanded) {
            updateTermsLink("view");
        } else {
            updateTermsLink("hide");
        }
    }

    /**
     * Left empty so that Back does not close the agreement screen.
     */
    @Override
    public void onBackPressed() {

    }
}
