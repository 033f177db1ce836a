/*
 * Base for billing back ends that verify licenses with an outside provider. queryLicenses loads
 * licenses through the parent class, decides whether the provider must be asked, and calls the
 * abstract queryProvider for each license of this billing method. After the loop it reports any
 * purchases those calls collected on a background task. Subclasses steer that path through hook
 * methods whose defaults here keep the plain behaviour, and the last check time and the
 * initialized license IDs live in shared preferences.
 */
package billing2;

import com.velledex.agent.messaging.model.Purchase;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.notifications.ProductLicense;
import billing.mmc.MmcCommunications;
import client.ClientContext;
import datasource.DataSourceFactory;
import listeners.DialogListener;
import listeners.PurchaseListener;

public abstract class QueryableBilling extends LicenseManager
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger( QueryableBilling.class.getName() );
    
    @Override
    public void syncLicenseExpiration( ProductLicense lic, ProductLicense dbLicense, boolean queriesProvider )
    {
        super.syncLicenseExpiration( lic, dbLicense, queriesProvider );
        
        // Zero counts as no stored date, so lic keeps what the parent sync left; any other value
        // is copied even when it differs from lic's license expiration date, which is only logged.
        if( dbLicense.getLastVerifiedExpirationDate() != 0 ) // transfer a stored last verified expiration date
        {
            if( dbLicense.getLastVerifiedExpirationDate() != lic.getLicenseExpirationDate() )
                QueryableBilling.getLog().warn( "lastExp: db mmc expiration date mismatch" );
            
            QueryableBilling.getLog().warn( "LastExp: transfering for : {} date: {}", new Object[] {dbLicense.getBokuServiceId(), dbLicense.getLastVerifiedExpirationDate()} );
            lic.setLastVerifiedExpirationDate( dbLicense.getLastVerifiedExpirationDate() );
        }
    }
    
    public QueryableBilling( ClientContext cc, DataSourceFactory dataSourceFactory, PreferenceApi preferences, MmcCommunications mmcService, BillingCategory billingType)
    {
        super( cc, dataSourceFactory, preferences, mmcService, billingType );
    }

    public static Logger getLog() { return LOG; }

    /**
     * True as soon as one license reports isExpired() false; false when all are expired or the
     * list is empty. queryLicenses uses this result to choose between local fallback and failure.
     */
    public final boolean hasExpiredLicense(List<ProductLicense> licenses)
    {
        for( ProductLicense l : licenses )
            if( !l.isExpired() )
                return true;
        
        return false;
    }    
    
    /**
     * Refreshes lic from the provider and may append purchases to purchaseData; false makes
     * queryLicenses return null. firstPurchase is true until one call in the current pass has
     * succeeded.
     */
    public abstract boolean queryProvider( ProductLicense lic, List<Purchase> purchaseData, boolean firstPurchase, final DialogListener dialogListener );
    
    /**
     * With the default false, the early return in queryLicenses never happens.
     */
    public boolean isNonQueryable( List<ProductLicense> licenses ) 
    {
        return false;
    }

    public boolean shouldForceUpdate()
    {
        return false;
    }    
    
    /**
     * Copies the stored ID set, adds this ID and writes the whole set back; an ID already present
     * leaves the stored contents unchanged.
     */
    public void recordProviderInitialized( ProductLicense lic )
    {
        LOG.warn( "License {} initialized by provider", lic.getLicenseId() );
        Set<String> s = new HashSet<>();
        s.addAll( preferences.getStringSet( PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES ) );
        s.add( lic.getLicenseId() );

        preferences.putStringSet( PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES, s );
    }
    
    public void updateLastLicenseCheckTime()
    {
        LOG.warn( "Setting new provider service plan verify date: from {}  to  {}", new Object[] {preferences.getLong( PrefKey.LAST_LICENSE_CHECK_TIME ), System.currentTimeMillis()} );
        preferences.putLong( PrefKey.LAST_LICENSE_CHECK_TIME, System.currentTimeMillis() );
    }
    
    /**
     * Read only when a provider call throws and no license is active: true makes queryLicenses
     * return null, false stamps the check time and returns the local list.
     */
    public boolean allowsLocalFallback()
    {
        return true;
    }
    
    /**
     * Starts purchaseTask at once. With a non-zero delay, a watchdog runs after delayMillis; if
     * the task is still unfinished, it calls onTimeout with the inherited pendingLicense (when a
     * listener is given) and cancels the task. Example: delayMillis 30000 cancels a task still
     * running at 30 s, while 0 sets no timeout.
     */
    public void scheduleCancelOnTimeout( final PurchaseListener listener, Runnable purchaseTask, long delayMillis )
    {
        final TaskScheduler2.TaskFuture purchaseTaskFuture = TaskScheduler.INSTANCE.scheduleNow( purchaseTask );
        
        if( delayMillis != 0 )
        {
            TaskScheduler.INSTANCE.scheduleDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    if( purchaseTaskFuture.isDone() )
                    {
                        getLog().debug( "Purchase: timeout but done" );
                        return;
                    }

                    if( listener != null )
                        listener.onTimeout( pendingLicense );

                    getLog().warn( "Purchase: timed out, cancelling task" );
                    purchaseTaskFuture.cancel();
                }
            }, delayMillis );
        }
    }
    
    /**
     * When the provider service rejects the new date, the license is resent through the inherited
     * reportPurchase with no purchase.
     */
    public void updateExpirationDate( ProductLicense license )
    {
        if( !mmcService.updateExpiration( license, license.getLastVerifiedExpirationDate() ) )
        {
            LOG.warn( "Update expiration date failed resubmit as purchase to complete reporting" );
            reportPurchase( null, license );
        }
    }

    /**
     * Returns at once and hands the same list to the background task, so callers must not change
     * it afterwards.
     */
    public final void reportPurchases( final List<Purchase> list )
    {
        // add background task for the purchases queue
        TaskScheduler.INSTANCE.scheduleNow( new Runnable()
        {
            @Override
            public void run()
            {
                mmcService.reportPurchases( list );
            }
        } );
    }
    
    public boolean shouldQuery( boolean updateAll, ProductLicense lic, boolean hasExpiredLicense )
    {
        return updateAll;
    }
    
    public void onQueryError( ProductLicense lic, Exception e, boolean hasExpiredLicense, DialogListener dialogListener )
    {
        
    }
    
    /**
     * Synchronized, so concurrent calls on one instance run one at a time.
     */
    @Override
    public synchronized List<ProductLicense> queryLicenses( String productId, boolean forcingUpdate, DialogListener listener )
    {
        List<ProductLicense> licenses = super.fetchLicenses( productId, forcingUpdate, shouldForceUpdate(), listener );
        
        boolean hasExpiredLicense = licenses != null && hasExpiredLicense( licenses );
        LOG.warn( "QueryableBilling: getLicenses - forceUpdate: {} licenses count: {} {}", new Object[] {forcingUpdate, licenses.size(), System.identityHashCode( this )} );
        
        boolean forceLicenseUpdate = false;
        if( forcingUpdate || needsUpdate( licenses ) )
        {
            forceLicenseUpdate = true;
        }

        LOG.warn( "forceUpdateLicense: {}", forceLicenseUpdate );

        // Returns early only for a non-queryable list with no forced update and the
        // UPGRADE_SERVICE_PLAN_FIX preference off; with that preference on, the loop runs anyway.
        if( isNonQueryable( licenses ) && !forceLicenseUpdate )
        {
            LOG.warn( "QueryableBilling: nonQueryable license active or no license available" );
            if( !preferences.getBoolean( PrefKey.UPGRADE_SERVICE_PLAN_FIX ) )
            {
                LOG.info( "QueryableBilling: getLicenses - complete not needed" );
                return licenses;
            }
        }
        
        boolean updated = false;
        boolean firstPurchase = true;
        List<Purchase> purchaseData = new ArrayList<>();

        // Example: licenses A and B of this billing method in a forced pass with the default
        // shouldQuery. A is queried with firstPurchase true and B with false; if both succeed, the
        // check time is stamped once and their purchases are reported together.
        for( ProductLicense lic : licenses )
        {
            if( lic.getBillingMethod() != getBillingMethod() )
                continue;

            if( !shouldQuery( forceLicenseUpdate, lic, hasExpiredLicense ) )
                continue;        

            LOG.warn( "Billing: Querying provider for: {}", lic.getBokuServiceId() );
            try
            {
                // Aborting here skips both the purchase report and the check time update.
                if( !queryProvider( lic, purchaseData, firstPurchase, listener ) )
                {
                    LOG.error( "QueryableBilling: getLicenses could not update with provider: {}", lic );
                    return null;
                }
                else
                {
                    LOG.warn( "updated to local DB: {} forPurchase: {} availableOnDevice: {}", new Object[] {lic.getLocalizedLicenseName(), lic.isAvailableForPurchase(), lic.isAvailableOnDevice()} );
                    firstPurchase = false;
                    updated = true;
                }
            }
            catch( Exception e )
            {
                // The first failure ends the pass and drops collected purchases. With no active
                // license, the error hook runs and allowsLocalFallback picks the result; with at
                // least one active license, the local list is returned.
                if( !hasExpiredLicense( licenses ) )
                {
                    LOG.warn( "QueryableBilling: getLicenses Error calling provider, local licenses expired: {} {}", e.getMessage(), LOG.isDebugEnabled() ? e.getStackTrace() : "" );
                    onQueryError( lic, e, hasExpiredLicense, listener );

                    if( !allowsLocalFallback() )
                    {
                        updateLastLicenseCheckTime();
                        return licenses;
                    }

                    return null;
                }

                // warn and fall back to local licenses
                LOG.warn( "QueryableBilling: getLicenses Error calling provider, using local licenses: {} {}", e.getMessage(), LOG.isDebugEnabled() ? e.getStackTrace() : "" );
                return licenses;
            }
        }

        if( updated )
            updateLastLicenseCheckTime();

        if( purchaseData.size() > 0 )
        {
            LOG.warn( "reportPurchases. Size: {}", purchaseData.size() );
            reportPurchases( purchaseData );
        }
        
        LOG.warn( "QueryableBilling: getLicenses - complete" );
        
        return licenses;
    }
}
