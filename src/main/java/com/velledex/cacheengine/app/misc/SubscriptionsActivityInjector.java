/*
 * Static setters in the style of Dagger's MembersInjector for SubscriptionsActivity, each
 * assigning one argument directly to one activity field. The target field names differ from the
 * method names, so each body shows which field is filled.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;

import dagger.MembersInjector;

import app.subscription.SubscriptionListener;

import client.ClientContext;

import billing.AbstractProductManagerFactory;

import app.core.PreferenceApi;

public abstract class SubscriptionsActivityInjector implements MembersInjector<SubscriptionsActivity> {
    /**
     * Sets analytics to the SubscriptionListener.
     */
    public static void injectBillingService(SubscriptionsActivity instance, SubscriptionListener validationManager) {
        instance.analytics = validationManager;
    }

    /**
     * Sets navigator to the ClientContext.
     */
    public static void injectSubscriptionRepository(SubscriptionsActivity instance, ClientContext subscriptionRepository) {
        instance.navigator = subscriptionRepository;
    }

    /**
     * Sets licenseDialogData to the FeatureManager.
     */
    public static void injectPlanCatalog(SubscriptionsActivity instance, FeatureManager featureManager) {
        instance.licenseDialogData = featureManager;
    }

    /**
     * Sets presenter to the AbstractProductManagerFactory.
     */
    public static void injectRegionSettings(SubscriptionsActivity instance, AbstractProductManagerFactory productManagerFactory) {
        instance.presenter = productManagerFactory;
    }

    public static void injectSettingsStore(SubscriptionsActivity instance, PreferenceApi appPreferences) {
        instance.preferences = appPreferences;
    }

    public static void injectTextResolver(SubscriptionsActivity instance, UiHelper textResolver) {
        instance.textResolver = textResolver;
    }
}
