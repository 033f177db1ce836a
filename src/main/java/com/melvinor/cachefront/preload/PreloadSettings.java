/*
 * Settings screen that turns the service on and off and edits the usage-stats and auto-update
 * preferences. onCreate injects dependencies, binds the views and wires both checkboxes straight
 * to their preference keys. onResume re-reads state into the widgets and only then attaches the
 * switch listener, which onPause detaches again, so programmatic setChecked calls do not reach
 * onCheckedChanged. Turning the switch off clears the cache, after a dialog when the config gives
 * both title and prompt. Every switch change recomputes the optimization level in a background
 * task, and turning it on also records EULA acceptance. toggleTerms rebuilds the clickable terms
 * label that expands or collapses the full terms.
 */
package com.melvinor.cachefront.preload;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import mobo.cachefront.app.core.AppComponent;
import mobo.cachefront.app.core.ClearCacheTask;
import mobo.cachefront.app.core.UsageReportingSpan;
import mobo.engine.config.ConfigProvider;
import mobo.engine.inject.EngineComponent;
import mobo.engine.licensing.di.component.MobolizeComponent;
import mobo.engine.licensing.refresh.LicenseComponent;
import mobo.engine.licensing.service.ServiceInfo;
import mobo.engine.prefs.PreferenceStore;

import javax.inject.Inject;

import org.slf4j.Logger;



