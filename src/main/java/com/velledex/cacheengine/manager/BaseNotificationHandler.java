/*
 * Shared notification logic for UI helpers. It drops update-only status notifications that are not
 * shown, expands %% placeholders, and builds status text. To build that text it may append compact
 * statistics, then fills in the feature name and verb from the global feature UI config. It tracks
 * screen state as a tri-state Boolean and keeps the FeatureManager and ConnectionMonitor handed in
 * through setters. isPresent, reportStatus and getPlaceholders come from UiHelper or a subclass,
 * not from this class.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.ConnectionMonitor;
import app.core.PreferenceApi;
import app.stats3.RemReportContext;
import placeholders.PlaceholderFormatter;
import client.ClientContext;

import org.slf4j.Logger;

public abstract class BaseNotificationHandler extends UiHelper {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BaseNotificationHandler.class.getSimpleName());

    public FeatureManager cacheEngineRef = null;
    public ConnectionMonitor notificationRef = null;
    public PreferenceApi appContextRef;
    public ClientContext networkTypeRef;
    /**
     * Null means no screen state has been reported yet. isScreenOn treats null as off, and the
     * first setScreenOn call always records the value and returns true.
     */
    public Boolean screenOn = null;

    public BaseNotificationHandler(PreferenceApi appContext, ClientContext networkType) {
        appContextRef = appContext;
        networkTypeRef = networkType;
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // UiHelper Overrides
    /////////////////////////////////////////////////////////////////////////////
    

    @Override
    public boolean notifyStatus(NotificationType statusId, String title, String text, boolean stickyAlert, boolean repeatAlert, boolean updateOnly) {

        // An update-only call for a notification that is not currently present is dropped and
        // returns false, so an update never creates a new notification.
        if (updateOnly && !isPresent(statusId)) {
            LOG.info("Skipping updating notification not present, id={}", statusId);
            return false;
        }

        reportStatus(statusId, title, text, stickyAlert, repeatAlert);
        
        return true;
    }

    public void setCacheEngine(FeatureManager cacheEngine) {
        cacheEngineRef = cacheEngine;
    }
    
    
    @Override
    public String expandPlaceholders(String text) {
        if (text == null) return "";
        
        // Text without %% is returned unchanged without calling the formatter; null text becomes
        // an empty string.
        if (!text.contains("%%")) return text;
        
        return PlaceholderFormatter.expand(text, getPlaceholders());
    }
    
    
    @Override
    public void setNotificationHandler(ConnectionMonitor notifier) {
        this.notificationRef = notifier;
    }

    
    @Override
    public boolean isScreenOn() {
        return screenOn == Boolean.TRUE;
    }
    
    @Override
    public String formatStatus(String baseStatus, boolean blockExtInfo, BaseStatusApi stats, PreferenceApi settings) {
        // Compact stats go on a new line only when blockExtInfo is set and either a REM report is
        // active or settings are ready, and only if the stats text is non-empty.
        if (blockExtInfo && (RemReportContext.isRemReport() || settings.isReady())) { 
            String statTxt = stats.toStringMin();
            if (statTxt.length() > 0) {
                baseStatus = baseStatus + "\n" + statTxt;
            }
        }
        
        String expanded = expandPlaceholders(baseStatus);
        
        try {
            // If the feature has no UI config, the error is reported and the text comes back with
            // its %%FEATURE%% and %%FEATUREVERB%% tokens left in place.
            FeatureUIConfig.BaseFeatureUIConfig uiConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(stats.getUiFeature());
            expanded = expanded.replaceAll("%%FEATURE%%", uiConfig.getFeatureName());
            expanded = expanded.replaceAll("%%FEATUREVERB%%", uiConfig.getVerb());
        } catch (NotFoundException e) {
            RemReportContext.reportError(false, e.getMessage());
        }
        
        return expanded;
    }

    @Override
    public boolean setScreenOn(boolean on) {
        if (screenOn != null && screenOn == on) return false;
        
        LOG.warn("SCREEN: scr-{}", on ? "on" : "off");
        
        screenOn = on;
        
        return true;
    }
    
}
