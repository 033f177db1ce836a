package settings;

import android.os.Build;
import android.widget.CompoundButton;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;

import java.util.ArrayList;
import java.util.List;

import app.accounts.VpnManager;
import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dcp.ProxyTracker;
import app.notification.StatusManager;

/**
 * Presenter of the settings screen (app/main/settings/SettingsActivity): one row per feature the
 * UI shows, with its status and an on/off switch, and, when the configuration shows it
 * (FeatureUIConfig.showGlobalEnabledToggle), a first row switching all protection (ENABLED).
 * Turning a feature off is confirmed first; nothing can be switched while the management console
 * has disabled the client; Wi-Fi bonding needs Lollipop.
 */
public class VpnComponent extends ToolbarActivityPresenter {

    public static final int VIEW_TYPE_FEATURE = 0;

    public final ProxyTracker proxyTracker;
    public final FeatureManager featureManager;
    public final UiHelper uiHelper;
    public final StatusManager statusManager;
    public final VpnManager vpnManager;

    public VpnComponent(PreferenceApi flags, ProxyTracker proxyTracker, FeatureManager featureManager,
                        UiHelper uiHelper, StatusManager statusManager, VpnManager vpnManager) {
        setFlags(flags);
        this.proxyTracker = proxyTracker;
        this.featureManager = featureManager;
        this.uiHelper = uiHelper;
        this.statusManager = statusManager;
        this.vpnManager = vpnManager;
    }

    /** The settings screen has no settings button of its own. */
    @Override
    public boolean showSettingsButton() {
        return false;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    /** The features shown in the UI, in display order (hidden ones and the home tab left out). */
    public List<FeatureType> getFeatures() {
        List<FeatureType> features = new ArrayList<>();
        List<?> hidden = featureManager.getHiddenFeatures();
        for (Object o : featureManager.getAllFeatures()) {
            FeatureType feature = (FeatureType) o;
            if (feature != FeatureType.HOME && !hidden.contains(feature)) {
                features.add(feature);
            }
        }
        return features;
    }

    public int getFeatureCount() {
        return getFeatures().size();
    }

    public boolean hasGlobalRow() {
        return getGlobalConfig().getFeatureUI().isShowGlobalEnabledToggle();
    }

    /** Feature rows are type 0; the global row takes the next type (0 as well when it is the only kind). */
    public int getViewType(int position) {
        if (position == 0 && hasGlobalRow()) {
            return getFeatureCount() > 0 ? 1 : 0;
        }
        return VIEW_TYPE_FEATURE;
    }

    /** The feature of a list position; null for the global row or a position past the end. */
    public FeatureType getFeature(int position) {
        int index = hasGlobalRow() ? position - 1 : position;
        List<FeatureType> features = getFeatures();
        return index >= 0 && index < features.size() ? features.get(index) : null;
    }

    public void bindGlobalRow(GlobalViewHolder holder) {
        holder.name.setText(LocalizedTextConfig.get(CustomizableStrings.globalEnableDisable.name()));
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(flags.getBoolean(PrefKey.ENABLED));
        holder.toggle.setOnCheckedChangeListener((CompoundButton button, boolean on) -> onGlobalSwitched(on));
    }

    public void bindItem(final FeatureType feature, SettingViewHolder holder) {
        holder.name.setText(FeatureUIConfig.getFeatureDisplayName(feature));
        holder.status.setText(uiHelper.formatStatusText(statusManager.getStatusText(feature, statusManager.getStatus(feature, null))));
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(featureManager.isFeatureOn(feature));
        holder.toggle.setOnCheckedChangeListener((CompoundButton button, boolean on) -> onFeatureSwitched(feature, on));
    }

    public void onGlobalSwitched(boolean on) {
        if (isClientDisabled()) {
            return;
        }
        LOGGER.warn("Settings: all protection {}", on ? "on" : "off");
        flags.setBooleanPref(PrefKey.ENABLED, on);
        statusManager.setGlobalEnabled(on);
        settingsChanged();
    }

    public void onFeatureSwitched(final FeatureType feature, boolean on) {
        if (isClientDisabled()) {
            return;
        }
        if (on && feature == FeatureType.BOND && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sendToView(view -> ((SettingsView) view).showBondUnsupportedDialog(this::refresh));
            return;
        }
        if (on) {
            switchFeature(feature, true);
            return;
        }
        sendToView(view -> ((SettingsView) view).showTurnOffConfirmation(FeatureUIConfig.getFeatureDisplayName(feature),
                confirmed -> {
                    if (Boolean.TRUE.equals(confirmed)) {
                        switchFeature(feature, false);
                    } else {
                        refresh();
                    }
                }));
    }

    public void switchFeature(FeatureType feature, boolean on) {
        LOGGER.warn("Settings: {} {}", feature, on ? "on" : "off");
        featureManager.setFeatureEnabled(feature, on);
        settingsChanged();
    }

    /** A disabled client shows why and puts the switches back. */
    public boolean isClientDisabled() {
        if (!flags.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
            return false;
        }
        sendToView(view -> ((SettingsView) view).showClientDisabledDialog());
        refresh();
        return true;
    }

    public void settingsChanged() {
        sendToView(view -> ((SettingsView) view).notifySettingsChanged());
        refresh();
    }

    public void refresh() {
        sendToView(view -> ((SettingsView) view).refreshList());
    }
}
