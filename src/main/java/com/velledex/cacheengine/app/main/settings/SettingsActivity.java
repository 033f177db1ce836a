/*
 * Shows the settings list. It is filled by SettingsListAdapter, which takes its row count, row
 * types, items and binding from the VpnComponent presenter and keeps no items of its own.
 * refreshList runs on each resume: it builds the adapter once, and on later calls only asks the
 * list to rebind. The presenter asks this view to show the bond-unsupported, turn-off confirmation
 * and client-disabled dialogs. Their button clicks go through the static handlers at the bottom.
 */
package com.velledex.cacheengine.app.main.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.utilities.SimpleCallbackAPI;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.activation.Foregrounder;

import app.core.FeatureType;
import app.core.PreferenceApi;

import app.dcp.ProxyTracker;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

import settings.GlobalViewHolder;
import settings.SettingViewHolder;
import settings.SettingsView;
import settings.VpnComponent;

import app.notification.StatusManager;

import styling.SetupStyler;

import versions.VersionNames;

import app.accounts.VpnManager;

import javax.inject.Inject;

/**
 * Settings screen
 */
public class SettingsActivity extends BaseToolbarActivity<SettingsView, VpnComponent> implements SettingsView {

    /**
     * Each of these six injected fields is passed to the presenter in createPresenter, so they
     * must be set by injectDependencies before the presenter is created.
     */
    @Inject
    public PreferenceApi featureFlags;
    @Inject
    public ProxyTracker settingsRepository;
    @Inject
    public FeatureManager clientManager;
    /**
     * Also used to translate the client-disabled dialog text.
     */
    @Inject
    public UiHelper adminPolicy;
    /**
     * Also handed to Foregrounder whenever settings change.
     */
    @Inject
    public StatusManager syncManager;

    /**
     * Also used by onSettingsRequested to report a change.
     */
    @Inject
    public VpnManager navigator;

