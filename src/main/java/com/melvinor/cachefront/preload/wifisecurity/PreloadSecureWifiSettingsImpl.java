/*
 * Runs the secure Wi-Fi settings screen on top of the shared settings activity, adding SMF
 * carrier-billing handling, location and phone-state permission prompts, VPN state resets and
 * linked legal text. Billing callbacks move through onPurchaseFinished, handleBillingException and
 * onActivityResult, which share the smfClientErrorPending flag and the smfWrappedException field:
 * a client error sets them, and returning from the carrier hub dialogs clears them and forces a
 * new credential check. The chosen license type is kept in selectedLicenseType by onClick and
 * onBillingSetupFinished, then read when a purchase fails. Legal and terms links either open an
 * in-app web view fragment, tracked by webViewFragment and webViewOpen and closed by the back key,
 * or open an external viewer.
 */
package com.melvinor.cachefront.preload.wifisecurity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvinor.cachefront.preload.smf.AndroidSmfManager;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.permissions.PermissionManagerFactoryInstance;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfSystemCode;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.valsaro.secure.wifi.R;

import core.app.secure.wifi.settings.CarrierHubDialogLauncher;
import core.app.secure.wifi.settings.CustomCarrierHubDialogLauncher;
import core.app.secure.wifi.settings.DoNotSellWebViewFragment;
import core.app.secure.wifi.settings.FaqsClickListener;
import core.app.secure.wifi.settings.ProblemReportClickListener;
import core.engine.billing.provider.BillingProvider;
import core.engine.billing.provider.location.policy.LocationPermissionPolicy;
import core.engine.billing.provider.model.LicensedProductsResult;
import core.engine.billing.provider.model.LicensesListener;
import core.engine.billing.provider.model.RestorePurchasesListener;
import core.engine.client.permissions.DefaultPermissionManagerFactory;
import core.engine.client.permissions.PermissionChecker;
import core.engine.client.vpn.VpnMonitor;
import core.engine.client.web.view.WebViewFragment;
import core.engine.common.text.StringUtils;
import core.engine.util.Assertions;
import core.engine.util.Callback;
import core.engine.util.Clock;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Also acts as the cancel listener for its dialogs and as the listener of any WebViewFragment
 * attached to it, so dialog cancels and web view events come back to this activity.
 */
