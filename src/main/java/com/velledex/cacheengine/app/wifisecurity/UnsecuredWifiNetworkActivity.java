/*
 * Warns the user that the current Wi-Fi network is unsecured and offers to open the secure-wifi
 * screen to add security or subscribe. onCreate injects dependencies, fixes showPrompt, reads the
 * network identity from the launching intent's extras or, without extras, from the injected
 * helpers, then shows the add-security dialog and builds a connectivity receiver. onResume
 * registers that receiver and rechecks the connection, and onPause unregisters it, so that with
 * showPrompt set and outside test mode the activity closes once the connection reports secured.
 * Declining, cancelling or leaving writes a per-network warning value through queryWarningCount;
 * declining can also show a follow-up dialog about disabled warnings before the task is finished.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.core.ConnectionInfo;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.otp.LicenseHelper;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StringIds;
import app.resources3.StyleRes;
import app.subscription.SubscriptionListener;
import billing.mmc.MmcCommunications;
import client.ClientContext;

import broadcast.BroadcastHelper;

import java.util.ArrayList;

import javax.inject.Inject;
import org.slf4j.Logger;

public class UnsecuredWifiNetworkActivity extends AppCompatActivity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UnsecuredWifiNetworkActivity.class.getSimpleName());

    @Inject
    public CacheSettings wifiWarningHelper;
    @Inject
    public NetworkStateTracker wifiStateHolder;
    /**
     * Created at the end of onCreate; the register and unregister helpers skip their work while it
     * is still null.
     */
    public BroadcastReceiver connectivityReceiver;
    public IntentFilter connectivityFilter;
    public String ssid;
    public String bssid;
    @Inject
    public PreferenceApi featureFlags;
    /**
     * Set when the SSID extra equals "TEST"; it stops a secured connection from closing the
     * activity and leaves ssid and the network lists null.
     */
    public boolean testMode;
    /**
     * Decided once in onCreate; it controls checkbox visibility, whether decline and ignore write
     * a warning value, and whether connection changes can close the activity.
     */
    public boolean showPrompt;
    @Inject
    public ClientContext wifiActivityConfig;
    @Inject
    public UiHelper messageFormatter;
    @Inject
    public SubscriptionListener analyticsLogger;
    @Inject
    public DcpCacheState networkInfoProvider;

    /**
     * Raw lists taken from the launch extras; sendIntentWithExtras forwards them only when both
     * lists and ssid are non-null.
     */
    public ArrayList networkNames;
    public ArrayList networkBssids;

    public UnsecuredWifiNetworkActivity() {
        testMode = false;
        networkNames = null;
        networkBssids = null;
        ssid = null;
    }

    /**
     * Builds and shows the main dialog. With a billing config and no ENCRYPT license the add
     * button is styled as a subscribe button and the warning text is hidden; otherwise the button
     * keeps the add-security wording and the warning text gets a clickable range. Every path from
     * the buttons or the link starts the secure-wifi activity with action "subscribe" and finishes
     * this one.
     */
    public final void showAddSecurityDialog() {

        logger.warn("Showing addSecurityDialog SSID: {}", ssid);
        LayoutInflater inflater = LayoutInflater.from(this);
        View title_view = inflater.inflate(LayoutRes.add_security_dialog_title, null);

        ImageView icon = (ImageView) title_view.findViewById(IdRes.add_security_dialog_title_icon);
        icon.setImageResource(wifiActivityConfig.getAddSecurityIconRes());

        View addSecurityDialog = inflater.inflate(LayoutRes.add_security_dialog, null);

        TextView description = (TextView) addSecurityDialog.findViewById(IdRes.add_security_dialog_description);
        description.setText(UIHelper.toHtml(messageFormatter.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.joinedUnsecuredNetwork.name()))));

        TextView warningsForUnsecured = (TextView) addSecurityDialog.findViewById(IdRes.add_security_dialog_warnings_for_unsecured);

        Button addSecButton = (Button) addSecurityDialog.findViewById(IdRes.add_security_dialog_add_button);
        TextView declineSecButton = (TextView) addSecurityDialog.findViewById(IdRes.add_security_dialog_decline_button);

        final LinearLayout checkboxParent = (LinearLayout) addSecurityDialog.findViewById(IdRes.add_security_dialog_checkbox_parent);
        final CheckBox toggle = (CheckBox) addSecurityDialog.findViewById(IdRes.add_security_dialog_checkbox);

        TextView labelView = (TextView) addSecurityDialog.findViewById(IdRes.do_not_warn_label);

        declineSecButton.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceedWithout.name())));
        labelView.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dontWarnMe.name())));

        // The listener only logs analytics; the checked state itself is read later by the add and
        // decline buttons.
        if (showPrompt) {
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String eventType;
                    if (isChecked) {
                        eventType = "2.25 - Unsecured Wifi prompt - Checkbox ON Do not warn me about this unsecured wifi network";
                    } else {
                        eventType = "2.26 - Unsecured Wifi prompt - Checkbox OFF Do not warn me about this unsecured wifi network";
                    }
                    analyticsLogger.onTimedEvent("UnsecuredWifiNetworkActivity", eventType, null, -1L);
                }
            });
        } else {
            checkboxParent.setVisibility(View.GONE);
        }

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

        // "Add Security" opens the subscribe screen, so it is styled like the subscribe buttons
        if (billingConfig != null && !LicenseHelper.isFeatureAvailable(featureFlags, FeatureType.ENCRYPT)) {
            // An empty subscribe text from the billing config falls back to the localized
            // add-security string.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonText())) {
                addSecButton.setText(billingConfig.getSubscribeButtonText());
            } else {
                addSecButton.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.addSecurity.name())));
            }

            // Colour precedence: the billing override, then the branding button colours when a
            // branding text colour is set, otherwise the layout's own styling.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
                addSecButton.setBackgroundColor(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
                addSecButton.setTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
            } else if (!StringUtils.isEmpty(brandingConfig.getButtonEnabledTextColorHex())) {
                addSecButton.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
                addSecButton.setTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
            }

            // In this subscribe branch the checkbox state is not read, so no warning value is
            // written before leaving.
            addSecButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UnsecuredWifiNetworkActivity.this, getSecureWifiActivityClass());
                    intent.putExtra("action", "subscribe");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendIntentWithExtras(intent);
                    finish();
                }
            });
            warningsForUnsecured.setVisibility(View.GONE);
        } else {
            // Only the background colour is set here; the text colour comes from the layout.
            addSecButton.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.addSecurity.name())));
            addSecButton.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
            addSecButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A checked box writes the configured limit as this network's value before
                    // opening the secure-wifi screen; an unchecked box writes nothing here.
                    if (toggle.isChecked()) {
                        queryWarningCount(wifiWarningHelper.getWarningCount());
                    }
                    analyticsLogger.onTimedEvent("UnsecuredWifiNetworkActivity", "02 – Unsecured WiFi prompt – Add Security", null, -1L);

                    Intent intent = new Intent(v.getContext(), getSecureWifiActivityClass());
                    intent.putExtra("action", "subscribe");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendIntentWithExtras(intent);
                    finish();
                }
            });

            // The warning text is read from resources, while the link offsets below are fixed
            // numbers, so the two must match.
            String warningText = getResources().getString(StringIds.warning_unsecured_network);
            SpannableString warningToggler = new SpannableString(warningText);

            // Makes a fixed range of the warning text clickable
            ClickableSpan warningClickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    analyticsLogger.onTimedEvent("UnsecuredWifiNetworkActivity", "2.30 - Unsecured Wifi prompt - Warning options", null, -1L);

                    Intent intent = new Intent(widget.getContext(), getSecureWifiActivityClass());
                    intent.putExtra("action", "subscribe");
                    intent.putExtra("open_options", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendIntentWithExtras(intent);
                    finish();
                }
            };

            // Fixed offsets 78 to 93 are only applied when the localized warning string is long
            // enough; a shorter translation gets no link. A changed wording moves the link.
            if (warningText.length() >= 93) {
                warningToggler.setSpan(warningClickable, 78, 93, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            warningsForUnsecured.setVisibility(View.VISIBLE);
            warningsForUnsecured.setText(warningToggler);
            warningsForUnsecured.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Declining logs a failed outcome and, when showPrompt is set, writes a warning value
        // whose returned count decides between the warnings-disabled dialog and finishing the
        // task.
        declineSecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                analyticsLogger.onSuccess(false);

                if (showPrompt) {
                    int count;

                    // Example with a limit of 3: checked writes 3, but the checked box rules out
                    // the follow-up dialog, so the task finishes; unchecked writes 1, and the
                    // dialog appears only if setWarningChoice returns 3 or more. With ssid null
                    // the count is 0.
                    if (toggle.isChecked()) {
                        count = queryWarningCount(wifiWarningHelper.getWarningCount());
                    } else {
                        count = queryWarningCount(1);
                    }

                    // Show the warnings-disabled dialog once the count reaches the limit, unless the box is checked or the prompt is hidden
                    if (count >= wifiWarningHelper.getWarningCount() && !toggle.isChecked() && !MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI().isHideDoNotWarnListPrompt()) {
                        showWarningsDisabledDialog();
                    } else {
                        finishTask();
                    }
                } else {
                    finishTask();
                }
            }
        });

        // Because the dialog is cancelable, back or an outside touch goes through ignoreWarning,
        // which finishes the task.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog));
        builder.setView(addSecurityDialog)
                .setCustomTitle(title_view)
                .setCancelable(true)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                ignoreWarning();
                            }
                        }
                )
                .show();
    }

    /**
     * Writes rather than reads: it stores newValue for the current ssid and bssid and returns what
     * setWarningChoice returns. With ssid null nothing is stored and 0 is returned; bssid stays
     * null whenever the activity was started with extras.
     */
    public final int queryWarningCount(int newValue) {
        int status = 0;

        if(ssid != null) {
            status = wifiWarningHelper.setWarningChoice(ssid, bssid, newValue);
        }

        return status;
    }
    
    public final void finishTask() {
        // Finishes the activity and also removes its task from the recent-tasks list.
        finishAndRemoveTask();
    }

    public Class getSecureWifiActivityClass() {
        // The target screen class comes from the injected ClientContext, so every subscribe path
        // opens whatever class it reports.
        return wifiActivityConfig.getSecureWifiActivityClass();
    }

    /**
     * The network lists and SSID are forwarded only when all three are non-null, so a test launch
     * or a launch without extras passes only the analytics tag. networkNames is copied into a new
     * list and networkBssids is passed as it stands.
     */
    public final void sendIntentWithExtras(Intent intent) {
        if ((networkNames != null) && (networkBssids != null) && (ssid != null)) {
            intent.putExtra(MmcCommunications.PRODUCTS_TABLE, new ArrayList(networkNames));
            intent.putExtra(MmcCommunications.LICENSES_TABLE, networkBssids);

            intent.putExtra(MmcCommunications.SSID_KEY, ssid);
        }

        intent.putExtra("analytics_flow_tag", "unsecured_dialog");
        startActivity(intent);
    }

    /**
     * Refreshes the tracked connection before reading the current slot, so the secured check below
     * uses the refreshed state; it runs from onResume and from the connectivity receiver.
     */
    public final void onConnectionChanged() {
        wifiStateHolder.refreshConnection(false);

        if (showPrompt) {
            ConnectionInfo connectionInfo = networkInfoProvider.getCurrentSlot();
            logger.warn("onConnectionChanged: connectionType={} isSecured={}", connectionInfo.getConnectionType(), connectionInfo.isSecured());

            // In test mode a secured connection leaves the prompt open.
            if (!testMode && (connectionInfo.isSecured() == true)) {
                logger.warn("onConnectionChanged: connectionType={}, isSecured={}",
                        connectionInfo.getConnectionType(), connectionInfo.isSecured());
                finishTask();
            }
        }
    }

    public final void registerConnectivityReceiver() {
        if (null != connectivityReceiver) {
            // Registered on the application context with the flag from BroadcastHelper, and paired
            // with unregisterConnectivityReceiver in onPause.
            BroadcastHelper.registerReceiver(getApplicationContext(),
                    connectivityReceiver, connectivityFilter, true);
        }
    }

    public final void unregisterConnectivityReceiver() {
        if (null != connectivityReceiver) {
            BroadcastHelper.unregisterReceiver(this, connectivityReceiver);
        }
    }

    /**
     * Shared by the dialog's cancel listener and onUserLeaveHint. It writes 1 only when showPrompt
     * is set and, unlike decline, never checks the limit before finishing the task.
     */
    public final void ignoreWarning() {
        analyticsLogger.onTimedEvent("UnsecuredWifiNetworkActivity", "02 – Unsecured WiFi prompt – Ignore", null, -1L);
        if (showPrompt) {
            queryWarningCount(1);
        }

        finishTask();
    }
    
    /**
     * Explains that warnings are off for this network and links to the do-not-warn list; the Got
     * it button closes the dialog and the task.
     */
    public final void showWarningsDisabledDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View titleView = inflater.inflate(LayoutRes.dialog_title, null);
        View dialogView = inflater.inflate(LayoutRes.remove_warnings_dialog, null);

        TextView descriptionView = (TextView) dialogView.findViewById(IdRes.remove_warnings_dialog_description);

        String gotoCustomizePage = getResources().getString(StringIds.warning_disabled_detailed);
        // String.replace swaps every "?" in the resource text for the SSID, or for an empty string
        // when ssid is null.
        gotoCustomizePage = gotoCustomizePage.replace("?", ssid == null ? "" : ssid);

        SpannableString ss = new SpannableString(gotoCustomizePage);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                Intent intent = new Intent(tv.getContext(), DoNotWarnListActivity.class);
                sendIntentWithExtras(intent);
            }
        };

        // The link covers the final 16 characters of the substituted text, so its position follows
        // the end of the string whatever SSID length was inserted. Tapping it opens the list
        // without finishing this activity.
        ss.setSpan(clickableSpan, ss.length() - 16, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        descriptionView.setText(ss);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        Button gotItButton = (Button) dialogView.findViewById(IdRes.remove_warnings_dialog_gotit_button);
        gotItButton.setText(StringIds.gotit);

        TextView title = (TextView) titleView.findViewById(IdRes.dialog_title_text);
        title.setText(StringIds.warning_disabled);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog));
        builder.setView(dialogView)
                .setCustomTitle(titleView)
                .setCancelable(true);
        // The shown dialog is kept so the Got it listener, attached after show, can dismiss it
        // before finishing the task.
        final AlertDialog dialog = builder.show();

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishTask();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppComponent mAppComponent = (AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent();
        // Injection must come first, since showPrompt, the extras fallback and the dialog all use
        // injected fields.
        mAppComponent.inject(this);

        showPrompt = ConnectionModeHelper.shouldShowPrompt(this, featureFlags);

        setContentView(LayoutRes.unsecured_wifi_network_activity);

        Bundle extras = getIntent().getExtras();
        // Extras take priority: "TEST" only switches on test mode, while any other value fills the
        // lists and ssid but leaves bssid null.
        if (extras != null) {
            if ("TEST".equals(extras.getString(MmcCommunications.SSID_KEY))) {
                testMode = true;
            } else {
                networkNames = (ArrayList) extras.getSerializable(MmcCommunications.PRODUCTS_TABLE);
                networkBssids = (ArrayList) extras.getSerializable(MmcCommunications.LICENSES_TABLE);
                ssid = extras.getString(MmcCommunications.SSID_KEY);
            }
        } else {
            // Without extras the SSID comes from the warning helper and the BSSID from the current
            // connection slot; the lists stay null, so nothing is forwarded.
            ssid = wifiWarningHelper.getValue();
            bssid = networkInfoProvider.getCurrentSlot().getBssid();
        }
        // The dialog is shown before the receiver exists; the receiver is registered later, in
        // onResume.
        showAddSecurityDialog();

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    onConnectionChanged();
                }
            }
        };

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only getIntent is updated: extras are read in onCreate alone, so a new intent changes
        // neither ssid nor the dialog that is already shown.
        setIntent(intent);
    }

    public void onResume() {
        super.onResume();

        analyticsLogger.onError(getClass().getSimpleName());

        registerConnectivityReceiver();
        // The connection is also checked right away after registering, not only when a broadcast
        // arrives.
        onConnectionChanged();
    }

    public void onPause() {
        super.onPause();

        unregisterConnectivityReceiver();
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving the activity, for example by pressing Home, counts as ignoring the warning: it
        // writes 1 when showPrompt is set and finishes the task.
        ignoreWarning();
    }
}
