package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import androidlicense.AndroidBillingProviderFactory;
import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import billing.ProductManager;
import billing.mmc.MmcCommunicationsFactory;
import billing2.BillingFakes;
import billing2.LicenseManager;
import datasource.DataSourceFactory;

/**
 * The billing objects CacheEngineModule builds (provideLicenseManagerFactory,
 * provideProductManagerFactory): one product manager per billing category, holding one licence
 * manager per configured billing method, and only the billing methods the client has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidBillingFactoryTest {

    private final Map<Object, Object> store = new HashMap<>();
    private final PreferenceApi prefs = BillingFakes.prefs(store);
    private final DataSourceFactory dataSources = BillingFakes.dataSources(BillingFakes.licenses(new ArrayList<>()));
    private final MmcCommunicationsFactory mmc = new MmcCommunicationsFactory("client", null, prefs, null, null);
    private GlobalConfig global;

    @Before
    public void setUp() {
        MoboConfig config = new MoboConfig();
        global = new GlobalConfig();
        Map<String, String> methods = new LinkedHashMap<>();
        methods.put("android", "GOOGLE_PLAY_STORE");
        global.setSupportedBillingMethods(methods);
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
    }

    private AndroidBillingFactory factory(AndroidBillingProviderFactory licences) {
        return new AndroidBillingFactory(RuntimeEnvironment.getApplication(), null, licences, dataSources, prefs, null, mmc,
                null, null, null);
    }

    @Test
    public void oneProductManagerPerCategoryWithTheConfiguredLicenceManager() throws Exception {
        AndroidBillingProviderFactory licences = new AndroidBillingProviderFactory(null, dataSources, prefs, mmc, BillingCategory.SECURE_WIFI);
        AndroidBillingFactory products = factory(licences);

        ProductManager manager = products.getProductManager(BillingCategory.SECURE_WIFI, true);

        assertSame(manager, products.getProductManager(BillingCategory.SECURE_WIFI, false));
        assertTrue(manager instanceof ActivityBillingFactory);
        LicenseManager play = manager.getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
        assertSame(licences.getManager(ProductBillingMethod.GOOGLE_PLAY_STORE, true), play);
        assertEquals(Collections.singletonList(ProductBillingMethod.GOOGLE_PLAY_STORE), new ArrayList<>(manager.getBillingMethods()));
    }

    @Test
    public void aBillingMethodWithoutManagerIsNotFound() {
        AndroidBillingProviderFactory licences = new AndroidBillingProviderFactory(null, dataSources, prefs, mmc, BillingCategory.SECURE_WIFI);
        try {
            licences.getManager(ProductBillingMethod.TMO_PREMIUM_SERVICE, false);
            fail("carrier billing has no licence manager in this client");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void aDisabledBillingMethodGetsNoLicenceManager() {
        store.put(PrefKey.DISABLED_BILLING_METHODS, new java.util.HashSet<>(Collections.singleton("GOOGLE_PLAY_STORE")));
        AndroidBillingProviderFactory licences = new AndroidBillingProviderFactory(null, dataSources, prefs, mmc, BillingCategory.SECURE_WIFI);

        ProductManager manager = factory(licences).getProductManager(BillingCategory.SECURE_WIFI, true);

        assertTrue(manager.getBillingMethods().isEmpty());
        assertEquals(0, manager.billingMethods.length);
    }

    @Test
    public void anUnknownConfiguredBillingMethodStopsTheFactory() {
        global.getSupportedBillingMethods().put("other", "NO_SUCH_METHOD");
        try {
            factory(new AndroidBillingProviderFactory(null, dataSources, prefs, mmc, BillingCategory.SECURE_WIFI));
            fail("an unknown billing method name must not be skipped");
        } catch (IllegalArgumentException expected) {
        }
    }
}
