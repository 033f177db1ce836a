/*
 * Shows a non-cancelable dialog warning about a possible MITM on a network, whose name comes from
 * the launching intent's extras or, without extras, from the injected CacheSettings value. The
 * disconnect button records an analytics event, asks the SessionTracker to disconnect and
 * finishes. The dismiss button passes the name to allowMitm and finishes. A connectivity receiver
 * registered on the application context finishes the activity once the current network name
 * differs from the warned one. Both finish paths unregister that receiver first, and onDestroy
 * unregisters it again.
 */
package com.velledex.cacheengine.ui.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import broadcast.BroadcastHelper;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.core.PreferenceApi;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StyleRes;
import javax.inject.Inject;
import session.SessionTracker;
import app.subscription.SubscriptionListener;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * Alert user that there is potential MITM situation. Let user choose either
 * disconnect or continue.
 */
public class MITMWarningActivity extends AppCompatActivity {

	public static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(MITMWarningActivity.class.getSimpleName());

	@Inject
	public SessionTracker mitmController;

	@Inject
	public SubscriptionListener analytics;

	@Inject
	public CacheSettings networkState;

	public PreferenceApi sharedPrefs;

	@Inject
	public NetworkStateTracker connectionState;


	public com.velledex.agent.messaging.model.ProductForClient product = null;
	public ArrayList unusedList = null;

	/**
	 * Built once in onCreate and reused afterwards: onStop dismisses it and onResume shows it
	 * again.
	 */
	public AlertDialog warningDialog;
	/**
	 * Null until onCreate registers it, and never cleared afterwards, so a later unregister call
	 * still reaches the helper.
	 */
	public BroadcastReceiver connectionReceiver;
	public String ssid = null;

	/**
	 * Static bridges through which the anonymous receiver and click listener reach this instance's
	 * state and private methods.
	 */
	public static String getSsid(MITMWarningActivity mitmactivity) {
		return mitmactivity.ssid;
	}

	public static void notifyConnectionChange(
			MITMWarningActivity mitmactivity) {
		mitmactivity.onConnectionChange();
	}

	public static void finishAfterDisconnect(MITMWarningActivity mitmactivity) {
		mitmactivity.doFinish();
	}

	/**
	 * Unregisters before finishAndRemoveTask so the application-context receiver stops firing for
	 * a closing activity; finishAndRemoveTask also drops the task from the recent-apps list.
	 */
	private void doFinish() {
		LOGGER.warn("doFinish");
		unregisterConnectionReceiver();
		finishAndRemoveTask();
	}

	/**
	 * The connection state is refreshed and read only to be logged; the activity finishes whatever
	 * the result.
	 */
	private void onConnectionChange() {
		connectionState.refreshConnection(false);
		boolean isConnected = connectionState.isConnected();
		LOGGER.warn("MITM activity onConnectionChange isConnected: {} isCelluar: {}",
				isConnected, connectionState.getConnectionType().equals(
						ConnectionType.CELLULAR));
		doFinish();
	}
	/**
	 * Runs from doFinish and again from onDestroy, so the second call may find the receiver
	 * already gone; an IllegalArgumentException from that is logged and swallowed.
	 */
	private void unregisterConnectionReceiver() {
		if (connectionReceiver != null) {
			try {
				BroadcastHelper.unregisterReceiver(getApplicationContext(), connectionReceiver);
				LOGGER.warn("MITM connectionReceiver unRegistered");
			} catch (IllegalArgumentException e) {
				LOGGER.warn("MITM receiver not registered");
			}
		}
	}

