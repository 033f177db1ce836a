/*
 * Runs one subscription action, passed in by intent as "subscribe", "resubscribe" or
 * "unsubscribe", and then finishes. onCreate reads the action and an optional license from saved
 * state or intent extras and obtains a ProductManager. onResume then calls handleLicenseAction,
 * which picks a license and shows a SecurityDialogFactory dialog. The dialog's buttons start a
 * purchase or an unsubscribe through the ProductManager while a loading indicator shows. The
 * billing callbacks hide the indicator, update preferences, show a toast or dialog and may finish.
 * hasClickedAction, which survives recreation through the saved state, and hasHandledPurchase
 * decide whether a dismissal or a resume ends the activity.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import billing.AbstractProductManagerFactory;
import billing.ProductManager;
import app.billing.AndroidBillingFactory;
import javax.inject.Inject;
import listeners.BillingSetupListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;
import billing2.BillingResponseCode;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.AuthFlowContext;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.notifications.ProductLicense;

import client.ClientContext;

import app.notification.StatusListener;

import org.slf4j.Logger;

import app.resources3.DrawableIds;
import app.resources3.LayoutRes;
import app.resources3.StringIds;

import app.subscription.SubscriptionListener;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;

import app.activation.AppNotifications;
import app.activation.DialogDisplayer;

public class SubscriptionsActivity extends AppCompatActivity implements PurchaseListener, SettingsChangeListener, BillingSetupListener {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(SubscriptionsActivity.class.getSimpleName());

	/**
	 * Read only by finishWithResult: when false, it also opens the main activity. Plain finish()
	 * calls never do.
	 */
	public boolean fromUI;

	@Inject
	public SubscriptionListener analytics;
	@Inject
	public AbstractProductManagerFactory presenter;
	@Inject
	public ClientContext navigator;
	@Inject
	public FeatureManager licenseDialogData;
	@Inject
	public PreferenceApi preferences;
	@Inject
	public UiHelper textResolver;

	/**
	 * Holds the dialog from showSubscribeDialog2 or showUnsubscribeDialog2. It stays assigned
	 * after dismissal, so isDialogShowing checks isShowing() as well as null.
	 */
	public Dialog dialog;
	/**
	 * The lookups and branches below match only "subscribe", "resubscribe" and "unsubscribe". Any
	 * other non-empty value matches none of them.
	 */
	public String action;
	public ProductManager billingManager;
	/** Loading indicator while a purchase or unsubscribe waits for the billing result. */
	public DialogDisplayer timeoutTimer;

	/**
	 * Set as soon as a purchase or unsubscribe starts, so the onDismissed handlers do not finish
	 * the activity when those methods dismiss the dialog themselves. It also stops onResume from
	 * running handleLicenseAction again.
	 */
	public boolean hasClickedAction = false;
	/**
	 * Comes from the extras or is set by the dialog methods. purchaseSubscription dereferences it,
	 * so it must be set before the subscribe button can be pressed.
	 */
	public ProductLicense productLicense;
	public String fromSource;

	/**
	 * Guards onPurchaseResult so only the first result is acted on; getAndSet makes a second
	 * callback, even from another thread, a no-op apart from dismissing the timer.
	 */
	public final AtomicBoolean hasHandledPurchase = new AtomicBoolean(false);

	/**
	 * Puts a null license into the extras. onCreate then finds the key with a null value, and
	 * findLicenseForAction falls back to the billing database.
	 */
	public static Intent createIntent(final Context context, final String action,
												 final boolean fromUI, String fromSource) {
		return createIntentWithLicense(context, action, null, fromUI, fromSource);
	}

	public static Intent createIntentWithLicense(final Context context, final String action, final ProductLicense productLicense,
												 final boolean fromUI, String fromSource) {
		// These extra keys must match the ones read in onCreate and written in
		// onSaveInstanceState.
		final Intent intent = new Intent(context, SubscriptionsActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("fromUI", fromUI);
		intent.putExtra("productLicense", productLicense);
		intent.putExtra("fromSource", fromSource);
		return intent;
	}

	/**
	 * For subscribe and resubscribe, a license that is neither expired nor cancelled (cancelled
	 * date 0) is sent straight to onPurchaseResult as ALREADY_OWNED. That path marks the license
	 * active and finishes without a dialog. In every other case the matching dialog is shown.
	 */
	private void handleLicenseAction() {
		ProductLicense license = null;
		try {
			license = findLicenseForAction(action);
		} catch (NotFoundException e) {
			log.error("Billing: product license not found.");
			showLicenseNotFoundDialog();
		}

		if (license != null) {
			if ("subscribe".equals(action) || "resubscribe".equals(action)) {
				if (!license.isExpired() && license.getCancelledDate() == 0) {
					log.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
					onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
				} else {
					log.warn("Billing: showDialog for: {}", license.getBokuServiceId());
					showSubscribeDialog2(license);
				}
			} else if ("unsubscribe".equals(action)) {
				showUnsubscribeDialog2(license);
			}
		} else {
			log.error("Billing: product license not found.");
			showLicenseNotFoundDialog();
		}
	}

	public final void applyFadeTransition() {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public final boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	public final void showLicenseNotFoundDialog() {
		AppNotifications.showDialog(this, getString(StringIds.subscription_license_not_found_title), getString(StringIds.subscription_license_not_found_message), android.R.string.ok, true);
	}

	/**
	 * Returns the bundled license if there is one. Otherwise it notifies the providers and scans
	 * the stored licenses: subscribe takes the first license, resubscribe the first whose id is in
	 * CANCELLED_LICENSES, and unsubscribe the first that has not expired and has cancelled date 0.
	 * An empty list or no match throws NotFoundException. Example: with A already cancelled and B
	 * active and expiring tomorrow, unsubscribe skips A and returns B.
	 */
	public final ProductLicense findLicenseForAction(String action) throws NotFoundException {
		// if product license passed to activity use that
		if (productLicense != null) {
			log.warn("Billing: loadProductLicense got productLicense from bundle={}", productLicense);
			return productLicense;
		}

		billingManager.notifyProviders(this);
		final List<ProductLicense> licenses = billingManager.getDbLicenses();
		for (ProductLicense license : licenses) {
			switch (action) {
				case "subscribe":
					return license;
				case "resubscribe":
					final Set<String> cancelledLicenses = preferences.getStringSet(PrefKey.CANCELLED_LICENSES);
					if (cancelledLicenses.contains(license.getLicenseId())) {
						return license;
					}
					break;
				case "unsubscribe":
					if (System.currentTimeMillis() < license.getLicenseExpirationDate() && license.getCancelledDate() == 0) {
						return license;
					}
					break;
			}
		}

		throw new NotFoundException("License not found for action: " + action);
	}

	public final void purchaseSubscription() {
		// Set before dismiss() so that the dismiss listener leaves the activity open for the
		// billing result.
		hasClickedAction = true;
		if (dialog != null) {
			dialog.dismiss();
		}
		// attach activity to presenter after purchase button has been clicked
		((AndroidBillingFactory) presenter).attachActivity(this);

		// The event name is "subscribe" for an expired license and "resubscribe" otherwise,
		// whatever the action is.
		analytics.onTrackingEvent(productLicense.isExpired() ? "subscribe" : "resubscribe", productLicense.getBokuServiceId());
		billingManager.subscribePremiumFeature(this, productLicense, action);

		// Hidden again by onPurchaseResult, by onTimeout or by finish().
		timeoutTimer.showLoading();
	}

	/**
	 * Unlike the purchase path, this shows the loading indicator first and runs the billing call
	 * through TaskScheduler.scheduleNow rather than inline. That is why onUnsubscribeFinished
	 * posts its dialog with runOnUiThread.
	 */
	public final void unsubscribe(final ProductLicense license) {
		log.warn("Billing: onUnsubscribeClicked");
		hasClickedAction = true;

		if (dialog != null) {
			dialog.dismiss();
		}

		timeoutTimer.showLoading();
		((AndroidBillingFactory) presenter).attachActivity(this);

		TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
			@Override
			public void run() {
				analytics.onTrackingEvent("unsubscribe", license.getBokuServiceId());
				billingManager.unsubscribe(license, SubscriptionsActivity.this);
			}
		});
	}

	/**
	 * Always returns RESULT_OK. didPurchase is true only for a completed purchase and false for an
	 * already-owned license.
	 */
	public final void finishWithResult(boolean didPurchase) {
		final Intent data = new Intent();
		data.putExtra("didPurchase", didPurchase);
		setResult(RESULT_OK, data);

		// not launched from the UI, so navigate to the main activity
		if (!fromUI) {
			final Intent intent = new Intent(this, navigator.getMainActivityClass());
			// CLEAR_TOP with NEW_TASK brings an existing main activity to the front and removes
			// the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Emptying CANCELLED_LICENSES means a later "resubscribe" lookup matches nothing until that
	 * set is filled again.
	 */
	public final void markLicenseActive() {
		preferences.putBoolean(PrefKey.LICENSE_ACTIVE, true);
		preferences.putStringSet(PrefKey.CANCELLED_LICENSES, Collections.emptySet());
	}

	/**
	 * Stores the license for purchaseSubscription. A non-empty BillingConfig override color wins;
	 * otherwise the branding colors for an enabled button are used. Color.parseColor throws on a
	 * malformed hex string.
	 */
	public final void showSubscribeDialog2(final ProductLicense productLicense) {
		log.warn("Billing: show subscription dialog, license={}", productLicense);
		this.productLicense = productLicense;

		final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
		final BillingConfig billingConfig = globalConfig.getBillingConfig();
		final BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

		if (billingConfig == null) {
			throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName() + ".showSubscribeDialog() billingConfig is NULL");
		}

		final String subscribeButtonColor = !StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()) ? billingConfig.getSubscribeButtonColorHexOverride() : brandingConfig.getButtonEnabledBackgroundColorHex();
		final String subscribeButtonTextColor = !StringUtils.isEmpty(billingConfig.getSubscribeButtonTextColorHexOverride()) ? billingConfig.getSubscribeButtonTextColorHexOverride() : brandingConfig.getButtonEnabledTextColorHex();
		final AuthFlowContext authFlowObject = licenseDialogData.getSubscriptionDialogContent(productLicense, true);

		// The cancel label comes from LocalizedTextConfig. The terms link is shown unless the
		// billing config hides it for subscribe.
		dialog = SecurityDialogFactory.create(this, authFlowObject.getTitle(), authFlowObject.getDescription(), DrawableIds.secure_wifi, authFlowObject.getSubscribeButtonText(), Color.parseColor(subscribeButtonColor),
				Color.parseColor(subscribeButtonTextColor), LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCancel.name()), billingConfig.isButtonRound(), textResolver,
				!billingConfig.isHideSubscribeTermsLinkInUI(), new SecurityDialogListener() {
					@Override
					public void onPrimaryButtonClicked() {
						purchaseSubscription();
					}

					@Override
					public void onDeclineClicked() {
						log.warn("Billing: onSubButtonClicked dismiss");
						analytics.onMessage(action);
						setResult(RESULT_CANCELED);
						dialog.dismiss();
					}

					@Override
					public void onDismissed() {
						log.warn("Billing: dialog onDismissed");
						if (!hasClickedAction) {
							finish();
						}
					}
				}
		);
	}

	/**
	 * Falls back to the branding colors for a disabled button. The roles are the reverse of the
	 * subscribe dialog: the styled primary button keeps the subscription, and the decline link
	 * calls unsubscribe.
	 */
	public final void showUnsubscribeDialog2(final ProductLicense license) {
		this.productLicense = license;

		final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
		final BillingConfig billingConfig = globalConfig.getBillingConfig();
		final BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

		if (billingConfig == null) {
			throw new IllegalStateException("Billing: showUnsubscribeDialog() billingConfig is NULL");
		}

		final AuthFlowContext authFlowObject = licenseDialogData.getSubscriptionDialogContent(productLicense, false);
		final String unsubscribeButtonColor = !StringUtils.isEmpty(billingConfig.getUnsubscribeButtonColorHexOverride()) ? billingConfig.getUnsubscribeButtonColorHexOverride() : brandingConfig.getButtonDisabledBackgroundColorHex();
		final String unsubscribeButtonTextColor = !StringUtils.isEmpty(billingConfig.getUnsubscribeButtonTextColorHexOverride()) ? billingConfig.getUnsubscribeButtonTextColorHexOverride() : brandingConfig.getButtonDisabledTextColorHex();

		dialog = SecurityDialogFactory.create(this, authFlowObject.getTitle(), authFlowObject.getDescription(), DrawableIds.secure_wifi, authFlowObject.getUnsubscribeButtonText(), Color.parseColor(unsubscribeButtonColor),
				Color.parseColor(unsubscribeButtonTextColor), authFlowObject.getCancelButtonText(), billingConfig.isButtonRound(), textResolver, !billingConfig.isHideUnsubscribeTermsLinkInUI(),
				new SecurityDialogListener() {
					@Override
					public void onPrimaryButtonClicked() {
						setResult(RESULT_CANCELED);
						analytics.onMessage("unsubscribe");
						dialog.dismiss();
					}

					@Override
					public void onDeclineClicked() {
						unsubscribe(license);
					}

					@Override
					public void onDismissed() {
						if (!hasClickedAction) {
							finish();
						}
					}
				}
		);
	}

	@Override
	public void finish() {
		// Hides the loading indicator so it cannot outlive the activity. The fade transition is
		// applied after super.finish() so that it covers the exit.
		timeoutTimer.hideLoading();
		super.finish();
		applyFadeTransition();
	}

	@Override
	public void onTimeout(final ProductLicense productLicense) {
		// Only hides the indicator and logs. The activity stays open and hasHandledPurchase stays
		// false, so a late result is still acted on.
		timeoutTimer.hideLoading();
		log.warn("Billing: Subscription timed out: {}", productLicense.getLicenseId());
	}

	@Override
	public void onBackPressed() {
		// Never calls super, so back only dismisses a visible dialog, whose listener may then
		// finish the activity. With no dialog showing, back does nothing.
		if (isDialogShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onBillingSetupFinished(final BillingResponseCode responseCode) {
		log.warn("Billing: setup finished, we may need to delay showing UPGRADE button here");
	}

	@SuppressWarnings("RestrictedApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyFadeTransition();
		((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext())
				.getComponent()).inject(this);

		Bundle bundle = null;
		final Intent intent = getIntent();
		// Saved state takes precedence over the intent extras when the activity is recreated.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else if (intent != null) {
			bundle = intent.getExtras();
		}

		action = bundle != null ? bundle.getString("action") : null;
		// A null bundle yields a null action and throws here, so the bundle reads below never see
		// null.
		if (StringUtils.isEmpty(action)) {
			throw new IllegalStateException("action is empty");
		}

		fromUI = bundle.getBoolean("fromUI", false);
		productLicense = bundle.containsKey("productLicense") ? (ProductLicense)
				bundle.getSerializable("productLicense") : null;
		// The intent extras never contain this key, so a fresh launch starts with false.
		hasClickedAction = bundle.getBoolean("hasClickedAction", false);
		fromSource = bundle.getString("fromSource");

		setContentView(LayoutRes.subscriptions_activity);

		// hide the default action bar
		if (getActionBar() != null) {
			getActionBar().hide();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// presenter is injected above, so the manager can be obtained only after injection.
		billingManager = presenter.getProductManager(BillingCategory.SECURE_WIFI, true);

		// timeout timer
		timeoutTimer = new DialogDisplayer(this);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		action = savedInstanceState.getString("action");
		fromUI = savedInstanceState.getBoolean("fromUI");
		productLicense = savedInstanceState.containsKey("productLicense") && savedInstanceState.getSerializable("productLicense") != null ?
				(ProductLicense) savedInstanceState.getSerializable("productLicense") : null;
		hasClickedAction = savedInstanceState.getBoolean("hasClickedAction");
		fromSource = savedInstanceState.getString("fromSource");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows a dialog only when none is visible and no action was clicked. Otherwise, if no
		// purchase result has been handled yet, resuming finishes the activity.
		if (!isDialogShowing() && !hasClickedAction) {
			handleLicenseAction();
		} else if (!hasHandledPurchase.get()) {
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("action", action);
		outState.putBoolean("fromUI", fromUI);
		outState.putSerializable("productLicense", productLicense);
		// hasHandledPurchase is not saved, so a recreated activity starts with it false.
		outState.putBoolean("hasClickedAction", hasClickedAction);
		outState.putString("fromSource", fromSource);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void onPurchaseResult(final BillingResponseCode response, List purchases) {
		log.warn("Billing: onPurchaseFinished response={}, hasHandledPurchase={}", response, hasHandledPurchase.get());
		// Hidden on every call, even a repeated one, before the guard below is checked.
		timeoutTimer.hideLoading();
		if (!hasHandledPurchase.getAndSet(true)) {
			final String message = response.getMessage();

			switch (response) {
				case BILLING_RESPONSE_RESULT_OK:
					log.warn("Billing: sub activity: purchase finished: ");
					// Marking active also clears the cancelled set, for both new and already-owned
					// purchases.
					markLicenseActive();
					AppNotifications.showToast(this, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionSuccess.name()), Toast.LENGTH_LONG);
					finishWithResult(true);
					break;
				case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
					log.warn("Billing: sub activity: already owned: ");
					markLicenseActive();
					AppNotifications.showToast(this, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.billingResponseMessageAlreadyOwned.name()), Toast.LENGTH_LONG);
					finishWithResult(false);
					break;
				case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
					log.warn("Billing: not available ");
					AppNotifications.showToast(this, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseNotFoundMessage.name()), Toast.LENGTH_LONG);
					finish();
					break;
				case BILLING_RESPONSE_RESULT_INSUFFICIENT_FUNDS:
					log.warn("Billing: insufficient funds ");
					if (!StringUtils.isEmpty(message)) {
						// With a billing message, the dialog is posted to the UI thread and the
						// activity is left open. Without one, a toast is shown and the activity
						// finishes.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppNotifications.showDialog(SubscriptionsActivity.this, null, message, android.R.string.ok, true);
							}
						});
					} else {
						AppNotifications.showToast(this, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseInsufficientFunds.name()), Toast.LENGTH_LONG);
						finish();
					}
					break;
				default:
					log.warn("Billing: default response: {}", response.name());
					if (!StringUtils.isEmpty(message)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppNotifications.showDialog(SubscriptionsActivity.this, null, message, android.R.string.ok, true);
							}
						});
					} else {
						log.warn("Billing: On Purchase finished: {}", response);
						finish();
					}
			}
		}
	}

	@Override
	public void onUnsubscribeFinished(BillingResponseCode response, List purchases) {
		log.warn("Billing: onUnsubscribeFinished response={}, hasHandledPurchase={}", response, hasHandledPurchase.get());
		timeoutTimer.hideLoading();

		String message = response.getMessage();
		// Unlike onPurchaseResult, this has no once-only guard. Each branch replaces an empty
		// billing message with a localized fallback.
		switch (response) {
			case BILLING_RESPONSE_RESULT_OK:
				log.warn("Billing: unsubscribe finished: BILLING_RESPONSE_RESULT_OK");
				message = StringUtils.isEmpty(message) ?
						LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribedSuccessfullyMessage.name()) : message;
				analytics.onBssid("unsubscribe");
				break;
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				analytics.onCount("unsubscribe", BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.name(), 0);
				log.warn("Billing: unsubscribe finished: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
				message = StringUtils.isEmpty(message) ?
						LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.noPurchaseFound.name()) : message;
				break;
			default:
				analytics.onCount("unsubscribe", null, 0);
				log.warn("Billing: unsubscribe finished: unknown response: {}", response);
				message = StringUtils.isEmpty(message) ?
						LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unknownBillingResponseMessage.name()) : message;
				break;
		}

		// finish() runs here only when the message is still empty after its fallback; otherwise
		// the activity stays open behind the dialog.
		if (!StringUtils.isEmpty(message)) {
			final String finalMessage = message;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppNotifications.showDialog(SubscriptionsActivity.this, null, finalMessage, android.R.string.ok, true);
				}
			});
		} else {
			log.warn("Billing: onUnsubscribeFinished: {}", response);
			finish();
		}
	}
}
