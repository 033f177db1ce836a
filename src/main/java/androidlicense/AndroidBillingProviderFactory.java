package androidlicense;

import android.app.Activity;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.EnumMap;
import java.util.Map;

import app.core.BillingCategory;
import app.core.PreferenceApi;
import billing.mmc.CommunicationsFactory;
import billing2.AbstractLicenseManagerFactory;
import billing2.LicenseManager;
import client.ClientContext;
import datasource.DataSourceFactory;

/**
 * The licence managers of the billing methods an Android client has, one per method, each told of
 * the screen that billing runs from.
 */
public class AndroidBillingProviderFactory extends AbstractLicenseManagerFactory {
    private final Map<ProductBillingMethod, LicenseManager> managers = new EnumMap<>(ProductBillingMethod.class);
    private Activity activity;

    public AndroidBillingProviderFactory(ClientContext context, DataSourceFactory dataSourceFactory, PreferenceApi preferences,
                                         CommunicationsFactory mmcFactory, BillingCategory eventSink) {
        super(context, dataSourceFactory, preferences, mmcFactory, eventSink);
    }

    @Override
    public synchronized LicenseManager getManager(ProductBillingMethod billingMethod, boolean createInDb) throws NotFoundException {
        LicenseManager manager = managers.get(billingMethod);
        if (manager == null) {
            if (billingMethod != ProductBillingMethod.GOOGLE_PLAY_STORE) {
                throw new NotFoundException("no licence manager for " + billingMethod);
            }
            manager = new PlayStoreLicenseManager(context, dataSourceFactory, preferences, mmcFactory.create(createInDb), eventSink);
            manager.init();
            if (activity != null && manager instanceof ActivityAwareManager) {
                ((ActivityAwareManager) manager).attachActivity(activity);
            }
            managers.put(billingMethod, manager);
        }
        return manager;
    }

    public synchronized void attachActivity(Activity activity) {
        this.activity = activity;
        for (LicenseManager manager : managers.values()) {
            if (manager instanceof ActivityAwareManager) {
                ((ActivityAwareManager) manager).attachActivity(activity);
            }
        }
    }
}