    /**
     * Bound in bindViews. refreshList calls setAdapter on it, so bindViews must have run before
     * the first refresh.
     */
    public ListView listView;
    /**
     * Null until the first refreshList, then kept for the life of the activity.
     */
    public SettingsListAdapter settingsAdapter;

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_settings_main;
    }

    @Override
    public void injectDependencies() {
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        listView = (ListView) findViewById(IdRes.list_view);
    }

    // ----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.configure.name()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume lets the rows reflect any state that changed while the screen
        // was in the background.
        refreshList();
    }

    @Override
    public VpnComponent createPresenter() {
        return new VpnComponent(featureFlags, settingsRepository, clientManager, adminPolicy, syncManager, navigator);
    }

    @Override
    public boolean showToolbarMenu() {
        return false;
    }

    @Override
    public void refreshList() {
        // The first call creates and attaches the adapter. Later calls only notify, so the
        // ListView rebinds its rows from the presenter's current data and keeps its scroll
        // position.
        if (settingsAdapter == null) {
            settingsAdapter = new SettingsListAdapter(this, getPresenter());
            listView.setAdapter(settingsAdapter);
        } else {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    // ----------------------------------------------------------------------

    public static class SettingsListAdapter extends ArrayAdapter<FeatureType> {
        /**
         * The super constructor is given no objects, so its internal array stays empty. getCount
         * and getItem are overridden to read from this presenter instead.
         */
        public final VpnComponent presenter;

        public SettingsListAdapter(Context context, VpnComponent presenter) {
            super(context, LayoutRes.item_setting_main);
            this.presenter = presenter;
        }

        /**
         * Example: 3 features plus a global row gives 1 + 1 = 2 types; no features and no global
         * row gives max(1, 0) = 1.
         */
        @Override
        public int getViewTypeCount() {
            // One type for feature rows and one for the global row. With no features and no global
            // row this still returns 1, the minimum ListView expects.
            return Math.max(1, (presenter.getFeatureCount() > 0 ? 1 : 0)

                    + (presenter.hasGlobalRow() ? 1 : 0));
        }

        @Override
        public int getItemViewType(int position) {
            // The presenter picks each row's type. ListView requires values from 0 to
            // getViewTypeCount() minus 1.
            return presenter.getViewType(position);
        }

        @Override
        public int getCount() {
            // Example: 4 features with a global row gives 5 rows, with the global row at position
            // 0, as getView expects.
            return presenter.getFeatureCount()

                    + (presenter.hasGlobalRow() ? 1 : 0);
        }

        @Override
        public FeatureType getItem(int position) {
            // The raw list position is passed on unchanged, so the presenter itself must allow for
            // the global row sitting at position 0.
            return presenter.getFeature(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Is this the "Global" row?
            if (position == 0 && presenter.hasGlobalRow()) {
                // The global row is inflated afresh on every call and never tagged. Any recycled
                // convertView passed in here is discarded.
                convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_setting_global, parent, false);
                GlobalViewHolder holder = new GlobalViewHolder(convertView);
                presenter.bindGlobalRow(holder);
                return convertView;
            }

            SettingViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_setting_main, parent, false);
                holder = new SettingViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // This cast relies on ListView only recycling views of the same type. It holds
                // only if the presenter reports the global row with a different view type from the
                // feature rows.
                holder = (SettingViewHolder) convertView.getTag();
            }

            FeatureType feature = getItem(position);
            // When the presenter returns no feature for this position, binding is skipped and the
            // row keeps whatever it last showed.
            if (feature != null) {
                presenter.bindItem(feature, holder);
            }

            return convertView;
        }
    }

    @Override
    public void showBondUnsupportedDialog(Runnable onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message template takes two formatted version names: first the Lollipop level, then
        // the SDK level the device is running.
        String bondUnsupportedMessage = String.format(
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedMessage.name()),
                VersionNames.format(Build.VERSION_CODES.LOLLIPOP),
                VersionNames.format(android.os.Build.VERSION.SDK_INT));
        // setCancelable(false) blocks back presses and outside taps, so the dialog can only be
        // left through OK, which runs onClick.
        builder.setTitle(UIHelper.toHtml(
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedTitle.name())))
                .setCancelable(false)
                .setMessage(UIHelper.toHtml(bondUnsupportedMessage))
                .setPositiveButton(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name())),
                        (dialog, which) -> invokeCallback(onClick, dialog, which));
        final Dialog dialog = builder.create();
        dialog.show();
        // Styled after show(), because an AlertDialog creates its buttons only when it is shown.
        SetupStyler.applyStyle(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
    }

    @Override
    public void notifySettingsChanged() {
        // Passes this activity, the injected status manager and a reason string to Foregrounder.
        Foregrounder.updateStatus(this, syncManager, "settings changed");
    }

    @Override
    public void showTurnOffConfirmation(String appName, SimpleCallbackAPI<Boolean> onCompleted) {
        // setCancelable(false) leaves only the two buttons: OK reports true and Cancel reports
        // false. onCompleted is therefore answered only through one of them, and each handler
        // dismisses the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle("")
                .setMessage(UIHelper.toHtml(String.format(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.turnOffConfirmation.name()), appName)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name())),
                        (dialog2, whichButton) -> confirmTurnOff(onCompleted, dialog2, whichButton))
                .setNegativeButton(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCancel.name())),
                        (dialog1, whichButton) -> cancelTurnOff(onCompleted, dialog1, whichButton))
                .setCancelable(false).create();
        dialog.show();
        SetupStyler.applyStyle(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), true, true, true);
    }

    @Override
    public void showClientDisabledDialog() {

        // The title and text both pass through adminPolicy.translate before HTML conversion. OK
        // just dismisses the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(UIHelper.toHtml(
                adminPolicy.translate(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.clientDisabledByAdminTitle.name()))))
                .setMessage(UIHelper.toHtml(
                        adminPolicy.translate(
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.clientDisabledByAdminText.name()))))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(UIHelper.toHtml(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name())),
                        (dialog1, whichButton) -> dismissDialog(dialog1, whichButton)).create();
        dialog.show();
        SetupStyler.applyStyle(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), true, true, true);
    }

    // --------------------------------------------------------------------------
    // STATIC DIALOG HANDLERS
    // --------------------------------------------------------------------------

    public static void invokeCallback(Runnable onCompleted, DialogInterface dialogInterface, int which) {
        // The signature is the DialogInterface.OnClickListener arguments with a leading callback,
        // so a lambda can forward to it. The button press itself closes the dialog.
        onCompleted.run();
    }

    public static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    public static void confirmTurnOff(SimpleCallbackAPI<Boolean> onCompleted, DialogInterface dialog, int whichButton) {
        // The callback runs before dismiss, so the dialog is still showing while it runs.
        onCompleted.callback(true);
        dialog.dismiss();
    }

    public static void cancelTurnOff(SimpleCallbackAPI<Boolean> onCompleted, DialogInterface dialog, int whichButton) {
        // Same order as confirmTurnOff, but reports false.
        onCompleted.callback(false);
        dialog.dismiss();
    }

    @Override
    public void onSettingsRequested() {
        // Passes this activity to navigator, which handles the change notice.
        navigator.notifyChange(this);
    }
}
