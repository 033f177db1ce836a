package androidlicense;

// Stand-in for the Google Play billing service (README "Stand-ins"): the store cannot be reached
// here, so it sells nothing and restores no purchases: every purchase answers BILLING_UNAVAILABLE.
// Licences the client already has still come from the program's own licence table and console.

import android.os.Handler;
import android.os.Looper;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;

import java.util.Collections;
import java.util.List;

import app.core.BillingCategory;
import app.core.PreferenceApi;
import app.core.ValueGetter;
import app.notifications.ProductLicense;
import billing.mmc.MmcCommunications;
import billing2.BillingResponseCode;
import billing2.LicenseManager;
import client.ClientContext;
import datasource.DataSourceFactory;
import listeners.BillingSetupListener;
import listeners.DialogListener;
import listeners.PermissionListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

public class PlayStoreLicenseManager extends LicenseManager {

    public PlayStoreLicenseManager(ClientContext context, DataSourceFactory dataSourceFactory, PreferenceApi preferences,
                                   MmcCommunications mmcService, BillingCategory category) {
        super(context, dataSourceFactory, preferences, mmcService, category);
    }

    @Override
    public void init() {
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        return ProductBillingMethod.GOOGLE_PLAY_STORE;
    }

    @Override
    public boolean handleLicenses(List<ProductLicense> licenses) {
        return false;
    }

    @Override
    public List<ProductLicense> queryLicenses(String productId, boolean forceQuery, DialogListener listener) {
        return fetchLicenses(productId, forceQuery, false, listener);
    }

    @Override
    public List<ProductLicense> getLicenseDetails(ProductLicense license, SettingsChangeListener settingsListener) {
        return Collections.emptyList();
    }

    @Override
    public boolean purchase(ProductForClient product, ProductLicense license, String purchasePayload, int requestId,
                            PurchaseListener listener, long purchaseDelay) {
        // the store's own words for it, which the purchase screen shows; the store answers later, on the main thread
        BillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.setMessage("Billing is not available on this device.");
        new Handler(Looper.getMainLooper()).post(() -> sendResult(listener, BillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
        return false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Object data) {
        return false;
    }

    @Override
    public long getRemainingTime(ProductLicense license) {
        return 0;
    }

    @Override
    public void refreshLicense(ProductLicense license, PurchaseListener listener, boolean isPeriodicPoll, long currentTime) {
        sendResult(listener, BillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
    }

    @Override
    public void addListener(PermissionListener listener) {
        listener.onRestoreFinished(BillingResponseCode.BILLING_RESPONSE_RESULT_OK, Collections.emptyList());
    }

    @Override
    public void notifyListener(BillingSetupListener callback) {
        if (callback != null) { // the main screen's licence check asks with none
            callback.onBillingSetupFinished(BillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    @Override
    public void deliverResult(PurchaseListener callbackHandler, BillingResponseCode errorResponse, ValueGetter listGetter) {
        if (callbackHandler != null) {
            callbackHandler.onPurchaseResult(errorResponse, (List<ProductLicense>) listGetter.func(null));
        }
    }
}
