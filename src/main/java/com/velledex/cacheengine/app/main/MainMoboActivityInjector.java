/*
 * Static setters that copy dependencies into the fields of a MainMoboActivity, one field per
 * method, for use with Dagger member injection. Each method takes the activity and a single value
 * and assigns it directly, with no check, conversion or return value, so each field holds exactly
 * the object passed in. No setter reads another field or relies on another having run first, so
 * they can be called in any order, and calling one again replaces the earlier value. Because the
 * writes reach straight into the activity, its fields must stay visible from this package for this
 * class to compile.
 */
package com.velledex.cacheengine.app.main;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.manager.EventBus;

import dagger.MembersInjector;

import objectstore.ObjectStoreManager2;

import app.subscription.SubscriptionListener;

import billing.AbstractProductManagerFactory;

import app.problemreport.PlatformRestrictions;
import app.problemreport.ProblemReporterSubmitter;

import client.ClientContext;

import auth.provider.DeeplinkHandlerProvider;

import app.notification.StatusManager;

import permissions.PermResultHandlerFactory;

import app.accounts.AuthManager;

import app.core.VpnController;
import app.core.ControlMessageFactory;
import app.core.PreferenceApi;
import app.core.TrialUtils;

import app.cache3.ActivityMonitor;
import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;

/**
 * The class is abstract and so cannot be instantiated; callers reach its static methods through
 * the class name. MembersInjector is implemented as a raw type, with no type argument tying it to
 * MainMoboActivity.
 */
public abstract class MainMoboActivityInjector implements MembersInjector {
    public static void injectActivityManager(MainMoboActivity activity, ActivityMonitor activityManager) {
        // A null argument is stored as is and leaves the field null. The same holds for every
        // setter in this class.
        activity.activityManager = activityManager;
    }

    public static void injectAnalyticsManager(MainMoboActivity activity, SubscriptionListener analyticsManager) {
        activity.analyticsManager = analyticsManager;
    }

    public static void injectAuthManager(MainMoboActivity activity, AuthManager authManager) {
        activity.authManager = authManager;
    }

    public static void injectClientContext(MainMoboActivity activity, ClientContext clientContext) {
        activity.clientContext = clientContext;
    }

    public static void injectDeepLinkHandlerFactory(MainMoboActivity activity, DeeplinkHandlerProvider deepLinkHandlerFactory) {
        activity.deepLinkHandlerFactory = deepLinkHandlerFactory;
    }

    public static void injectEventBus(MainMoboActivity activity, EventBus eventBus) {
        activity.eventBus = eventBus;
    }

    public static void injectFeatureManager(MainMoboActivity activity, FeatureManager featureManager) {
        activity.featureManager = featureManager;
    }

    /**
     * Some names do not follow their types. Here gpsLocation receives a VpnController,
     * analyticsManager takes a SubscriptionListener and telephonyManager a DeviceInfo, so callers
     * must pass the declared type, whatever the name suggests.
     */
    public static void injectGpsLocation(MainMoboActivity activity, VpnController gpsLocation) {
        activity.gpsLocation = gpsLocation;
    }

    public static void injectMmcCommunications(MainMoboActivity activity, ControlMessageFactory mmcCommunications) {
        activity.mmcCommunications = mmcCommunications;
    }

    public static void injectMoboSharedPrefs(MainMoboActivity activity, PreferenceApi moboSharedPrefs) {
        activity.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectObjectStoreManager(MainMoboActivity activity, ObjectStoreManager2 objectStoreManager) {
        activity.objectStoreManager = objectStoreManager;
    }

    public static void injectPermResultHandlerFactory(MainMoboActivity activity, PermResultHandlerFactory permResultHandlerFactory) {
        activity.permResultHandlerFactory = permResultHandlerFactory;
    }

    public static void injectPlatformRestrictions(MainMoboActivity activity, PlatformRestrictions platformRestrictions) {
        activity.platformRestrictions = platformRestrictions;
    }

    /**
     * Two fields of the same type ProblemReportService are filled separately, prHelper and
     * problemReportHelper. Each setter writes only its own field, so binding one leaves the other
     * untouched.
     */
    public static void injectPrHelper(MainMoboActivity activity, ProblemReportService prHelper) {
        activity.prHelper = prHelper;
    }

    public static void injectProblemReportHelper(MainMoboActivity activity, ProblemReportService problemReportHelper) {
        activity.problemReportHelper = problemReportHelper;
    }

    public static void injectProblemReporterSubmitter(MainMoboActivity activity, ProblemReporterSubmitter problemReporterSubmitter) {
        activity.problemReporterSubmitter = problemReporterSubmitter;
    }

    public static void injectProductManagerFactory(MainMoboActivity activity, AbstractProductManagerFactory productManagerFactory) {
        activity.productManagerFactory = productManagerFactory;
    }

    public static void injectServiceManagerState(MainMoboActivity activity, CacheService2 serviceManagerState) {
        activity.serviceManagerState = serviceManagerState;
    }

    public static void injectTelephonyManager(MainMoboActivity activity, DeviceInfo telephonyManager) {
        activity.telephonyManager = telephonyManager;
    }

    public static void injectTrialUtils(MainMoboActivity activity, TrialUtils trialUtils) {
        activity.trialUtils = trialUtils;
    }

    public static void injectUiHelper(MainMoboActivity activity, UiHelper uiHelper) {
        activity.uiHelper = uiHelper;
    }

    public static void injectUiStatus(MainMoboActivity activity, StatusManager uiStatus) {
        activity.uiStatus = uiStatus;
    }
}
