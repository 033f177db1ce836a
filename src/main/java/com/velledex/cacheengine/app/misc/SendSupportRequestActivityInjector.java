/*
 * Static setters in the style of Dagger's MembersInjector that fill the fields of a
 * SendSupportRequestActivity, one argument per field. Each one stores the reference it is given
 * directly in a field, so those fields must be reachable from this package, and the activity sees
 * them only after injection has run. Method and parameter names follow a different scheme from the
 * fields, so the body is the only reliable guide to which field a method sets.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;

import dagger.MembersInjector;

import objectstore.ObjectStoreManager2;

import datasource.AccountStats;
import datasource.DataSourceFactory;

import app.problemreport.ProblemReporterSubmitter;

import app.dcp.UidResolverApi;

import app.core.PreferenceApi;

import app.cache3.ProblemReportService;
import app.cache3.CacheUsage;

import app.json.JsonParser;

public abstract class SendSupportRequestActivityInjector implements MembersInjector<SendSupportRequestActivity> {
    public static void injectSupportTracker(SendSupportRequestActivity instance, CacheUsage supportTracker) {
        instance.reportRequestInfo = supportTracker;
    }

    /**
     * Sets reportHelper to the DataSourceFactory argument.
     */
    public static void injectUiState(SendSupportRequestActivity instance, DataSourceFactory eulaManager) {
        instance.reportHelper = eulaManager;
    }

    public static void injectPreferences(SendSupportRequestActivity instance, AccountStats privacySettings) {
        instance.reportSettings = privacySettings;
    }

    public static void injectAccountService(SendSupportRequestActivity instance, JsonParser accountService) {
        instance.reportSerializer = accountService;
    }

    public static void injectSettingsStore(SendSupportRequestActivity instance, PreferenceApi appPreferences) {
        instance.fileHelper = appPreferences;
    }

    public static void injectReportSource(SendSupportRequestActivity instance, ObjectStoreManager2 problemReportSource) {
        instance.reportSource = problemReportSource;
    }

    public static void injectSupportSession(SendSupportRequestActivity instance, ProblemReportService reportSettingsHolder) {
        instance.reportSettingsHolder = reportSettingsHolder;
    }

    /**
     * Sets reportZipper to the ProblemReporterSubmitter.
     */
    public static void injectStringsProvider(SendSupportRequestActivity instance, ProblemReporterSubmitter problemReportZipper) {
        instance.reportZipper = problemReportZipper;
    }

    /**
     * Sets reportSupportInfo to the UidResolverApi.
     */
    public static void injectSupportApiClient(SendSupportRequestActivity instance, UidResolverApi supportApiClient) {
        instance.reportSupportInfo = supportApiClient;
    }

    /**
     * Sets networkStateManager to the CacheService2.
     */
    public static void injectTextResolver(SendSupportRequestActivity instance, CacheService2 textResolver) {
        instance.networkStateManager = textResolver;
    }

    /**
     * Sets linkHelper to the UiHelper.
     */
    public static void injectSubscriptionStore(SendSupportRequestActivity instance, UiHelper subscriptionStore) {
        instance.linkHelper = subscriptionStore;
    }
}