	public final AlertDialog createWarningDialog() {

		LOGGER.warn("showing MITMWarningDialog");

		final LayoutInflater inflater = LayoutInflater.from(this);
		View inflate = inflater.inflate(
				LayoutRes.mitm_warning_dialog_title, null);
		((TextView) inflate
				.findViewById(IdRes.mitm_warning_dialog_title_text))
				.setText(UIHelper.toHtml(MoboConfigInstance.get().getGlobal()
						.getMitmConfig().getMitmDialogHeading()));

		View layout = inflater.inflate(LayoutRes.mitm_warning_dialog, null);

		TextView description = (TextView) layout
				.findViewById(IdRes.mitm_warning_dialog_description);
		// Builds the bold lead-in of the body: for the name Cafe the bold part reads Cafe Wi-Fi,
		// followed by the configured body text; a blank name drops the Wi-Fi suffix.
		String ssidStr = this.ssid
				+ (UIHelper.isNotBlank(this.ssid) ? " Wi-Fi</b> "
						: "</b> ");

		description.setText(UIHelper.toHtml("<b>" + ssidStr
				+ MoboConfigInstance.get().getGlobal().getMitmConfig()
						.getMitmDialogBody()));

		Button disconnectButton = (Button) layout
				.findViewById(IdRes.mitm_warning_dialog_disconnect_button);
		disconnectButton.setText(UIHelper.toHtml(MoboConfigInstance.get()
				.getGlobal().getMitmConfig().getMitmDialogDisconnect()));

		TextView cancelButton = (TextView) layout
				.findViewById(IdRes.mitm_warning_dialog_cancel_button);
		cancelButton.setText(UIHelper.toHtml(MoboConfigInstance.get()
				.getGlobal().getMitmConfig().getMitmDialogDismiss()));

		disconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				analytics.onTimedEvent(
						"MITMWarningActivity", "MITM Disconnect from SSID", null, -1L);

				LOGGER.warn("user choose to disconnect from MITM");
				mitmController.disconnect();

				finishAfterDisconnect(MITMWarningActivity.this);

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allowPossibleMitm();
			}
		});

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, StyleRes.myDialog));

		// Not cancelable, so Back and outside taps leave it up; it goes away only when a button
		// finishes the activity or when onStop dismisses it.
		alertBuilder.setCancelable(false);
		// show() both creates and displays the dialog; the returned instance is kept so onResume
		// can redisplay it.
		AlertDialog dlg = alertBuilder.setView(layout).setCustomTitle(inflate).show();

		return dlg;
	}

	public void allowPossibleMitm() {
		// user has decided to cancel the warning dialog and allow MITM
		LOGGER.warn("user cancelled MITM dialog for: {} allowing possible MITM",this.ssid);
		this.mitmController.allowMitm(this.ssid);
		doFinish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The injection right after super.onCreate must come before any use of networkState,
		// mitmController, analytics or connectionState below.
		super.onCreate(savedInstanceState);

		((AppComponent) ComponentProvider.INSTANCE.getComponent(getApplicationContext()).component())
				.inject(this);

		setContentView(LayoutRes.mitm_warning_activity);

		Bundle extras = getIntent().getExtras();
		// With extras, the name is whatever SSID_KEY holds, which is null when the key is absent;
		// only a launch without extras falls back to the tracked value.
		if (extras != null) {
			this.ssid = extras.getString(billing.mmc.MmcCommunications.SSID_KEY);
		} else {
			this.ssid = networkState.getValue();
		}
		LOGGER.warn("MITM from SSID: {}",ssid);
		this.warningDialog = createWarningDialog();

		this.connectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					LOGGER.warn("MITMActivity detected connection change MITM notify SSID: {}, current SSID: {} ",
							getSsid(MITMWarningActivity.this),networkState.getValue());
					// A broadcast for the same network name leaves the warning up; only a change
					// of name closes it.
					if (!getSsid(MITMWarningActivity.this)
							.equals(networkState.getValue()) ) {

						notifyConnectionChange(MITMWarningActivity.this);
					} else {
						LOGGER.warn("MITM activity, CONNECTIVITY_ACTION received for same SSID");
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Registered on the application context, so doFinish and onDestroy unregister it there or it
		// outlives the activity.
		BroadcastHelper.register(getApplicationContext(),
				this.connectionReceiver, filter, true);

	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The name is read only in onCreate, so a new intent replaces getIntent() without changing
		// the dialog text.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		LOGGER.warn("MITM onResume");
		if (!this.warningDialog.isShowing()) {
			LOGGER.warn("MITM alert dialog box not showing: SHOW!!!");
			this.warningDialog.show();
		}
		analytics.onError(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		// Dismissed before super.onStop so the dialog window does not outlive the visible
		// activity; onResume shows it again.
		this.warningDialog.dismiss();
		super.onStop();
		LOGGER.warn("MITM Dialog: onStop()");
	}

	@Override
	public void onDestroy() {
		// Covers exits that skip doFinish, such as the system destroying the activity.
		unregisterConnectionReceiver();
		super.onDestroy();
	}
}
