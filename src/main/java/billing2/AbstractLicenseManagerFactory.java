/*
 * Shared base for license manager factories: it holds the client context, data source factory,
 * preferences, communications factory and billing event sink that concrete factories pass to the
 * managers they build.
 */
package billing2;

import com.velledex.utilities.logging.MoboLogger;

import app.core.BillingCategory;
import app.core.PreferenceApi;

import billing.mmc.CommunicationsFactory;

import datasource.DataSourceFactory;

import client.ClientContext;

import org.slf4j.Logger;

public abstract class AbstractLicenseManagerFactory implements LicenseManagerFactory {
    /**
     * The logger is named after LicenseManager, so factory messages share that class's logger.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(LicenseManager.class.getName());
    public PreferenceApi preferences;
    public ClientContext context;
    public DataSourceFactory dataSourceFactory;
    public CommunicationsFactory mmcFactory;
    public final BillingCategory eventSink;

    /**
     * Stores every argument as given, with no null checks; only eventSink is final.
     */
    public AbstractLicenseManagerFactory(ClientContext context, DataSourceFactory dataSourceFactory, PreferenceApi preferences, CommunicationsFactory mmcFactory, BillingCategory eventSink) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.preferences = preferences;
        this.mmcFactory = mmcFactory;
        this.eventSink = eventSink;
    }

}
