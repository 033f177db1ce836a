/*
 * Decides whether the SMF provider counts as ready for this device. It combines a brand override
 * from global config, the cached subscriber brand read through SmfSubscriberInfo, a stored client
 * error code and a per-device non-XP flag.
 */
package app.smf;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig.SMF_BRANDS;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import smf.SmfHelper;
public abstract class SmfReadiness {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SmfReadiness.class.getSimpleName());

    /**
     * Check whether SMF provider is ready for the device
     */
    public static boolean isProviderReady(PreferenceApi prefs) {
        String brandOverride = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride();
        // A client error counts as pending whenever the stored request code differs from
        // noErrorCode.
        boolean isPendingClientError = prefs.getInt(PrefKey.SMF_CLIENT_ERROR_REQUEST_CODE) != noErrorCode;
        boolean isMAGBrand = StringUtils.equalsIgnoreCase(brandOverride, SMF_BRANDS.MAG.name());
        SmfSubscriberInfo subscriberInfo = new SmfSubscriberInfo(prefs);
        String brand = subscriberInfo.getBrand();
        // This is true for SPR or BST subscribers whose non-XP flag is unset. The brand compare
        // here is case-sensitive, unlike the override compare above.
        boolean isSptXpEnabled = (
            (StringUtils.equals(brand, SMF_BRANDS.SPR.name())
            || StringUtils.equals(brand, SMF_BRANDS.BST.name())
            )
            && !prefs.getBoolean(PrefKey.SMF_CLIENT_TMO_NON_XP));

        boolean isTMoReady = (isMAGBrand &&
            (StringUtils.equals(brand, SMF_BRANDS.MAG.name())
                    || SmfHelper.isTMoSubscriber(prefs)));
        LOGGER.warn("isProviderReady: isSprintXPEnabled={} isPendingClientError={} isTMoReady={}",
                isSptXpEnabled, isPendingClientError, isTMoReady);

        // Because && binds tighter than ||, this is (XP enabled and no pending error) or TMo
        // ready. A pending client error therefore does not block a MAG-override device whose
        // subscriber is MAG or TMo.
        return isSptXpEnabled && !isPendingClientError || isTMoReady;
    }

    /**
     * This is the code that means no client error is stored, and it is compared against the stored
     * request code.
     */
    public static int noErrorCode = 0;
}
