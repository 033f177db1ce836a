package billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.BillingCategory;
import app.core.DateUtils;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ValueGetter;
import app.notifications.ProductLicense;
import listeners.BillingSetupListener;
import listeners.DialogListener;
import listeners.PermissionListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

/**
 * The licence manager's rules on the program's licence table: what a purchase does to the
 * licences of a product, how cancellations are tracked, and when a failing billing provider falls
 * back to the local licences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseRulesTest {

    private static final long DAY = 24L * 3600 * 1000;

    private final Map<Object, Object> store = new HashMap<>();
    private final PreferenceApi prefs = BillingFakes.prefs(store);
    private final List<ProductLicense> rows = new ArrayList<>();

    private ProductLicense license(String id, int level, long expiration) {
        ProductLicense l = new ProductLicense(0L);
        l.setProductId("secure-wifi");
        l.setLicenseId(id);
        l.setLevel(level);
        l.setLicenseType(LicenseType.SUBSCRIPTION);
        l.setLicenseExpirationDate(expiration, false);
        l.setAvailableForPurchase(true);
        l.setBillingMethod(ProductBillingMethod.GOOGLE_PLAY_STORE);
        l.setSyncReason(ProductLicense.SyncReason.NOT_NEEDED);
        l.setCreateDate(new Date());
        l.setUpdateDate(new Date());
        rows.add(l);
        return l;
    }

    private Provider provider() {
        return new Provider(prefs, rows);
    }

    @Test
    public void purchaseMakesTheLicenceActiveAndClosesTheLowerLevels() {
        ProductLicense weekly = license("weekly", 100, 0L);
        ProductLicense monthly = license("monthly", 200, 0L);
        ProductLicense yearly = license("yearly", 300, 0L);
        monthly.setCancelledDate(5L);
        long before = DateUtils.dateWithOffset(new Date(), 1, null, null, null, null, null, null);

        provider().updateAndSyncLicenseAfterPurchase(null, monthly, null, false, 1, null);

        assertTrue(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
        assertFalse(rows.get(0).isAvailableForPurchase());
        assertFalse(rows.get(1).isAvailableForPurchase());
        assertTrue(rows.get(2).isAvailableForPurchase());
        // a monthly licence runs one month from now, and is no longer cancelled
        assertTrue(monthly.getLicenseExpirationDate() >= before);
        assertFalse(monthly.isExpired());
        assertEquals(0L, monthly.getCancelledDate());
        assertEquals(0L, weekly.getLicenseExpirationDate());
        assertEquals(0L, yearly.getLicenseExpirationDate());
    }

    @Test
    public void cancelledLicencesAreTrackedUntilTheCancelIsCleared() {
        store.put(PrefKey.CANCELLED_LICENSES, new HashSet<String>());
        ProductLicense monthly = license("monthly", 200, System.currentTimeMillis() + DAY);
        Provider provider = provider();

        monthly.setCancelledDate(System.currentTimeMillis());
        provider.updateCancelledPreference(monthly);
        assertTrue(prefs.getStringSet(PrefKey.CANCELLED_LICENSES).contains("monthly"));

        monthly.setCancelledDate(0L);
        provider.updateCancelledPreference(monthly);
        assertFalse(prefs.getStringSet(PrefKey.CANCELLED_LICENSES).contains("monthly"));
    }

    @Test
    public void providerErrorFallsBackToLocalLicencesOnlyWhileOneIsInForce() {
        license("monthly", 200, System.currentTimeMillis() + DAY);
        Provider provider = provider();
        provider.failure = new IllegalStateException("store down");

        List<ProductLicense> result = provider.queryLicenses("secure-wifi", false, null);
        assertEquals(1, result.size());
        assertEquals(0L, prefs.getLong(PrefKey.LAST_LICENSE_CHECK_TIME));

        // every local licence expired: no usable result
        rows.get(0).setLicenseExpirationDate(System.currentTimeMillis() - DAY, false);
        provider = provider();
        provider.failure = new IllegalStateException("store down");
        assertNull(provider.queryLicenses("secure-wifi", false, null));
        assertSame(rows.get(0), provider.erroredOn);

        // a provider that allows no local fallback returns the local list and marks the check
        provider = provider();
        provider.failure = new IllegalStateException("store down");
        provider.localFallback = false;
        assertEquals(1, provider.queryLicenses("secure-wifi", false, null).size());
        assertTrue(prefs.getLong(PrefKey.LAST_LICENSE_CHECK_TIME) > 0L);
    }

    @Test
    public void successfulQueryMovesTheCheckTimeAndSkipsOtherBillingMethods() {
        license("monthly", 200, System.currentTimeMillis() + DAY);
        ProductLicense other = license("carrier", 200, System.currentTimeMillis() + DAY);
        other.setBillingMethod(ProductBillingMethod.TMO_PREMIUM_SERVICE);
        Provider provider = provider();

        provider.queryLicenses("secure-wifi", false, null);

        assertEquals(Collections.singletonList("monthly"), provider.queried);
        assertTrue(prefs.getLong(PrefKey.LAST_LICENSE_CHECK_TIME) > 0L);
    }

    /** A store-backed billing method whose provider query the test decides. */
    static class Provider extends QueryableBilling {
        RuntimeException failure;
        boolean localFallback = true;
        ProductLicense erroredOn;
        final List<String> queried = new ArrayList<>();

        Provider(PreferenceApi prefs, List<ProductLicense> rows) {
            super(null, BillingFakes.dataSources(BillingFakes.licenses(rows)), prefs, null, BillingCategory.SECURE_WIFI);
        }

        @Override public boolean shouldQuery(boolean updateAll, ProductLicense lic, boolean hasExpiredLicense) { return true; }
        @Override public boolean allowsLocalFallback() { return localFallback; }
        @Override public void onQueryError(ProductLicense lic, Exception e, boolean hasExpired, DialogListener l) { erroredOn = lic; }

        @Override
        public boolean queryProvider(ProductLicense lic, List<Purchase> purchaseData, boolean firstPurchase, DialogListener l) {
            if (failure != null) throw failure;
            queried.add(lic.getLicenseId());
            return true;
        }

        @Override public boolean handleLicenses(List<ProductLicense> licenses) { return false; }
        @Override public void init() { }
        @Override public List<ProductLicense> getLicenseDetails(ProductLicense license, SettingsChangeListener l) { return null; }
        @Override public ProductBillingMethod getBillingMethod() { return ProductBillingMethod.GOOGLE_PLAY_STORE; }
        @Override public boolean purchase(ProductForClient p, ProductLicense l, String payload, int id, PurchaseListener pl, long d) { return false; }
        @Override public boolean handleActivityResult(int requestCode, int resultCode, Object data) { return false; }
        @Override public long getRemainingTime(ProductLicense license) { return 0; }
        @Override public void refreshLicense(ProductLicense l, PurchaseListener pl, boolean poll, long now) { }
        @Override public void addListener(PermissionListener listener) { }
        @Override public void notifyListener(BillingSetupListener callback) { }
        @Override public void deliverResult(PurchaseListener l, BillingResponseCode code, ValueGetter list) { }
    }
}