public class PreloadSettings extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(PreloadSettings.class.getSimpleName());

	@Inject
	public PreferenceStore preferences;

	@Inject
	public MobolizeComponent melvinorComponent;

	@Inject
	public ServiceInfo serviceInfo;

	@Inject
	public ConfigProvider moboConfig;

	@Inject
	public LicenseComponent registry;

	public Switch stateSwitch;
	public TextView switchStateText;
	public TextView eulaText;
	public TextView termsText;

	public boolean termsExpanded = false;
	public CheckBox postStatsCheckBox;
	public CheckBox autoUpdateCheckBox;
	public Toolbar toolbar;
	public View termsDividerTop,termsDividerSecond;
	public ViewGroup allowUpdatesParent;
	public ViewGroup dataUsageParent;



	/**
	 * Shows or hides the two dividers and the two option groups together. These fields are bound
	 * at the end of onCreate, so this must not run before then.
	 */
	@SuppressLint("WrongConstant")
	public final void setDetailsVisible(boolean visible) {
		int vis = (visible) ? View.VISIBLE
				: View.GONE;

		termsDividerTop.setVisibility(vis);
		termsDividerSecond.setVisibility(vis);
		allowUpdatesParent.setVisibility(vis);
		dataUsageParent.setVisibility(vis);
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			 switchStateText.setText(R.string.on);
			 setDetailsVisible(true);
			 String tmsg = getString(R.string.sdo_turned_on_toast);
			 Toast.makeText(getApplicationContext(), tmsg, Toast.LENGTH_SHORT).show();
		} else {
			 switchStateText.setText(R.string.off);
			 setDetailsVisible(false);

			 GlobalConfig config = MoboConfigInstance.get().getGlobal();
			 final String clearCacheConfirmationPrompt = config.getClearCacheConfirmationPrompt();
			 final String clearCacheConfirmationTitle = config.getClearCacheConfirmationTitle();
			 // The dialog needs both strings; if either is null the cache is cleared without
			 // asking. Answering no keeps the cache, but the switch stays off.
			 if (clearCacheConfirmationPrompt != null &&
			 clearCacheConfirmationTitle != null) {

				 new AlertDialog.Builder(this)
				 .setTitle(clearCacheConfirmationTitle)
				 .setMessage(clearCacheConfirmationPrompt)
				 .setPositiveButton(android.R.string.yes, new
				 DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 new ClearCacheTask(PreloadSettings.this).execute();
					 }
				 })
				 .setNegativeButton(android.R.string.no, new
				 DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
					 }
				 }).create().show();
			 } else {
				 new ClearCacheTask(this).execute();
			 }
		}
		// Preference writes and setOptimizationLevel, which may query TelephonyManager, run off
		// the main thread. The task runs for both switch states. Turning on writes the level,
		// marks the EULA accepted, cancels the reminder and sets ENABLED. Turning off only writes
		// the level, "0" for secure-wifi, and leaves ENABLED unchanged here.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			public Boolean doInBackground(Void... params) {
				PreloadServiceManager.setOptimizationLevel(
						getApplicationContext(), preferences,
						isChecked, serviceInfo,
						log);
				
				if (isChecked) {
					// EULA state 3 means the EULA was accepted
					preferences.putInt(MelvinorPreference.EULA_STATE, 3);
					PreloadServiceManager.cancelEulaNotification(getApplicationContext(),
							preferences);
					if (!preferences.getBoolean(MelvinorPreference.ENABLED)) {
						preferences.putBoolean(MelvinorPreference.ENABLED, true);
					}
				}
				return true;
			}
		}.execute();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		log.warn("onCreate1");
		setContentView(R.layout.preload_settings);

		((AppComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent())
                .injectSettings(this);
		((EngineComponent) registry).inject(this);

		// Injection above must come first, because preferences is only usable once injectSettings
		// has filled it. refresh runs before any view reads a preference.
		preferences.refresh();

		toolbar = (Toolbar) findViewById(R.id.preload_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_dark);
		toolbar.setTitle(R.string.sdo_name);
		setSupportActionBar(toolbar);



		findViewById(R.id.eula_terms_and_buttons_image).setVisibility(
				View.GONE);

		termsText = ((TextView) findViewById(R.id.eula_view_terms_and_conditions));

		eulaText = ((TextView) findViewById(R.id.eula_text));
		// The EULA text comes from the global config, not from a resource.
		eulaText.setText(MoboConfigInstance.get().getGlobal().getEULAText());

		switchStateText = ((TextView) findViewById(R.id.preload_settings_switch_state));

		postStatsCheckBox = ((CheckBox) findViewById(R.id.eula_post_stats));
		// This only ever checks the box; onResume later sets both states from preferences.
		if(preferences.getBoolean(MelvinorPreference.STATS_POST_USAGE)){
			postStatsCheckBox.setChecked(true);
		}
		// Checkbox changes are written immediately on the UI thread, unlike the main switch, which
		// uses a background task.
		postStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				preferences.putBoolean(MelvinorPreference.STATS_POST_USAGE,isChecked);
			}
		});
		
		autoUpdateCheckBox = (CheckBox) findViewById(R.id.auto_update);
		if(preferences.getBoolean(MelvinorPreference.AUTOUPDATE_ENABLED)){
			autoUpdateCheckBox.setChecked(true);		
		}else{
			autoUpdateCheckBox.setChecked(false);
		}
		autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.putBoolean(MelvinorPreference.AUTOUPDATE_ENABLED,isChecked);
			}
		});

	    
		stateSwitch = (Switch) findViewById(R.id.preload_settings_switch);
		
		TextView usageReportingTextView = ((TextView) findViewById(R.id.eula_view_op_in_usage_reporting));
		String label = usageReportingTextView.getText().toString();
		UsageReportingSpan sdo_app_usage_reporting_link =
				new UsageReportingSpan(this);

		// the link covers characters 15 to 45 of the label
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder(label);
		// These fixed offsets require the layout's label to be at least 45 characters long, since
		// setSpan throws for an end past the text.
		ssBuilder.setSpan(sdo_app_usage_reporting_link, 15, 45,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		usageReportingTextView.setText(ssBuilder);
		// Without LinkMovementMethod, taps would not reach the UsageReportingSpan.
		usageReportingTextView.setMovementMethod(LinkMovementMethod
				.getInstance());
		
		termsDividerTop = (View) findViewById(R.id.eula_terms_and_buttons_divider);
		termsDividerSecond = (View) findViewById(R.id.eula_terms_and_buttons_second_divider);
		allowUpdatesParent = (ViewGroup) findViewById(R.id.eula_terms_and_buttons_allow_updates_parent);
		dataUsageParent = (ViewGroup) findViewById(R.id.eula_terms_and_buttons_participate_data_usage_parent);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Any item whose order is 0 triggers back navigation; the event is still passed to the
		// superclass.
		if(item.getOrder() == 0)
		{
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaching here keeps onResume's setChecked calls from firing onCheckedChanged, which
		// would clear the cache or show toasts.
		stateSwitch.setOnCheckedChangeListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		log.warn("onResume");
		// termsExpanded survives a pause, so the label is rebuilt with the word that matches the
		// current state.
		toggleTerms(termsExpanded ? "hide" : "view");



		// When MMC_CLIENT_DISABLED is set, the switch is greyed out and unchecked, no listener is
		// attached and the checkboxes are not refreshed.
		if (preferences.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {

			stateSwitch.setEnabled(false);
			stateSwitch.setChecked(false);

		} else {
			stateSwitch.setEnabled(true);

			// The switch shows on only if the store reports enabled and the service was not
			// disabled for excessive restarts.
			if (preferences.isEnabled()
					&& !preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
				stateSwitch.setChecked(true);
				setDetailsVisible(true);
			} else {
				stateSwitch.setChecked(false);
				setDetailsVisible(false);
			}

			// Attached after the setChecked calls above so that they do not trigger the handler.
			stateSwitch.setOnCheckedChangeListener(PreloadSettings.this);
			if(preferences.getBoolean(MelvinorPreference.STATS_POST_USAGE)){
				postStatsCheckBox.setChecked(true);
			}else{
				postStatsCheckBox.setChecked(false);
			}
			
			if(preferences.getBoolean(MelvinorPreference.AUTOUPDATE_ENABLED)){
				autoUpdateCheckBox.setChecked(true);
			}else{
				autoUpdateCheckBox.setChecked(false);
			}

		}

		// The label follows the switch rather than preferences, so it also matches the disabled
		// case.
		if (stateSwitch.isChecked()) {
			switchStateText.setText(R.string.on);
		} else {
			switchStateText.setText(R.string.off);
		}
	}


	/**
	 * Builds the label "<terms title> <showOrHide>" with only the trailing word clickable. For
	 * example, title "Terms" with "view" gives "Terms view", with the span from 6 to 10. Each
	 * click replaces the label with the opposite word and flips termsExpanded, so the flag and the
	 * label stay in step.
	 */
	public final void toggleTerms(String showOrHide) {
		
		final String showOrHideString = showOrHide;
		String pre_terms_text = getResources().getString(R.string.terms_and_conditions);
		
		final String label = pre_terms_text  + " " +  showOrHideString;
		// the link starts after the title and its trailing space
		final int termsLabelPreLength = pre_terms_text.length() + 1;
		final int termsLabelPostLength = label.length();
		
		class PreloadClickSpan extends ClickableSpan {
			@Override
			public void onClick(View widget) {
				// The full terms view is looked up at click time. Collapsing also clears its text,
				// and expanding renders the configured terms as HTML.
				final TextView targetView = ((TextView) findViewById(R.id.eula_view_terms_and_conditions_full));
				String currentlabel = "";
				if (termsExpanded) {
					targetView.setVisibility(View.GONE);
					targetView.setText("");
					currentlabel = "view";
				} else {
					targetView.setText(Html.fromHtml(MoboConfigInstance.get()
	    	                    .getGlobal()
	    	                    .getEULATermsAndConditions()));
					targetView.setVisibility(View.VISIBLE);
					currentlabel = "hide";
				}
				// The new label depends only on the word passed in, so rebuilding it before
				// termsExpanded flips gives the same text.
				toggleTerms(currentlabel);
				termsExpanded = !termsExpanded;
			}
		}
		
		ClickableSpan clickSpan = new PreloadClickSpan();
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder(label);
		ssBuilder.setSpan(clickSpan, termsLabelPreLength,
				termsLabelPostLength,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		termsText.setText(ssBuilder);
    	termsText.setMovementMethod(LinkMovementMethod.getInstance());
  
		
	}
}
