/*
 * Maps this provider's license and error replies to billing response codes, and checks whether a
 * device phone number is available for billing. Before any restore call, restorePurchases checks
 * for a subscriber identifier and for a stored license with this provider's billing method. Only
 * then does it ask the inherited mmcCommunications for licenses, map the reply through
 * mapLicenseResult and pass it to the listener. The MSISDN preference is shared through the
 * inherited settingsReader: hasSubscriberChanged seeds and compares it, and clearSubscriberCache
 * empties it along with the subscriber id.
 */
package billing.dlp;

import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;

import java.util.Collections;
import java.util.List;

import billing2.BillingResponseCode;

import org.slf4j.Logger;

import licensing.ManagedAccountBase;
import listeners.PermissionListener;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;

import app.cache3.DeviceInfo;

import client.ClientContext;

import billing.mmc.CommunicationsResult;
import billing.mmc.MmcCommunications;

import app.notifications.ProductLicense;

import setupwizard.AbstractSetupWizard;

import providers.BaseBillingProvider;

/**
 * MMC billing provider for DISH_APIGEE_MMC licenses.
 */
public class DlpMmcBillingProvider extends BaseBillingProvider
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DlpMmcBillingProvider.class.getName());

    /**
     * Device source for the line-1 phone number, read fresh on each call and never cached in this
     * class.
     */
    public final DeviceInfo msisdnSource;

    public DlpMmcBillingProvider(
            ClientContext myContext,
            DataSourceFactory dataSourceFactory,
            PreferenceApi mobileSettings,
            MmcCommunications mmcCommunications,
            BillingCategory billingCategory,
            DeviceInfo msisdnSource)
    {
        // settingsReader and mmcCommunications, used throughout, are the base class's copies of
        // the values passed here.
        super(myContext, dataSourceFactory, mobileSettings, mmcCommunications, billingCategory);
        this.msisdnSource = msisdnSource;
    }

    /**
     * Compare the cached MSISDN pref with the MSISDN currently reported by the device.
     */
    @Override
    public boolean hasSubscriberChanged() {
        // With cached "A" and current "B" the result is true; with cached "A" and current "A" it
        // is false; with cached empty it stores the current value and returns false.
        String cachedMsisdn = settingsReader.getString(PrefKey.MSISDN);
        String currentMsisdn = msisdnSource.getLine1PhoneNumber(null);

        // An empty cache means no number has been recorded yet, so this first call cannot report a
        // change and only records the baseline.
        if (!StringUtils.isEmpty(cachedMsisdn)) {
            if (!StringUtils.equals(cachedMsisdn, currentMsisdn)) {
                LOG.warn("subscriberChanged: new MSISDN detected");
                return true;
            }
        }
        else {
            // store the MSISDN so a later change can be detected
            settingsReader.putString(PrefKey.MSISDN, currentMsisdn);
        }

        return false;
    }

    /**
     * Every path ends with at most one listener callback; when the listener is null the remote
     * request is still made and its result is dropped.
     */
    @Override
    public void restorePurchases(PermissionListener permissionListener) {

        LOG.warn("MMC restorePurchases");

        List<ProductLicense> allLicenses = getStoredLicenses();

        // The identifier check runs before the stored licenses are looked at, so a missing number
        // reports unavailable even when licenses exist.
        if(!hasSubscriberIdentifier())
        {
            LOG.warn("DOP MMC restorePurchases: no MSISDN available should not call the MMC for restore");
            sendUnavailable(permissionListener);
        }
        else if(allLicenses != null && !allLicenses.isEmpty())
        {
            ProductLicense mmcLicense = null;
            // Only the first stored license with this provider's billing method is used; any later
            // matches are ignored.
            for(ProductLicense p : allLicenses)
            {
                if(p.getBillingMethod().equals(ProductBillingMethod.DISH_APIGEE_MMC))
                {
                    mmcLicense = p;
                    break;
                }
            }

            if(mmcLicense == null)
            {
                LOG.warn("DLP MMC restorePurchases: no DISH_APIGEE_MMC license in DB");
                sendUnavailable(permissionListener);
                return;
            }

            LOG.warn("mmcCount: restorePurchase getLicenses");

            // The product id of the matched license is what the remote license lookup is keyed on.
            CommunicationsResult communicationsResult = mmcCommunications.getLicenses2(mmcLicense.getProductId(),true);
            BillingResponseCode result = mapLicenseResult(communicationsResult);

            if(permissionListener != null)
            {
                permissionListener.onBillingResponse(result, communicationsResult.getLicenses());
            }
        }
        else
        {
            LOG.warn("DOP MMC restorePurchases: no licenses in DB");
            sendUnavailable(permissionListener);
        }
    }

    /**
     * Reports ITEM_UNAVAILABLE with no licenses; a null listener makes this a no-op.
     */
    public final void sendUnavailable(PermissionListener permissionListener)
    {
        if(permissionListener != null)
        {
            permissionListener.onBillingResponse(BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,null);
        }
    }

    @Override
    public void clearSubscriberCache() {
        LOG.warn("clearSubscriberCache");
        // Emptying the MSISDN makes the next hasSubscriberChanged store the current number as a
        // new baseline instead of reporting a change.
        settingsReader.putString(PrefKey.MSISDN, "");
        settingsReader.putString(PrefKey.MMC_BILLING_SUBSCRIBER_ID, "");
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        LOG.warn("DlpMmcBillingProvider returning");
        return ProductBillingMethod.DISH_APIGEE_MMC;
    }

    @Override
    public BillingResponseCode mapLicenseResult(CommunicationsResult result){
        // A null license list is treated as empty, so hasValidLicense runs on an empty list rather
        // than on null.
        ClientResult clientResult = result.getClientResult();
        List<ProductLicense> licenses = result.getLicenses() != null ? result.getLicenses() : Collections.emptyList();
        boolean validLicenseCreated = new ManagedAccountBase(licenses).hasValidLicense();

        BillingResponseCode responseResult;

        // Only SUCCESSFUL and EXISTING_LICENSE_SAME_LEVEL can succeed, and only when a valid
        // license came back; every other case, including a success with no valid license, uses the
        // inherited getFailureResponse.
        switch(clientResult)
        {
            case SUCCESSFUL:
                if(validLicenseCreated)
                {
                    responseResult = BillingResponseCode.BILLING_RESPONSE_RESULT_OK;
                }
                else
                {
                    responseResult = getFailureResponse();
                }
                break;
            case EXISTING_LICENSE_SAME_LEVEL:
                if(validLicenseCreated)
                {
                    responseResult = BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
                    // The localized text is set first, so the server message below fills in only
                    // when that localized string is empty.
                    responseResult.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.billingResponseMessageAlreadyOwned.name()));
                }
                else
                {
                    responseResult = getFailureResponse();
                }
                break;

            case INVALID_SUBSCRIBER_ID:
            case INVALID_ACCOUNT:
                responseResult = getFailureResponse();
                break;

            default:
                responseResult = getFailureResponse();
                break;
        }

        // Keeps any message already on the chosen code and otherwise copies the server's message
        // onto it.
        if(responseResult.getMessage().isEmpty())
        {
            responseResult.setMessage(result.getMessage());
        }

        return responseResult;
    }

    @Override
    public BillingResponseCode mapErrorResult(CommunicationsResult result){
        ClientResult clientResult = result.getClientResult();
        BillingResponseCode responseCode;

        // ACTIVE_LICENSE_NOT_FOUND and ACTIVE_LICENSE_ALREADY_CANCELLED both become
        // ITEM_NOT_OWNED; any other unlisted value becomes ERROR.
        switch(clientResult)
        {
            case SUCCESSFUL:
                responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_OK;
                break;
            case INACTIVE_ACCOUNT:
                responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_INACTIVE_ACCOUNT;
                break;
            case ACTIVE_LICENSE_NOT_FOUND:
            case ACTIVE_LICENSE_ALREADY_CANCELLED:
                responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
                break;
            default:
                responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR;
                break;
        }

        // Unlike mapLicenseResult, the server message always overwrites whatever message the code
        // held.
        responseCode.setMessage(result.getMessage());
        return responseCode;
    }

    /**
     * Two gates: if the setup wizard has an OTP verification step, the activation OTP must be
     * verified; then a non-empty line-1 number must be readable.
     */
    @Override
    public boolean hasSubscriberIdentifier()
    {
        boolean requiresOtp;
        try
        {
            requiresOtp = (AbstractSetupWizard.getStepForAction(SetupStepConfig.SetupWizardStepAction.OTP_VERIFICATION_CODE) != null);
            LOG.warn("hasSubscriberIdentifier requiresOtp: {}", requiresOtp);
            if(requiresOtp)
            {
                boolean otpVerified = settingsReader.getBoolean(PrefKey.ACTIVATION_OTP_VERIFIED);
                if(!otpVerified)
                {
                    return false;
                }
            }
        } catch (NotFoundException e)
        {
            LOG.debug("OTP not required");
        }

        String telephoneNumber = null;
        try
        {
            telephoneNumber = msisdnSource.getLine1PhoneNumber(null);
        }
        catch(SecurityException e)
        {
            LOG.warn("getLine1PhoneNumber SecurityException");
        }

        LOG.debug("getLine1PhoneNumber: {}", telephoneNumber);
        return !StringUtils.isEmpty(telephoneNumber);
    }
}