public class PreloadSecureWifiSettingsImpl extends SecureWifiSettings
        implements DialogInterface.OnCancelListener, WebViewFragment.Listener {

    public static Logger LOG = MoboLogger.INSTANCE.getLogger(PreloadSecureWifiSettingsImpl.class.getName());
    /**
     * License type the user last picked or that the launch intent asked to buy; a failed carrier
     * purchase uses it to check whether the same type can be bought through the Play Store
     * instead. Stays null until onClick or onBillingSetupFinished sets it.
     */
    public LicenseType selectedLicenseType = null;
    /**
     * Read once when the activity is constructed, so later config changes are not seen until a new
     * instance is created.
     */
    public ExternalLinks externalLinks = MoboConfigInstance.get().getGlobal().getExternalLinks();
    public SSWFWebConfig sswfWebConfig = MoboConfigInstance.get().getGlobal().getSswfWebConfig();
    /**
     * Set to true only when launchWebConnection shows a fragment; closeWebView does nothing unless
     * it is true.
     */
    public boolean webViewOpen = false;
    /**
     * Copied from the service config in onCreate; gates whether enablePrivacyLinks shows the
     * privacy, notice and do-not-sell links.
     */
    public boolean partnerLegalWebsite = false;
    /**
     * The web view fragment currently shown, or null; onKeyDown uses a non-null value to make the
     * back key close the web view rather than leave the screen.
     */
    public WebViewFragment webViewFragment = null;
    /**
     * Last SMF client error handled by handleBillingException; cleared again when the user returns
     * from a carrier hub dialog.
     */
    public SmfWrappedException smfWrappedException = null;

    /**
     * Opens the system app-details page for this package, where the user can grant a permission by
     * hand after denying the in-app request.
     */
    public static void openAppSettings(final PreloadSecureWifiSettingsImpl secureWifiSettings) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", secureWifiSettings.getPackageName(), null);
        settingsIntent.setData(uri);
        secureWifiSettings.startActivity(settingsIntent);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        List<MoboAccountInfo> accountInfo = MoboConfigInstance.get().getGlobal().
                getAccountInfoConfig().getMoboAccountInfoList();
        LOG.debug("Owners Account Type: {}", accountInfo);

        // Shrinks the launcher icon to 70 percent for the toolbar navigation icon; for a 192 px
        // icon the int cast gives 134 px (134.4 truncated). The cast needs the drawable to be a
        // BitmapDrawable, otherwise it throws ClassCastException.
        Drawable dr = getResources().getDrawable(R.drawable.ic_launcher);
        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
        Drawable d = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(bitmap, (int)(dr.getIntrinsicWidth()*0.7), (int) (dr.getIntrinsicHeight()*0.7), true));
        toolbar.setNavigationIcon(d);
        setSupportActionBar(toolbar);
        // Read once here; enablePrivacyLinks later relies on this flag rather than asking the
        // config again.
        if(serviceConfig.isPartnerLegalWebsite()){
            partnerLegalWebsite = true;
        }
    }

    /**
     * Returns true after starting the full-screen wizard, so the caller knows the wizard has taken
     * over; returns false when the wizard is not needed or the main UI has already been shown with
     * a license.
     */
    @Override
    public boolean shouldLaunchSetupWizard() {
        LOG.warn("WIZ: shouldLaunchSetupWizard");

        if (VpnSetupWizardActivity.shouldShowWizard(
                getApplicationContext(),
                serviceState,
                preferences) &&
                !preferences.getBoolean(MelvinorPreference.MAIN_UI_SHOWN_WITH_LICENSE)) {

            boolean fromEnableAndClose = false;
            Intent intent = getIntent();

            // pass the "enable and close" flag to the fullscreen wizard
            Intent wizardIntent = new Intent(
                    this,
                    serviceManager.getSetupWizardActivity());
            // Without a launch intent the extra is simply left off, and the wizard sees whatever
            // default it uses for a missing "enable_and_close" value.
            if(intent != null){
                fromEnableAndClose = intent.getBooleanExtra("enable_and_close", false);
                wizardIntent.putExtra("enable_and_close", fromEnableAndClose);
            }
            startActivity(wizardIntent);
            return true;
        }
        return false;
    }

    /**
     * Handles only failed purchases made through the premium carrier billing method; every other
     * case, and any IllegalStateException thrown while handling, falls through to the shared
     * handler in super. The handled case returns early, so super never sees it.
     */
    @Override
    public void onPurchaseFinished(BillingResponse billingResponse, List<ProductLicense> productLicenseList){
        LOG.warn("onPurchaseFinished, response: {}", billingResponse.name());
        try {
            // Check ErrorCode from SMF return to decide which dialog need to be open.
            if( billingProvider != null &&
                    (billingProvider.getBillingMethods().contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE) &&
                            (billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_ERROR ||
                                    billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS))) {
                LOG.warn("onPurchaseFinished, billingMethod: " + billingProvider.getBillingMethods() + ", response: " + billingResponse.name());
                dismissProgressDialog(); //close progress dialog
                // Cleared here because the early return below skips the shared handler that would
                // otherwise end the purchase state.
                purchaseInProgress = false;
                SmfSystemCode errorSystemCode  = SmfUtils.parseSystemCode(billingResponse.getSystemCode());
                LOG.debug("errorSystemCode: " + errorSystemCode);
                String m = null;
                // A payment-on-account system code or an explicit no-funds response means the
                // carrier bill cannot be charged, so a Play Store purchase of the same license
                // type is offered instead of a plain error.
                if(errorSystemCode == SmfSystemCode.MAKE_PAYMENT_ON_ACCOUNT || billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS){
                    boolean gpsLicenseFound = false;
                    Bundle bundle;
                    // Walks the supported billing methods and stops at the first Play Store entry
                    // that has a license of the selected type; if none qualifies, the error dialog
                    // below is shown.
                    Iterator<String> iterator = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values().iterator();
                    while (iterator.hasNext()) {
                        String billingMethod = iterator.next();
                        if(billingMethod.equals(ProductBillingMethod.GOOGLE_PLAY_STORE.name())){
                            if (billingProvider.isLicenseAvailable(ProductBillingMethod.GOOGLE_PLAY_STORE, selectedLicenseType)) {
                                // Switches the stored billing method to the Play Store before the
                                // dialog appears, so the next purchase attempt goes through that
                                // provider.
                                preferences.putString(MelvinorPreference.BILLING_METHOD, billingMethod);
                                LOG.warn("billing method set to google. billingMethod: " + preferences.getString(MelvinorPreference.BILLING_METHOD));
                                gpsLicenseFound = true;
                                bundle = new Bundle();
                                // Uses the same "LICENSE_TO_PURCHASE" key that
                                // onBillingSetupFinished reads from the launch intent extras to
                                // start a purchase automatically.
                                bundle.putSerializable("LICENSE_TO_PURCHASE", selectedLicenseType);
                                showMessageDialog(getString(R.string.secure_wifi_title),
                                        getString(R.string.secure_wifi_unable_to_process_text),
                                        getString(android.R.string.ok), true, true, bundle);
                                break;
                            }
                        }
                    }
                    if(!gpsLicenseFound){
                        LOG.warn("NO GPS license available after purchase failure launching Error dialog");
                        // Puts the provider's error message into the localized placeholder string,
                        // so the user sees the raw billing message inside the app's wording.
                        m = String.format(getString(R.string.error_placeholder), billingResponse.getMessage());
                        showMessageDialog(getString(R.string.secure_wifi_title),
                                m,
                                getString(R.string.dismiss), false, false, null);
                    }

                } else {
                    m = String.format(getString(R.string.error_placeholder), billingResponse.getMessage());
                    showMessageDialog(getString(R.string.secure_wifi_title),
                            m,
                            getString(R.string.dismiss), false, false, null);
                }
                return;
            }

        } catch (IllegalStateException e) {
            LOG.error("error " + e);
        }
        super.onPurchaseFinished(billingResponse, productLicenseList);
    }

    @Override
    public void showNoLicensesDialog(){
        LOG.error("showNoLicensesDialog");
        // Suppressed while an SMF dialog is pending, so the generic no-license message does not
        // cover the carrier dialog the user needs to act on.
        if(!isSmfDialogPending()){
            super.showNoLicensesDialog();
        }
    }

    @Override
    public void showNoPurchasableLicensesDialog(){
        LOG.error("showNoLicensesDialog");
        // Same pending-SMF guard as showNoLicensesDialog, applied to the no-purchasable-licenses
        // message.
        if(!isSmfDialogPending()){
            super.showNoPurchasableLicensesDialog();
        }
    }

    @Override
    public void launchLicenseLoadErrorDialog() {
        LOG.error("launchLicenseLoadErrorDialog");
        // Same pending-SMF guard, applied to the license load error dialog.
        if (!isSmfDialogPending()) {
            super.launchLicenseLoadErrorDialog();
        }
    }

    /**
     * Resets the billing client and reloads licenses on a single background thread, then reports
     * the result through onPurchaseFinished as if a purchase had finished: OK with the licenses
     * when at least one was found, otherwise ERROR with a null list. Since shutdown is called
     * right after submit, the executor ends once this one task is done.
     */
    @Override
    public void onClientSyncIssue() {
        LOG.warn("SecureWifiSettings clientProvider sync issue detected");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (billingProvider.resetClient()) {
                    LOG.warn("Client reset due to sync issue");
                    LicensedProductsResult licensedProductsResult = null;
                    try {
                        licensedProductsResult = billingProvider.getLicensedProducts(true, (LicensesListener) licenseListener);
                        if(licensedProductsResult.size() > 0) {
                            onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK, licensedProductsResult.licenses);
                        }else{
                            onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                        }

                    } catch (SmfWrappedException swe) {
                        // SMF failures during the reload go through the same handling as other
                        // billing errors, which may raise the carrier hub or phone-state dialogs.
                        handleBillingException(swe);
                    }
                } else {
                    onPurchaseFinished(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                }
            }
        });
        executor.shutdown();

    }

    @Override
    public void checkLocationPermission() {

        // No prompt while the bonding feature is displayed, and only when the location policy
        // allows one from the stored preferences.
        if(!MoboConfigInstance.get().getGlobal().getFeatureUI().isFeatureDisplayed(UIFeature.BONDING) && LocationPermissionPolicy.shouldPrompt(preferences)) {
            if (shouldPromptForLocationPermission(true)) {
                SecureWifiSettings.LOGGER.warn("prompt for location permission");
                launchLocationPermissionSettingDialog(null);
            }
        }
    }

    /**
     * Builds the location permission explanation and records when it was shown. On Android Q the
     * message adds the always-allow text, and on R and later a different text for that version.
     * The positive button opens app settings if fine location was denied before or the device runs
     * R or later, and otherwise requests ACCESS_FINE_LOCATION directly. Cancel only runs the
     * callback, which may be null.
     */
    @Override
    public void launchLocationPermissionSettingDialog(Callback<Void> callback) {
        LOG.warn("Q: launchLocationPermissionSettingDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.permission_dialog_title);
        String message = String.format(getString(R.string.location_permission_dialog_message), CacheUtilities.getApplicationName(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Android Q
                message += getString(R.string.location_permission_dialog_always_allow_message);
            } else {
                // Android R
                message += getString(R.string.location_permission_dialog_always_allow_message_android_r);
            }
        }

        // Read before the dialog is shown, so the button uses the denial state at build time, not
        // at the moment of the click.
        final boolean fineLocationDenied = preferences.getBoolean(
                MelvinorPreference.FINE_LOCATION_PERMISSION_DENIED);
        builder
                .setMessage(Html.fromHtml(message))
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (fineLocationDenied) {
                            LOG.warn("Perm: user denied location permission open settings");
                            openAppSettings(PreloadSecureWifiSettingsImpl.this);
                        } else {
                            LOG.warn("PreloadSecurewWifi: ACCESS_FINE_LOCATION");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                openAppSettings(PreloadSecureWifiSettingsImpl.this);
                            } else {
                                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(callback != null) {
                            callback.callback(null);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Stored after show, so the time reflects an actual prompt; checkLocationPermission passes
        // these same preferences to LocationPermissionPolicy.shouldPrompt.
        preferences.putLong(MelvinorPreference.LAST_LOCATION_PERMISSION_PROMPT_MILLS, System.currentTimeMillis());
    }

    @Override
    public void setServiceEnabled(boolean enabled) {
        // Turning a VPN service on clears the revoked flag and the last revoke time before
        // enabling, so a past revoke does not block the new session. Disabling, or any other
        // service type, goes straight to super.
        if (enabled && serviceManager.getServiceType() == ServiceType.VPN) {
            preferences.putBoolean(MelvinorPreference.VPN_REVOKED, false);
            VpnMonitor.lastRevokeTime = 0L;
        }
        super.setServiceEnabled(enabled);
    }

    @Override
    public void resetVpnState() {
        // Clears both the revoked and the user-cancelled VPN flags and the monitor's revoke time
        // before the shared reset runs.
        preferences.putBoolean(MelvinorPreference.VPN_REVOKED, false);
        preferences.putBoolean(MelvinorPreference.VPN_USER_CANCELLED, false);
        VpnMonitor.lastRevokeTime = 0L;
        super.resetVpnState();
    }

    /**
     * Fills the no-subscription and more-info descriptions with linked text; a null product leaves
     * both views unchanged.
     */
    @Override
    public void updateProductDescription(com.velledex.agent.messaging.model.ProductForClient product) {
        if (product != null) {
            String msg = getString(R.string.unlicensed_desc_override);
            SpannableStringBuilder buildLinkSpan;

            // The localized override text is used only while it is non-empty and the licensed
            // layout is hidden; otherwise the product's short description is used.
            if (msg.isEmpty() || licensedLayout.getVisibility() == View.VISIBLE) {
                msg = product.getShortDescription();
            }
            buildLinkSpan = buildLinkedText(msg);
            ((TextView)findViewById(R.id.wifi_description_nosub)).setText(formatDescription(buildLinkSpan));
            ((TextView)findViewById(R.id.wifi_description_nosub)).setMovementMethod(LinkMovementMethod.getInstance());

            // With this config flag the more-info view always shows the product's short
            // description; without it, it shows the same linked text as the no-subscription view.
            if (serviceConfig.isAlwaysUseProductDescForMoreInfo()) {
                buildLinkSpan = buildLinkedText(product.getShortDescription());
                ((TextView)findViewById(R.id.wifi_description_moreinfo)).setText(formatDescription(buildLinkSpan));
            } else {
                ((TextView)findViewById(R.id.wifi_description_moreinfo)).setText(formatDescription(buildLinkSpan));
            }
            ((TextView)findViewById(R.id.wifi_description_moreinfo)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean isAlwaysUseProductDescForMoreInfo() {
        return serviceConfig.isAlwaysUseProductDescForMoreInfo();
    }

    @Override
    public void onLicenseUpdated(ProductLicense license) {
        super.onLicenseUpdated(license);
    }

    @Override
    public BillingProvider createBillingProvider() {
        // The billing provider is always built for the secure Wi-Fi product category.
        return billingProviderFactory.create(ProductCategory.SECURE_WIFI);
    }

    /**
     * Only results from the two SMF client dialogs are acted on; every other request code is just
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LOG.warn("smf upgrade: onActivityResult: requestCode: {}, resultCode: {}", requestCode, resultCode);

        if (requestCode == AndroidSmfManager.SMF_CLIENT_DIALOG.CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT.getValue() ||
                requestCode == AndroidSmfManager.SMF_CLIENT_DIALOG.CLIENT_PERMISSION_DIALOG_ACTIVITY_RESULT.getValue()) {
            LOG.warn("smf upgrade: returning from client missing dialog to fix carrier hub: {}", requestCode);
            // Clears the pending SMF error so the no-license and load-error dialogs can show
            // again, then forces a license check against fresh credentials.
            smfClientErrorPending = false;
            smfWrappedException = null;
            forceLicenseCheck = true;
            billingProvider.checkCredentials();
            // Stores the check time from the shared Clock instead of the system clock, so it uses
            // the same time source as other Clock readers.
            preferences.putLong(MelvinorPreference.LAST_LICENSE_CHECK_TIME, Clock.INSTANCE.now());

            serviceManager.refresh();
            // Called directly so the resume logic runs again with the cleared SMF state and the
            // refreshed service manager.
            onResume();

        } else {
            LOG.warn("returning from: {}", requestCode);
        }
    }

    /**
     * After a successful billing setup, starts a purchase the launch intent asked for. The
     * assignment inside the condition sets selectedLicenseType whenever the extra is present, even
     * if licenses is null. The first loaded license of that type is bought.
     */
    @Override
    public void onBillingSetupFinished(BillingResponse response) {
        super.onBillingSetupFinished(response);
        LOG.debug("onBillingSetupFinished response={}", response);
        if (response == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
            Bundle extras = getIntent().getExtras();
            LOG.warn("bundle is null? " + (extras == null));
            if (extras != null && (selectedLicenseType = (LicenseType) extras.getSerializable("LICENSE_TO_PURCHASE")) != null
                    && licenses != null) {
                LOG.warn("licenseTypeToPurchase: " + selectedLicenseType.name() + ", licenses is null? "
                        + (licenses == null));
                for (ProductLicense license : licenses) {
                    if (license.getLicenseType() == selectedLicenseType) {
                        // Removing the extra first means a later setup callback on the same intent
                        // will not start the purchase a second time.
                        getIntent().removeExtra("LICENSE_TO_PURCHASE");
                        purchaseLicense(license, null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * SMF client errors are handled here: a matching brand override shows the custom carrier hub
     * dialog at once. Otherwise the error is marked pending and the READ_PHONE_STATE permission is
     * checked first, showing either the permission dialog or the carrier hub dialog. An
     * SmfWrappedException with any other inner exception is neither handled here nor passed to
     * super; non-SMF exceptions go to super.
     */
    @Override
    public void handleBillingException(Exception exception){
        if(exception instanceof SmfWrappedException){
            LOG.warn("smf client: UI caught SmfWrappedException with: {}",
                    ((SmfWrappedException) exception).getInnerException());
            if (((SmfWrappedException) exception).getInnerException() instanceof ClientException) {
                MccMncBrandsConfig config = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig();
                String override = config.getBrandOverride();
                // The custom dialog path returns before the pending flag is set, so the generic
                // dialogs stay unblocked in that case.
                if (StringUtils.isEqual(override,
                        MccMncBrandsConfig.SMF_BRANDS.MAG.name())) {
                    LOG.warn("launchCustomCarrierHubDialog");
                    runOnUiThread(new CustomCarrierHubDialogLauncher(PreloadSecureWifiSettingsImpl.this, this));
                    return;
                }
                LOG.warn("smf frameworkclient:: swfsettings handling client exception: {}", (SmfWrappedException) exception);
                smfClientErrorPending = true;
                smfWrappedException = (SmfWrappedException) exception;
                // Throws if the registered permission factory is null, and the cast throws if it
                // is not the default factory type.
                Objects.requireNonNull((DefaultPermissionManagerFactory) PermissionManagerFactoryInstance.INSTANCE.getFactory());
                PermissionChecker clientPermissionMgr = new PermissionChecker(this);
                boolean hasReadState = clientPermissionMgr.hasPermission("android.permission.READ_PHONE_STATE");
                if (!hasReadState) {
                    LOG.warn("smf requires RPS, launch dialog");
                    // After the permission is granted, onPermissionGranted sees the pending flag
                    // and shows the carrier hub dialog.
                    showReadPhoneStatePermissionDialog();
                } else {
                    runOnUiThread(new CarrierHubDialogLauncher(PreloadSecureWifiSettingsImpl.this, this));
                    LOG.warn("smf has RPS, launch carrier hub dialog");
                }

            }
        }else{
            super.handleBillingException(exception);
        }
    }

    /**
     * Cancelling a dialog while an SMF error is pending runs the resume logic again; with no
     * pending error the cancel is only logged.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (smfClientErrorPending) {
            onResume();
        }
        LOG.warn("Smf upgrade: onCancel received: {}");
    }

    /**
     * Chooses the business-account or consumer-account message from the flag and shows it on the
     * UI thread, so this callback may arrive on any thread. The bundle passed with it is empty.
     */
    @Override
    public void onNotAuthorizedForPurchase(boolean givenNotAllowed) {
        LOG.warn("NOT AUTHORIZED FOR PURCHASE, isCorporateAccount: {}", givenNotAllowed);
        String title;
        String bodyMsg;
        String okMsg;

        title =
                getResources().getString(R.string.not_authorized_for_purchase_title);
        okMsg = getResources().getString(R.string.ok);
        bodyMsg = givenNotAllowed ?
                getResources().getString(R.string.not_authorized_for_purchase_business_acct_body)
                :
                getResources().getString(R.string.not_authorized_for_purchase_consumer_acct_body);

        final Bundle dialogFragBundle = new Bundle();
        final String dialogTitle = title;
        final String okButtonMsg = okMsg;
        final String bodyTxt = bodyMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(dialogTitle,
                        bodyTxt,
                        okButtonMsg,
                        true, true, dialogFragBundle);
            }
        });
    }



    /**
     * Replaces the <more/> and <view/> placeholders with localized link text, parses the result as
     * HTML and makes the matching plain-text ranges clickable. For "Stay safe. <more/>" with link
     * text "Learn more", the parsed text is "Stay safe. Learn more", indexOf gives 11 and the span
     * covers 11 to 21. Only the first match of each link text gets a span.
     */
    public final SpannableStringBuilder buildLinkedText(String msg){
        String linkMsg = getString(R.string.learn_more);
        String viewMsg = getString(R.string.license_terms_conditions_policy);
        msg = msg.replace("<more/>", linkMsg);
        msg = msg.replace("<view/>", viewMsg);
        SpannableStringBuilder SS = (SpannableStringBuilder) Html.fromHtml(msg);
        // Positions are looked up in the parsed plain text, not in msg, because HTML tags would
        // shift the offsets inside the raw string.
        int moreInfoSpos = Html.fromHtml(msg).toString().indexOf(linkMsg);
        if (moreInfoSpos != -1) {
            SS.setSpan (new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    analytics.trackEvent("SecureWifiSettings", "2.32 - SWF Screen - Learn more", null, -1L);
                    // Reads the inherited product when the link is clicked, not when the span is
                    // built, so it shows the product current at click time.
                    showMessageDialog("About Secure Wi-Fi", product.getLongDescription(), getResources().getString(R.string.dismiss), false, false, null);
                }
            }, moreInfoSpos, (moreInfoSpos + linkMsg.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // With a privacy policy link set, the terms and the privacy texts each get their own span;
        // without one, only the combined terms-and-policy text is linked, and it opens the terms.
        if (!externalLinks.getPrivacyPolicy().isEmpty()) {
            String cMsg = getResources().getString(R.string.license_terms_conditions);
            String privacyMsg = getResources().getString(R.string.license_privacy_policy);

            int cSpos = Html.fromHtml(msg).toString().indexOf(cMsg);
            int privacySpos = Html.fromHtml(msg).toString().indexOf(privacyMsg);

            if (cSpos != -1) {
                SS.setSpan (new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        analytics.trackEvent("SecureWifiSettings", "2.33 - SWF Screen - Terms and conditions", null, -1L);
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.TERMS_AND_CONDITION);
                    }
                }, cSpos, (cSpos + cMsg.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (privacySpos != -1) {
                SS.setSpan (new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        analytics.trackEvent("SecureWifiSettings", "2.33 - SWF Screen - privacy", null, -1L);
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.PRIVACY_POLICY);
                    }
                }, privacySpos, (privacySpos + privacyMsg.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }else{
            int cSpos = Html.fromHtml(msg).toString().indexOf(viewMsg);
            if (cSpos != -1) {
                SS.setSpan (new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        analytics.trackEvent("SecureWifiSettings", "2.33 - SWF Screen - Terms and conditions", null, -1L);
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.TERMS_AND_CONDITION);
                    }
                }, cSpos, (cSpos + viewMsg.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return SS;
    }

    /**
     * Shows the custom carrier hub dialog only for a known invalid-client error matching the two
     * versions and when a prompt header is set; every other case is just logged.
     */
    @Override
    public void unableToValidateService(String clientVersion, String requiredVersion, String error) {
        LOG.warn("unableToValidateService");
        if(SmfError.SmfKnownError.INVALID_CLIENT_ERROR.isMatchingError(requiredVersion, clientVersion)
                && !StringUtils.isEmpty(serviceConfig.getCarrierHubPromptHeader())){
            LOG.warn("launchCustomCarrierHubDialog");
            runOnUiThread(new CustomCarrierHubDialogLauncher(PreloadSecureWifiSettingsImpl.this, this));
        }
    }

    /**
     * Only READ_PHONE_STATE is acted on: with an SMF error pending it shows the carrier hub
     * dialog, and otherwise it re-checks billing credentials, which need that permission.
     */
    @Override
    public void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            if (smfClientErrorPending) {
                LOG.warn("smf frameworkclient: granted RPS:");
                runOnUiThread(new CarrierHubDialogLauncher(PreloadSecureWifiSettingsImpl.this, this));
            } else {
                billingProvider.checkCredentials();
            }
        }

    }

    /**
     * Sets up the FAQ row once, only if an FAQ link is set; the visibility check keeps the text
     * and click listener from being set again on later calls.
     */
    @Override
    public void enableFaqs() {
        if (!externalLinks.getFaqs().isEmpty()) {
            View faqs_view = settingsView.findViewById(R.id.faqs_view);
            if (faqs_view.getVisibility() != View.VISIBLE) {
                LOG.warn("enableFaqs");
                faqs_view.setVisibility(View.VISIBLE);
                TextView txt_faqs = (TextView) faqs_view.findViewById(R.id.txt_faqs);
                txt_faqs.setClickable(true);
                txt_faqs.setText(Html.fromHtml(getString(R.string.faqs_txt)));
                txt_faqs.setMovementMethod(LinkMovementMethod.getInstance());
                txt_faqs.setOnClickListener(new FaqsClickListener(this));
            }
        }
    }

    /**
     * Shows the privacy center, privacy notice and do-not-sell links only for partners with their
     * own legal website, and sets them up only the first time the layout becomes visible.
     */
    @Override
    public void enablePrivacyLinks() {
        if (partnerLegalWebsite) {
            View privacy_layout = settingsView.findViewById(R.id.privacy_layout);
            if (privacy_layout.getVisibility() != View.VISIBLE) {
                LOG.warn("enablePrivacyLinks");
                privacy_layout.setVisibility(View.VISIBLE);
                TextView txt_privacy = (TextView) privacy_layout.findViewById(R.id.privacy_center_view);

                txt_privacy.setClickable(true);
                txt_privacy.setText(Html.fromHtml(getString(R.string.privacy_center_txt)));
                txt_privacy.setMovementMethod(LinkMovementMethod.getInstance());
                txt_privacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The privacy center and notice links open outside the app, while
                        // do-not-sell opens an in-app web view; see launchWebConnection.
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.PRIVACY_CENTER);
                    }
                });

                TextView txt_notice = (TextView) privacy_layout.findViewById(R.id.privacy_notice_view);
                txt_notice.setClickable(true);
                txt_notice.setText(Html.fromHtml(getString(R.string.privacy_notice_txt)));
                txt_notice.setMovementMethod(LinkMovementMethod.getInstance());
                txt_notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.PRIVACY_NOTICE);
                    }
                });


                TextView txt_do_not_sell = (TextView) privacy_layout.findViewById(R.id.do_not_sell_view);
                txt_do_not_sell.setClickable(true);
                txt_do_not_sell.setText(Html.fromHtml(getString(R.string.do_not_sell_txt)));
                txt_do_not_sell.setMovementMethod(LinkMovementMethod.getInstance());
                txt_do_not_sell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchWebConnection(SSWFWebConfig.SmfWebConnections.DO_NOT_SELL);
                    }
                });
            }
        }
    }

    @Override
    public void activateProblemReport() {
        // Either the global config or the user preference is enough to show the problem report
        // entry, which is set up only once.
        if (MoboConfigInstance.get().getGlobal().isEnableProblemReport() || preferences.isProblemReportEnabled()) {
            View problemReportView = settingsView.findViewById(R.id.prepaid_problem_report);
            if (problemReportView.getVisibility() != View.VISIBLE) {
                LOG.warn("prepaid: activateProblem report");
                problemReportView.setVisibility(View.VISIBLE);
                problemReportView.setOnClickListener(new ProblemReportClickListener(this));
            }
        }
    }

    /**
     * Records the license type of the tapped purchase button before the shared click handler runs,
     * so a later failed purchase can look for the same type. Views without these tags throw
     * IndexOutOfBoundsException, which is ignored, and the click still reaches super.
     */
    @Override
    public void onClick(View v){
        try {
            ProductLicense productToPurchase = findLicense((String) v.getTag(R.string.license_service_id), (String) v.getTag(R.string.license_type));
            if(productToPurchase != null){
                selectedLicenseType = productToPurchase.getLicenseType();
            } else{
                LOG.error("can't find license to purchase: serviceID: {}, type: {}",
                        (String) v.getTag(R.string.license_service_id),
                        ((String) v.getTag(R.string.license_type)));
            }
       } catch(IndexOutOfBoundsException ie){
            //ignore
        }
        super.onClick(v);

    }

    /**
     * Reads the "setup_wizard_done" extra from the launch intent, false when absent.
     */
    @Override
    public boolean isSetupWizardDone(){
        boolean fromEnableAndClose = getIntent().getBooleanExtra("setup_wizard_done", false);
        return  fromEnableAndClose;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open web view fragment and consumes the key; otherwise the normal back
        // handling applies.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webViewFragment != null) {
                closeWebView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //attach activity into fragment.
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Setting the listener on attach also covers fragments the system recreates, so web view
        // events keep reaching this activity.
        if (fragment instanceof WebViewFragment) {
            ((WebViewFragment) fragment).listener = this;
        }
    }

    /**
     * Always reports the item as handled; only for the proxy service type does the item at order 0
     * close the screen, and any other item does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //supported behavior depends on service type
        if(serviceManager.getServiceType() == ServiceType.PROXY) {
            if (item.getOrder() == 0) {
                finish();
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the disabled billing methods starts a fresh instance of this screen so it is
        // rebuilt with the new billing set; every other key goes to super.
        if (key.equalsIgnoreCase(MelvinorPreference.DISABLED_BILLING_METHODS.getKey())) {
            LOG.warn("on Smf Disabled pref change: {} restarting UI");
            startActivity(new Intent(this, getClass()));
        } else {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * Terms and do-not-sell open an in-app fragment over the main layout and mark the web view as
     * open, so back can close it. The privacy center and notice use the URL stored in the enum
     * itself, while the privacy policy and FAQs use the configured external links; all four open
     * in an external viewer.
     */
    public final void launchWebConnection(SSWFWebConfig.SmfWebConnections smfWebConnection){
        View v = findViewById(R.id.secure_wifi_settings_main_layout);
        switch (smfWebConnection) {
            case TERMS_AND_CONDITION:
            case DO_NOT_SELL:
                if (smfWebConnection.equals(SSWFWebConfig.SmfWebConnections.TERMS_AND_CONDITION)) {
                    webViewFragment = new WebViewFragment();
                    WebViewFragment.show(this, v, webViewFragment, externalLinks.getTermsAndConditions(), "web_view_fragment_tag");
                } else if (smfWebConnection.equals(SSWFWebConfig.SmfWebConnections.DO_NOT_SELL)) {
                    // The do-not-sell page uses its own fragment subclass but is stored in the
                    // same field, so back closes it like the terms page.
                    webViewFragment = new DoNotSellWebViewFragment();
                    WebViewFragment.show(this, v, webViewFragment, sswfWebConfig.getUrlDoNotSell(), "web_view_fragment_tag");
                } else {
                    Assertions.check(false, "Only Terms and Conditions and Do No Sell Should launch web view:" + smfWebConnection.name());
                }
                LOG.warn("WebView: start fragment webview: ");
                webViewOpen = true;
                break;
            case PRIVACY_CENTER:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(smfWebConnection.getUrl())));
                break;
            case PRIVACY_NOTICE:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(smfWebConnection.getUrl())));
                break;
            case PRIVACY_POLICY:
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(externalLinks.getPrivacyPolicy())));
                break;
            case FAQS:
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(externalLinks.getFaqs())));
                break;
        }
    }

    /**
     * Removes the tracked fragment and resets both fields, so a second call, or one with no web
     * view open, does nothing. The removal is committed through a transaction and may run after
     * this method returns.
     */
    public void closeWebView() {
        if (webViewOpen) {
            if (webViewFragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(webViewFragment);
                trans.commit();
            }
            webViewFragment = null;
            webViewOpen = false;
        }
    }

    @Override
    public boolean isServicePlan(ProductLicense productLicense){
        // Only the two service plan license types count; every other type is treated as not a
        // plan.
        return productLicense.getLicenseType().equals(LicenseType.SERVICE_PLAN) ||
                productLicense.getLicenseType().equals(LicenseType.SOC_SERVICE_PLAN);
    }

    /**
     * Starts a restore of purchases on one pool thread and, after the configured license-load
     * timeout, checks on a second thread whether it has finished. If not, the restore is cancelled
     * with interrupt and onRestorePurchasesTimeout is called. The timeout task always runs and
     * logs, but acts only when the restore is still running.
     */
    @Override
    public void checkServicePlan(ProductLicense planLicense) {

        LOG.warn("checkServicePlan");
        final long smfRestorePuchasesTimeout = MoboConfigInstance.get().getGlobal().getBillingConfig().getLoadLicenseTimeoutMS();
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                LOG.warn("restorePurchases");
                billingProvider.restorePurchases((RestorePurchasesListener) PreloadSecureWifiSettingsImpl.this);
            }
        });
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                LOG.warn("restorePurchases timed out");
                if(!future.isDone()) {
                    future.cancel(true);
                    onRestorePurchasesTimeout();
                }
            }
        }, smfRestorePuchasesTimeout, TimeUnit.MILLISECONDS);

        // Shutdown stops new tasks; the scheduled timeout check still runs, since a scheduled
        // executor by default keeps delayed tasks queued before shutdown.
        executor.shutdown();
        LOG.warn("checkServicePlan complete");
    }
}
