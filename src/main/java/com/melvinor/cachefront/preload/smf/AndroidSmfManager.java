/*
 * Implements SmfManager on top of a subscriber-services client library: it gets either a DAT token
 * through DatSdkAgent or an OAuth client-credentials token, then uses it to read subscriber info
 * and features, quote prices, buy or cancel subscriptions, and add or remove service options. Each
 * network method runs a bounded retry loop. Generic errors go to handleGenericError, which for
 * retryable codes sleeps 3 s, then 10 s, and throws on the third failure; recoverable auth errors
 * go to handleRecoverableAuth, which swaps in a fresh token. Subscriber data lives in a
 * SubscriberInfoCache that also keeps the last fatal exception or error message, so
 * fetchSubscriberInfo can rethrow it instead of calling the service again. Shared state includes
 * the static tokenLock and subscriberLock, the rate-limit deadline, the stashed account error and
 * several preference keys for client errors and the active-user flag; the blocking waits mean most
 * calls must run off the main thread.
 */
package com.melvinor.cachefront.preload.smf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.common.billing.provider.smf.NullSubscriberException;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfFeatureInfo;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.FrameworkClient;
import com.evdaro.ms.smf.OAuthServices;
import com.evdaro.ms.smf.SmfContract;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.MyAccountAuthException;
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException;
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.OAuthToken;
import com.evdaro.ms.smf.oauth.OAuthTokenStore;
import com.evdaro.ms.smf.subscriber.FeatureInfo;
import com.evdaro.ms.smf.subscriber.PriceQuote;
import com.evdaro.ms.smf.subscriber.PurchaseInfo;
import com.evdaro.ms.smf.subscriber.PurchaseRequest;
import com.evdaro.ms.smf.subscriber.SocInfo;
import com.evdaro.ms.smf.subscriber.SocOrderResult;
import com.evdaro.ms.smf.subscriber.SubscriberContentManager;
import com.evdaro.ms.smf.subscriber.SubscriberInfo;
import com.evdaro.ms.smf.subscriber.SubscriberManager;
import com.evdaro.ms.smf.telecom.TelecomManager;
import com.valsaro.datsdk.DatSdkAgent;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import app.client.core.preload.smf.SubscriberInfoCache;
import app.common.billing.provider.subscription.smf.MagentaBrandHelper;
import app.common.billing.provider.subscription.smf.SmfErrorList;
import app.common.billing.provider.subscription.smf.SmfManager;
import app.common.billing.provider.subscription.smf.SmfPriceQuote;
import app.common.billing.provider.subscription.smf.SmfPurchaseRequest;
import app.common.billing.provider.subscription.smf.SmfPurchaseResult;
import app.common.billing.provider.subscription.smf.SmfSocOption;
import app.common.billing.provider.subscription.smf.SmfSocOrder;
import app.common.billing.provider.subscription.smf.SubscriberInfoStore;
import app.common.billing.sdk.SdkHandler;
import app.common.device.SimInfoProvider;
import app.common.device.registration.ClientCredentials;
import app.common.text.util.StringUtils;
import app.common.util.Assertions;
import app.common.util.PreferenceStore;
import app.common.util.ResultCallback;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Holds per-instance token and memo state; the two lock objects and datRetryDelayMillis are
 * static, so they are shared by every instance in the process.
 */
public class AndroidSmfManager implements SmfManager {
    public SdkHandler sdkHandler;
    public final Context context;
    /**
     * Backs both the flags read in this class and the SubscriberInfoCache, which is built over the
     * same store in the constructor.
     */
    public final PreferenceStore preferences;
    /**
     * Brands for which isDatTokenEnabled will try to get a DAT token; any other brand override
     * makes it throw NotFoundException.
     */
    public final Set<MccMncBrandsConfig.SMF_BRANDS> supportedBrands = new HashSet<>(Arrays.asList(
            MccMncBrandsConfig.SMF_BRANDS.MAG, MccMncBrandsConfig.SMF_BRANDS.SPR));
    /**
     * Request codes that getClientDialogResultCode maps client error codes onto and that
     * handleClientException saves to preferences; getValue yields 3000, 3001 or 3002.
     */
    public enum SMF_CLIENT_DIALOG {
        CLIENT_UNKNOW_DIALOG_ACTIVITY_RESULT(3000),
        CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT(3001),
        CLIENT_PERMISSION_DIALOG_ACTIVITY_RESULT(3002),
        ;
        private final int value;

        private SMF_CLIENT_DIALOG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(AndroidSmfManager.class.getName());
    /**
     * Static, so DAT token setup in initializeDatToken and the token-store lookup and request in
     * getToken are serialized across all instances and with each other.
     */
    public static final Object tokenLock = new Object();
    /**
     * Static; serializes the gid1, cross-provisioning and subscriber-info calls in
     * getSubscriberInfoImpl across all instances.
     */
    public static final Object subscriberLock = new Object();
    /**
     * Pause between DAT attempts in isDatTokenEnabled; static and non-final, so a change affects
     * every instance. With 10 attempts and a 15 s wait each, a failing run can block for up to
     * about 10 × (15 s + 0.5 s).
     */
    public static long datRetryDelayMillis = 500;

    /**
     * Single store for subscriber info, the cached exception and the error message;
     * fetchSubscriberInfo and shouldClearSubscriberCache synchronize on this object.
     */
    public final SubscriberInfoCache subscriberCache;
    /**
     * Created in the constructor; getToken refuses with an empty SmfErrorList if it is null.
     */
    public OAuthServices oAuthServices = null;
    /**
     * Last client credentials seen; getToken refreshes them from ClientCredentials and keeps the
     * old pair when none are available.
     */
    public String clientId = null, clientSecret = null;
    /**
     * Memo for getSubId; refetched only while null or empty.
     */
    public String subId = null;
    /**
     * Memo for getBrand; once set it is returned without another lookup.
     */
    public String brand = null;
    /**
     * True when the configured brand override is MAG; handleClientException then skips saving the
     * client error codes.
     */
    public Boolean magentaOverride;
    /**
     * Deadline taken from the X-Rate-Limit-Reset value in handleGenericError and compared with
     * currentTimeMillis; checkRateLimit fails fast until the clock passes it. Zero means no limit
     * is in force.
     */
    public long rateLimitResetMillis = 0;
    /**
     * Set by handleMyAccountAuth for reason codes other than ERR-1091; while non-null,
     * getFeatureInfo skips the network and returns an empty list unless it is called with retry
     * true.
     */
    public MyAccountAuthException accountError = null;
    /**
     * DAT token used directly by getFeatureInfo and getSubscriberInformation; set to null on
     * ERR-1091 so that initializeDatToken requests a new one.
     */
    public String datToken;
    /**
     * Outcome of the latest DAT request, written by the response handlers; isDatTokenEnabled reads
     * this rather than the value passed to the callback.
     */
    public boolean datTokenValid = false;
    /**
     * liteDatEnabled lets isDatTokenEnabled(false) request a DAT token; datTestMode makes
     * isTestEnvironment true and is passed to the DAT agent.
     */
    public boolean liteDatEnabled = false, datTestMode = false;
    /**
     * Built lazily by the first initializeDatToken call that needs a token, then reused.
     */
    public DatSdkAgent datSdkAgent;
    /**
     * Checked by suffix in isTestEnvironment; a variant ending in test counts as a test build.
     */
    public String appVariant = null;

    /**
     * The brand override is read once here, so later configuration changes do not alter
     * magentaOverride for this instance.
     */
    public AndroidSmfManager(SdkHandler sdkHandler, Context context, PreferenceStore preferences, boolean datTestMode, String appVariant, boolean liteDatEnabled) {
        this.context = context;
        this.preferences = preferences;
        this.subscriberCache = new SubscriberInfoCache(preferences);
        this.sdkHandler = sdkHandler;

        final String brandOverride = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride();
        // The emptiness check comes first, so an absent override gives false; the field is never
        // left null after construction.
        this.magentaOverride = !StringUtils.isEmpty(brandOverride) && brandOverride.equals(MccMncBrandsConfig.SMF_BRANDS.MAG.name());

        this.datTestMode = datTestMode;
        this.liteDatEnabled = liteDatEnabled;
        this.appVariant = appVariant;

        oAuthServices = new OAuthServices(context);
    }

    /**
     * Tries the normal DAT path first, which only proceeds when liteDatEnabled is set, then, in a
     * test environment, forces the lite path. Both can block for a long time inside
     * isDatTokenEnabled. An unsupported brand surfaces as NotFoundException and is reported as
     * false.
     */
    @Override
    public boolean isDatTokenAvailable() {
        try {
            if (isDatTokenEnabled(false)){
                return true;
            } else if (isTestEnvironment() && isDatTokenEnabled(true)){
                return true;
            }
        } catch (NotFoundException ex){
            logger.info(ex.getMessage());
        }
        return false;
    }

    /**
     * Starts a DAT token request and reports completion through callback rather than a return
     * value. Holding tokenLock stops two callers from building the agent twice or racing on
     * datToken. If a token is already present, the callback fires at once with TRUE.
     */
    public final void initializeDatToken(Context ctx, final ResultCallback<Boolean> callback, boolean useLite) throws SmfWrappedException {
        logger.warn("smf: initializeDatToken {}", System.identityHashCode(this));
        synchronized (tokenLock) {
            // Only a missing token triggers a request; a stale token must first be set to null, as
            // handleMyAccountAuth and getSubscriberInformation do on ERR-1091.
            if (datToken == null) {
                logger.warn("smf: initialize DatAgentBuilder");
                try {
                    // default is prod env, secure wifi, test mode if we are in test
                    if (datSdkAgent == null) {
                        // The agent is pinned to the production environment; test behaviour comes
                        // only from the datTestMode flag.
                        final String env = Environment.PROD.name();
                        // A new random client id is made each time the agent is built, which
                        // happens once per instance because datSdkAgent is kept afterwards.
                        final String clientID = UUID.randomUUID().toString();
                        f.g.b.a.b.j.b = clientID;
                        boolean tstMode = this.datTestMode;
                        logger.warn("smf: build datSdkAgent");
                        datSdkAgent = DatSdkAgentImpl.getInstance(ctx, env, "SecureWiFi", clientID, tstMode);
                    }

                    // Runs on a response. An empty token marks the request failed and rethrows the
                    // attached exception when there is one; otherwise the token is stored and
                    // marked valid.
                    Consumer<f.g.c.i0.a> resultHandler = new Consumer<f.g.c.i0.a>() {
                        @Override
                        public void accept(f.g.c.i0.a response) throws Exception {
                            final String datToken = response.a;
                            if (StringUtils.isEmpty(datToken)) {
                                ASDKException exception = response.b;
                                datTokenValid = false;
                                logger.error("smf: failed to get datToken response", exception);
                                if (exception != null) {
                                    throw exception;
                                }
                            } else {
                                AndroidSmfManager.this.datToken = datToken;
                                datTokenValid = true;
                                logger.warn("smf: got DatToken");
                            }
                            logger.debug("smf: got DatToken: {}", AndroidSmfManager.this.datToken != null);

                            // The callback gets TRUE even when the token came back empty without
                            // an exception, so the value only signals completion and validity
                            // lives in datTokenValid. When the exception is rethrown, this point
                            // is not reached.
                            if (callback != null){
                                callback.callback(Boolean.TRUE);
                                logger.debug("smf: currentDatToken: {}", AndroidSmfManager.this.datToken != null);
                            }
                        }
                    };
                    // Runs on a stream error: marks the token invalid and reports FALSE, so a
                    // waiter in isDatTokenEnabled wakes at once.
                    Consumer<Throwable> errorHandler = new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.warn("smf: get DatToken failed", throwable);
                            datTokenValid = false;
                            if (callback != null) {
                                callback.callback(Boolean.FALSE);
                            }
                        }
                    };

                    // getDatToken is used only when the lite path is requested in a test
                    // environment; every other case uses getAkaDat. Example: useLite true with an
                    // appVariant ending in test picks getDatToken, while the same call in a
                    // production build with datTestMode false picks getAkaDat.
                    if (!useLite || !isTestEnvironment()) {
                        logger.warn("smfCount: getAkaDat");
                        datSdkAgent.getAkaDat().subscribe(resultHandler, errorHandler);
                    } else {
                        logger.warn("smfCount: getDatToken {}", System.identityHashCode(this));
                        datSdkAgent.getDatToken().subscribe(resultHandler, errorHandler);
                    }
                } catch (ASDKException e) {
                    // Agent construction or subscription failures are only logged; the callback is
                    // not called, so a waiter falls back on its 15 s timeout.
                    logger.error("smf: initializeDatToken failed", e);
                }
            } else {
                // A token already exists, so success is reported synchronously and a waiter in
                // isDatTokenEnabled finds initDone set before it would block.
                Boolean flag = true;
                callback.callback(flag);
            }
        }
    }

    /**
     * True for either the explicit test flag or a variant name ending in test; expects appVariant
     * to be set.
     */
    public final boolean isTestEnvironment() {
        boolean isTestApp = this.appVariant.endsWith("test");
        return this.datTestMode || isTestApp;
    }

    /**
     * Blocking DAT acquisition: up to 10 attempts, each starting initializeDatToken, waiting up to
     * 15 s for its callback and, if the token is still invalid, sleeping datRetryDelayMillis
     * before the next one. It returns true as soon as datTokenValid is set. Without useLiteDat or
     * liteDatEnabled it returns false at once, and it must not run on the main thread.
     */
    public final boolean isDatTokenEnabled(boolean useLiteDat) throws NotFoundException {
        if (useLiteDat || liteDatEnabled) {
            for (int i = 0; i < 10; i++) {
                logger.debug("datToken: useLiteDat: {} currentDatToken: {}", useLiteDat, datToken != null);
                // The brand comes from the configured override, not from subscriber data, and it
                // is read again on each attempt.
                final MccMncBrandsConfig.SMF_BRANDS currentBrand = MccMncBrandsConfig.SMF_BRANDS.getBrand(MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride());
                if (!supportedBrands.contains(currentBrand)) {
                    logger.warn("datToken not enabled for brand: {}", currentBrand);
                    throw new NotFoundException("DAT Token not supported: " + currentBrand);
                } else {
                    // The wait and the retry sleep below would freeze the UI thread, so calls from
                    // the main thread fail this check.
                    Assertions.checkState(Looper.myLooper() != Looper.getMainLooper(), "isDatTokenEnabled calls are not expected to be on main thread");
                    // An array so the lambda can set the flag; reads and writes happen under
                    // syncObj.
                    final boolean[] initDone = new boolean[]{Boolean.FALSE};
                    final Object syncObj = new Object();
                    try {
                        // wakes the waiting thread once the DAT token request has completed
                        final ResultCallback<Boolean> callback = result -> {
                            synchronized (syncObj) {
                                initDone[0] = true;
                                syncObj.notifyAll();
                            }
                        };
                        // If initializeDatToken reports synchronously, initDone is already true
                        // before the wait below.
                        initializeDatToken(context, callback, useLiteDat);
                        synchronized (syncObj) {
                            try {
                                // Checking the flag under the lock avoids missing a notify that
                                // came between the call and the wait; the 15 s bound caps the wait
                                // if no callback ever arrives.
                                if (!initDone[0]) {
                                    logger.warn("smf: isDatTokenEnabled waiting for datToken init");
                                    syncObj.wait(15000L);
                                    logger.warn("smf: isDatTokenEnabled wait woke up datToken init");
                                }
                            } catch (InterruptedException e) {
                                logger.error("smf: interrupted waiting for datToken init");
                                // Restores the interrupt flag and returns the current validity
                                // without further attempts.
                                Thread.currentThread().interrupt();
                                return datTokenValid;
                            }
                        }
                    } catch (SmfWrappedException e) {
                        // A wrapped SMF failure during setup counts as a failed attempt, and the
                        // loop goes on.
                        logger.warn("failed to initialize DatToken: {}", e.getMessage());
                    }

                    logger.warn("smf: datTokenEnable returning: {}", datTokenValid);
                    // Example: an attempt whose error handler ran leaves datTokenValid false, so
                    // the thread sleeps 500 ms and tries again, up to the tenth attempt.
                    if (datTokenValid) {
                        return true;
                    } else {
                        try {
                            logger.warn("smf: datToken retrying later: attempt={} delay={}", i, datRetryDelayMillis);
                            Thread.sleep(datRetryDelayMillis);
                        } catch (InterruptedException e) {
                            logger.error("smf: datToken wait interrupted");
                            Thread.currentThread().interrupt();
                            return datTokenValid;
                        }
                    }
                }
            }

            // All 10 attempts ended without a valid token.
            return false;
        } else {
            return false;
        }
    }

    /**
     * Throws NotFoundException on every call, so callers must treat the telecom id as unavailable.
     */
    @Override
    public String getTelecomId(boolean useLiteDat) throws SmfErrorException, SmfWrappedException, NotFoundException {
        throw new NotFoundException("GetTelecomID removed in SMF 6.5.0");
    }

    /**
     * Wipes the persisted subscriber preferences through SubscriberInfoStore, along with the
     * in-memory cached exception and info, so the next fetchSubscriberInfo that needs a network
     * call starts clean. It does not reset the brand or subId memos.
     */
    @Override
    public void clearSubscriberCache() {
        logger.warn("clearSubscriberCache");

        SubscriberInfoCache cache = this.subscriberCache;
        Logger cacheLogger = SubscriberInfoCache.logger;
        cacheLogger.warn("Reset subscriberCache");
        SubscriberInfoStore.resetPreferences(cache.preferences);
        cache.cachedException = null;
        cache.cachedSubscriberInfo = null;
    }

    /**
     * Calls getSubscriberInfo twice with useLiteDat false; each call goes through
     * fetchSubscriberInfo's freshness rules, so either one may reach the network or the cache.
     */
    @Override
    public MoboAccountInfo getAccountInfo() throws SmfErrorException, SmfWrappedException {
        String accountType = this.getSubscriberInfo(false).accountType;
        String mobType = this.getSubscriberInfo(false).subscriberType;
        MoboAccountInfo accountInfo = new MoboAccountInfo(accountType, mobType);
        logger.warn("MoboAccountInfo: accType: {} subType: {}", accountType, mobType);
        return accountInfo;
    }

    /**
     * Memoized: only the first successful call consults subscriber info, so useLiteDat matters
     * only then.
     */
    @Override
    public String getBrand(boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        if (this.brand != null) {
            return this.brand;
        } else {
            logger.warn("SMF: getBrand {}", System.identityHashCode(this));
            this.brand = this.getSubscriberInfo(useLiteDat).brand;
            return this.brand;
        }
    }

    /**
     * Refetches while the memo is null or empty; the logged elapsed time covers the subscriber
     * lookup.
     */
    @Override
    public String getSubId(boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        if (this.subId == null || !(this.subId.length() > 0)) {
            long currentTimeMsecs = System.currentTimeMillis();
            this.subId = this.getSubscriberInfo(useLiteDat).subId;
            logger.warn("getSubId api call -  subId: {}, elapsedTime(ms)={} ", this.subId, System.currentTimeMillis() - currentTimeMsecs);
        }

        return this.subId;
    }

    /**
     * Active means activeStatus equals A exactly and the TEST_INACTIVE_AGENT_STATUS preference is
     * not set; that preference forces false for testing.
     */
    @Override
    public boolean isActiveUser(boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        boolean isActiveUser = this.getSubscriberInfo(useLiteDat).activeStatus.equals("A") && !this.preferences.getBoolean(MelvinorPreference.TEST_INACTIVE_AGENT_STATUS);
        logger.warn("SMF: isactiveuser: {}", isActiveUser);
        return isActiveUser;
    }

    /**
     * True only for an SmfErrorException whose inner exception is a GenericErrorException carrying
     * either the inactive-user message or, compared case-insensitively, the connectivity-failure
     * message. Any other exception type, including a null argument, yields false.
     */
    @Override
    public boolean isInactiveOrConnectivityError(Exception exception) {
        if (exception instanceof SmfErrorException) {
            Exception innerException = ((SmfErrorException)exception).getInnerException();
            if (!(innerException instanceof GenericErrorException)) {
                return false;
            } else {
                GenericErrorException  genericError = (GenericErrorException)innerException;
                if (this.isInactiveUserError(genericError)) {
                    return true;
                } else {
                    List<SmfContract.Responses.ErrorResponse.Error> errors = genericError.getErrorResponse().getErrors();
                    boolean connectivityError = false;
                    // A response without an error list counts as neither kind of error.
                    if (errors != null) {
                        Iterator iterator = errors.iterator();

                        while(iterator.hasNext()) {
                            SmfContract.Responses.ErrorResponse.Error error = (SmfContract.Responses.ErrorResponse.Error)iterator.next();
                            if (error.getMessage().equalsIgnoreCase(SmfUtils.GENERIC_ERROR_MESSAGES.CONNECTIVITY_FAILURE.getText())) {
                                connectivityError = true;
                                break;
                            }
                        }
                    }

                    if (connectivityError) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Cancels the subscription for licenseId with the content-modify scope, using the shared retry
     * loop: retries counts auth refreshes and siderbag counts generic errors. Returns null if the
     * loop ends without a response, for example after three rate-limit errors.
     */
    @Override
    public String unsubscribe(String licenseId, boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        long currentTimeMsecs = System.currentTimeMillis();
        // The token is fetched before the loop; an auth refresh replaces it for later attempts.
        OAuthToken token = this.getToken("modify_content_info_priv", useLiteDat);
        SubscriberContentManager contentManager = f.f.a.a.f.a.a(context);
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        String retval = null;

        // Both counters allow 0 to 2, so each kind of failure gets three attempts; the handlers
        // usually throw on the third failure before the condition is checked again.
        while(retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: unsubscribe: {}", licenseId);
                retval = contentManager.cancelSubscription(token, "melvinor", licenseId);
                retry = false;
            } catch (GenericErrorException e) {
                // Returns the incremented counter or throws; a non-retryable error leaves the
                // method here.
                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                // Throws once retries has reached 2, so the third auth failure ends the call.
                token = this.handleRecoverableAuth(token, "modify_content_info_priv", useLiteDat, retries);
                ++retries;
            } catch (UnrecoverableAuthException | MissingParameterException e) {
                throw new SmfWrappedException(e);
            }
        }

        logger.warn("unsubscribe api call retries={}, elapsedTime(ms)={}", retries, System.currentTimeMillis() - currentTimeMsecs);
        return retval;
    }

    /**
     * Builds a PurchaseRequest from the caller's product, license, plan and quote ids and submits
     * it with the same retry loop as unsubscribe. A null result after the loop becomes an
     * SmfErrorException carrying the last service error code.
     */
    @Override
    public SmfPurchaseResult purchase(SmfPurchaseRequest purchaseRequestInfo, boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        long currentTimeMsecs = System.currentTimeMillis();
        OAuthToken token = this.getToken("modify_content_info_priv", useLiteDat);
        PurchaseRequest purchaseRequest = new PurchaseRequest(purchaseRequestInfo.productId, purchaseRequestInfo.licenseId, purchaseRequestInfo.planId, purchaseRequestInfo.quoteId, "UserAgent");
        SubscriberContentManager contentManager = f.f.a.a.f.a.a(context);
        logger.debug("purchaseRequestInfo: {}", purchaseRequestInfo.toString());
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        PurchaseInfo purchaseInfo = null;
        int code = 0;
        while(retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: purchase licenseID: {} retries: {}", purchaseRequestInfo.licenseId, retries);
                purchaseInfo = contentManager.purchase(token, "melvinor", purchaseRequest);
                retry = false;
            } catch (GenericErrorException e) {
                // Keeps the first error code of the latest generic error, so the null-result path
                // below can report it.
                SmfContract.Responses.ErrorResponse errorResponse = e.getErrorResponse();
                if (errorResponse != null) {
                    List<SmfContract.Responses.ErrorResponse.Error> errors = errorResponse.getErrors();
                    if (errors != null) {
                        // Takes the first entry and expects the list to hold at least one.
                        code = errors.get(0).getCode();
                    }
                }

                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                token = this.handleRecoverableAuth(token, "modify_content_info_priv", useLiteDat, retries);
                ++retries;
            } catch (UnrecoverableAuthException e) {
                throw new SmfWrappedException(e);
            } catch (MissingParameterException e) {
                // handleMissingParameter always throws SmfWrappedException, so control never
                // reaches the following line.
                this.handleMissingParameter(e);
                throw null;
            }
        }
        logger.warn("purchase api call retries={}, elapsedTime(ms)={}", retries,
                System.currentTimeMillis() - currentTimeMsecs);
        if (purchaseInfo == null) {
            // Falls back to code 2 when no service code was seen. Example: three rate-limit errors
            // with code 7 end the loop with purchaseInfo null and code 7, so the thrown error
            // carries 7; a null response with no earlier error reports 2.
            int errorCode = code == 0 ? 2 : code;
            final String errorMsg = "Unable to complete purchase, please try again later.";
            SmfError smfError = new SmfError(errorCode, null, errorMsg, null, null);
            ArrayList<SmfError> errors = new ArrayList<>();
            errors.add(smfError);
            SmfErrorList errorResponse = new SmfErrorList(errors);
            logger.warn("Purchase result is null with code: {}", smfError.code);
            throw new SmfErrorException(errorResponse);
        } else {
            PurchaseInfo.ProductRight productRight = purchaseInfo.getProductRight();
            // The product right is optional; without it the result holds only the purchase id.
            return new SmfPurchaseResult(purchaseInfo.getId(), productRight == null ? null : new SmfPurchaseResult.ProductRightInfo(productRight.getExpirationDate()));
        }
    }

    /**
     * Fetches a price quote for serviceCode with the content-read scope, using the shared retry
     * loop. After the loop, a leftover generic error decides between throwing and returning null.
     */
    @Override
    public SmfPriceQuote getPriceQuote(String serviceCode, String agentCode, boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        long currentTimeMsecs = System.currentTimeMillis();
        OAuthToken token = this.getToken("access_content_info", useLiteDat);
        SubscriberContentManager contentManager = f.f.a.a.f.a.a(context);
        // Fails fast while rateLimitResetMillis is still in the future; this check comes after the
        // token has been obtained.
        checkRateLimit();
        PriceQuote priceQuote = null;
        GenericErrorException lastException = null;
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        while(retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: getPriceQuote: {}", serviceCode);
                priceQuote = contentManager.getPriceQuote(token, "melvinor", serviceCode, null);
                retry = false;
                // Cleared on success, so an earlier failed attempt is not rethrown after a later
                // one succeeds.
                lastException = null;
            } catch (GenericErrorException e) {
                logger.warn("getPriceQuote: exception", e);
                siderbag = this.handleGenericError(e, siderbag, false);
                lastException = e;
            } catch (RecoverableAuthException e) {
                logger.warn("getPriceQuote: exception", e);
                token = this.handleRecoverableAuth(token, "access_content_info", useLiteDat, retries);
                ++retries;
            } catch (MissingParameterException | UnrecoverableAuthException e) {
                throw new SmfWrappedException(e);
            }
        }

        // Non-null only when the loop ran out on generic errors without throwing, such as repeated
        // rate-limit responses. If the error list has entries, it is rethrown only when one has
        // code 9 with message connectivity_failure; otherwise the method goes on and returns null.
        // A missing or empty list always rethrows.
        if (lastException != null) {
            List<SmfContract.Responses.ErrorResponse.Error> errors = lastException.getErrorResponse().getErrors();
            if (errors != null && !errors.isEmpty()) {
                Iterator iterator = errors.iterator();

                while(iterator.hasNext()) {
                    SmfContract.Responses.ErrorResponse.Error error = (SmfContract.Responses.ErrorResponse.Error)iterator.next();
                    if (error.getCode() == 9 && error.getMessage() != null && error.getMessage().equals("connectivity_failure")) {
                        logger.warn("Throwing: error={}", lastException.getMessage());
                        throw f.c.a.b.d.m.r.a.J(lastException);
                    }
                }
            } else {
                logger.warn("Throwing: msg={}", lastException.getMessage());
                throw f.c.a.b.d.m.r.a.J(lastException);
            }
        }

        logger.warn("getPriceQuote [{}] api call start={}, end={}, elapsedTime(ms)={}", serviceCode, currentTimeMsecs, System.currentTimeMillis(),
                System.currentTimeMillis() - currentTimeMsecs);
        // A null result is passed back as null rather than as an error; the digital-right part is
        // optional.
        if (priceQuote != null) {
            PriceQuote.DigitalRight digitalRight = priceQuote.getDigitalRight();
            SmfPriceQuote.DigitalRightInfo rightInfo;
            if (digitalRight != null) {
                rightInfo = new SmfPriceQuote.DigitalRightInfo(digitalRight.getExpirationDate(), digitalRight.isActive(), digitalRight.isMrc());
            } else {
                rightInfo = null;
            }

            return new SmfPriceQuote(priceQuote.getType(), priceQuote.getServicePlanIds(), rightInfo);
        } else {
            return null;
        }
    }

    /**
     * Reads current features with the DAT token, so datToken must already be set, which is
     * asserted. A stashed accountError short-circuits to an empty list; retry true clears it
     * first.
     */
    @Override
    public List<SmfFeatureInfo> getFeatureInfo(boolean useLiteDat, boolean retry) throws SmfErrorException, SmfWrappedException {
        // Empty by default, so a skipped fetch still maps to an empty result.
        List<FeatureInfo> features = Collections.emptyList();
        List<SmfFeatureInfo> retFeatures = new LinkedList<>();
        if (retry) {
            logger.warn("reset getFeatureInfo");
            this.accountError = null;
        }

        if (this.accountError == null) {
            Assertions.check(this.datToken != null);
            if (this.accountError == null) {
                boolean canRetry = true;
                int retries = 0;
                // retries is advanced only by handleMyAccountGenericError, which sleeps 3 s, then
                // 10 s, and throws at 2, so at most three calls are made.
                while(canRetry && retries <= 2) {
                    try {
                        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
                        logger.warn("smfCount: getCurrentFeatures, retries: {}: ", retries);
                        features = subscriberManager.getCurrentFeatures(this.datToken, "SecureWiFi");
                        // Set before the test hooks, so a simulated failure is thrown out of the
                        // loop rather than retried.
                        canRetry = false;
                        // Test hook: forces an SmfErrorException even though the call succeeded.
                        if (this.preferences.getBoolean(MelvinorPreference.SIMULATE_SMF_GET_FEATURE_FAILURE)) {
                            throw SmfErrorException.getSimulateFeatureInfoErrorException();
                        }

                        // Test hook: empties the returned list to exercise the no-features path.
                        if (this.preferences.getBoolean(MelvinorPreference.SIMULATE_SMF_GET_FEATURE_RETURN_EMPTY)) {
                            features.clear();
                        }
                    } catch (ClientException e) {
                        logger.warn("smf: getCurrentFeatures handleClientException: {}", e.getMessage());
                        // Caches the client error, records the client error codes and always
                        // throws SmfWrappedException.
                        this.handleClientException(e);
                        throw null;
                    } catch (MyAccountGenericErrorException e) {
                        logger.warn("smf: getCurrentFeatures MyAccountGenericErrorException: {}", e.getMessage());
                        try {
                            // On a retryable reason code the loop repeats with the incremented
                            // counter; any other code surfaces as SmfErrorException.
                            retries = this.handleMyAccountGenericError(e, retries);
                            continue;
                        } catch (SmfErrorException newException) {
                            logger.warn("smf: getFeatureInfo MyAccountGenericErrorException: {}", e.getMessage());
                            throw newException;
                        }
                    } catch (MyAccountAuthException e) {
                        logger.warn("smf: getCurrentFeatures MyAccountAuthException: {}", e.getMessage());
                        // Either clears the DAT token and asks for it again (ERR-1091) or stashes
                        // the error in accountError; it throws in both cases.
                        this.handleMyAccountAuth(e);
                        throw null;
                    } catch (MyAccountMissingParameterException e) {
                        logger.warn("smf: getCurrentFeatures MyAccountMissingParameterException: {}", e.getMessage());
                        // Missing parameters are not retried and end the call as
                        // SmfErrorException.
                        SmfErrorList errors = f.c.a.b.d.m.r.a.K(e.getErrorResponse());
                        throw new SmfErrorException(errors, e);
                    }
                }
            }

            if (!features.isEmpty()) {
                for (FeatureInfo feature : features) {
                    logger.warn("smf: featureInfo: {}", feature);

                    SmfFeatureInfo.SmfFeatureInfoStatus status;
                    // Example: a feature with status FREE_TRIAL_EXPIRED maps to TRIAL_EXPIRED,
                    // ACTIVE maps to ACTIVE, and any other status string maps to INACTIVE.
                    switch (feature.getStatus()) {
                        case "FREE_TRIAL_EXPIRED":
                            status = SmfFeatureInfo.SmfFeatureInfoStatus.TRIAL_EXPIRED;
                            break;
                        case "ACTIVE":
                            status = SmfFeatureInfo.SmfFeatureInfoStatus.ACTIVE;
                            break;
                        default:
                            status = SmfFeatureInfo.SmfFeatureInfoStatus.INACTIVE;
                    }
                    List<String> includedFeatures = feature.getIncludedFeatures();
                    retFeatures.add(new SmfFeatureInfo(feature.getCode(), feature.getBundled(), feature.getDescription(), status, includedFeatures));
                }
            }

            logger.warn("smf: retFeatures: {}", retFeatures.size());
        } else {
            // A stashed account error returns the empty list without touching the network.
            logger.warn("smf: stashedMyAccountError");
        }
        return retFeatures;
    }

    /**
     * Lists the subscriber's current service options with the subscriber-services read scope,
     * using the shared retry loop. Client and missing-parameter errors go through their handlers,
     * which record state and throw.
     */
    @Override
    public List<SmfSocOption> getCurrentOptions(boolean useLiteDat) throws SmfWrappedException, SmfErrorException {
        OAuthToken token = this.getToken("https://deviceservices.evdaro.com/auth/access_subscriber_services_priv", useLiteDat);
        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
        List<SocInfo> socInfo = null;
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        while (retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: getCurrentOptions retries: {}", retries);
                socInfo = subscriberManager.getCurrentOptions(token, false);
                retry = false;
            } catch (GenericErrorException e) {
                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                token = this.handleRecoverableAuth(token, "https://deviceservices.evdaro.com/auth/access_subscriber_services_priv", useLiteDat, retries);
                retries++;
            } catch (MissingParameterException e) {
                this.handleMissingParameter(e);
                throw null;
            } catch (UnrecoverableAuthException e) {
                throw new SmfWrappedException(e);
            } catch (ClientException e) {
                this.handleClientException(e);
                throw null;
            }
        }
        logger.warn("SOC current soc info null? " + (socInfo == null));
        // socInfo stays null if the loop ended without a response; it is still passed on below.
        if (socInfo == null) {
            logger.warn("no soc info returned");
        } else {
            Iterator iterator = socInfo.iterator();
            while (iterator.hasNext()) {
                SocInfo currentSoc = (SocInfo)iterator.next();
                // An option is logged as active when getActiveStatus returns 0.
                logger.warn("socInfo code: {}, isActive: {}", currentSoc.getCode(), currentSoc.getActiveStatus() == 0);
            }
        }
        return f.c.a.b.d.m.r.a.L(socInfo);
    }

    /**
     * Same loop and scope as getCurrentOptions, but it lists the options the subscriber can add;
     * response records whether any call returned.
     */
    @Override
    public List<SmfSocOption> getAvailableOptions(boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        OAuthToken token = this.getToken("https://deviceservices.evdaro.com/auth/access_subscriber_services_priv", useLiteDat);
        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
        List<SocInfo> socInfo = null;
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        boolean response = false;

        while(retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: getAvailableOptions");
                socInfo = subscriberManager.getAvailableOptions(token);
                response = true;
                retry = false;
            } catch (GenericErrorException e) {
                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                token = this.handleRecoverableAuth(token, "https://deviceservices.evdaro.com/auth/access_subscriber_services_priv", useLiteDat, retries);
                ++retries;
            } catch (MissingParameterException e) {
                this.handleMissingParameter(e);
                throw null;
            } catch (UnrecoverableAuthException e) {
                throw new SmfWrappedException(e);
            } catch (ClientException e) {
                handleClientException(e);
                throw null;
            }
        }

        logger.warn("SOC getOptionsSuccess: {}", response);
        if (socInfo == null) {
            logger.warn("no soc info returned");
        } else {
            Iterator iterator = socInfo.iterator();

            while(iterator.hasNext()) {
                SocInfo currentSoc = (SocInfo)iterator.next();
                logger.warn("socInfo description: {}", currentSoc.getDescription());
            }
        }

        return f.c.a.b.d.m.r.a.L(socInfo);
    }

    /**
     * Adds socCode with the subscriber-services modify scope, either now or at the next billing
     * cycle as atNextBillingCycle says. As in purchase, a null result becomes an SmfErrorException
     * carrying the last service error code, or 2 if none was seen.
     */
    @Override
    public SmfSocOrder addOption(String socCode, boolean useLiteDat, boolean atNextBillingCycle) throws SmfErrorException, SmfWrappedException {
        long currentTimeMsecs = System.currentTimeMillis();
        OAuthToken token = this.getToken("https://deviceservices.evdaro.com/auth/modify_subscriber_services_priv", useLiteDat);
        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
        SocOrderResult soc = null;
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;
        int code = 0;

        while (retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: addOption with code: {}", socCode);
                soc = subscriberManager.addOption(token, socCode, atNextBillingCycle);
                retry = false;
            } catch (GenericErrorException e) {
                SmfContract.Responses.ErrorResponse errorResponse = e.getErrorResponse();
                if (errorResponse != null) {
                    List<SmfContract.Responses.ErrorResponse.Error> errors = errorResponse.getErrors();
                    if (errors != null) {
                        // Keeps only the first error's code from the most recent generic failure.
                        code = errors.get(0).getCode();
                    }
                }

                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                token = this.handleRecoverableAuth(token, "https://deviceservices.evdaro.com/auth/modify_subscriber_services_priv", useLiteDat, retries);
                retries++;
            } catch (UnrecoverableAuthException e) {
                throw new SmfWrappedException(e);
            } catch (MissingParameterException e) {
                this.handleMissingParameter(e);
                throw null;
            } catch (ClientException e) {
                handleClientException(e);
                throw null;
            }
        }

        logger.warn("SOC addOption api call retries={}, elapsedTime(ms)={}, result={}", retries,
                System.currentTimeMillis() - currentTimeMsecs, soc);
        if (soc == null) {
            int errorCode = code == 0 ? 2 : code;
            final String errorMsg = "Unable to complete purchase, please try again later.";
            SmfError smfError = new SmfError(errorCode, null, errorMsg, null, null);
            ArrayList<SmfError> errors = new ArrayList<>();
            errors.add(smfError);
            SmfErrorList errorResponse = new SmfErrorList(errors);
            logger.warn("AddOption result is null with code: {}", smfError.code);
            throw new SmfErrorException(errorResponse);
        } else {
            return new SmfSocOrder(soc.getSocCode(), soc.getStartDate(), soc.getExpirationDate());
        }
    }

    /**
     * Clears the cache when its timestamp is more than 60 s old and reports whether it did.
     * Example: a cache stamped 61,000 ms ago is cleared and true is returned, while one stamped
     * 59,000 ms ago is left alone. Holding the cache monitor keeps this from interleaving with the
     * locked section of fetchSubscriberInfo.
     */
    @Override
    public boolean shouldClearSubscriberCache() {
        boolean shouldclear = false;
        SubscriberInfoCache cache = this.subscriberCache;
        synchronized(cache) {
            if (System.currentTimeMillis() - this.subscriberCache.getTimestamp() > 60000L) {
                shouldclear = true;
            }

            if (shouldclear) {
                this.clearSubscriberCache();
            }
        }

        logger.warn("should clear sub cache: {}", shouldclear);
        return shouldclear;
    }

    /**
     * Removes the option named by purchaseRequestInfo at once, since the next-billing-cycle flag
     * passed is false, and returns the new expiration date as a string.
     */
    @Override
    public String removeOption(String purchaseRequestInfo, boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        long currentTimeMsecs = System.currentTimeMillis();
        OAuthToken token = this.getToken("https://deviceservices.evdaro.com/auth/modify_subscriber_services_priv", useLiteDat);
        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
        SocOrderResult soc = null;
        boolean retry = true;
        int retries = 0;
        int siderbag = 0;

        while (retry && retries <= 2 && siderbag <= 2) {
            try {
                logger.warn("smfCount: removed Option: {} nextBillingCycle: false", purchaseRequestInfo);
                soc = subscriberManager.removeOption(token, purchaseRequestInfo, false);
                retry = false;
            } catch (GenericErrorException e) {
                siderbag = this.handleGenericError(e, siderbag, false);
            } catch (RecoverableAuthException e) {
                token = this.handleRecoverableAuth(token, "https://deviceservices.evdaro.com/auth/modify_subscriber_services_priv", useLiteDat, retries);
                ++retries;
            } catch (UnrecoverableAuthException | MissingParameterException e) {
                // Unlike the other option calls, missing parameters are wrapped directly here, so
                // no READ_PHONE_STATE message is recorded in the cache.
                throw new SmfWrappedException(e);
            } catch (ClientException e) {
                handleClientException(e);
                throw null;
            }
        }

        logger.warn("SOC unsubscribe api call retries={}, elapsedTime(ms)={}", retries,
                System.currentTimeMillis() - currentTimeMsecs);
        String newExpiry;
        // With no result, the expiry becomes the current time in the SOC_INFO format, so callers
        // treat the option as ending now.
        if (soc != null) {
            logger.warn("SOC remove option SMF retval expiration date: {}", soc.getExpirationDate());
            newExpiry = soc.getExpirationDate();
        } else {
            logger.warn("SOC remove option retval is null.  Set exp date to current");
            newExpiry = SmfUtils.convertToSmfTimestamp(System.currentTimeMillis(), SmfUtils.SMF_DATE_FORMAT.SOC_INFO);
        }

        return newExpiry;
    }

    /**
     * Throws a code-0 SmfErrorException with message rate limit exceeded while the reset deadline
     * is still ahead of the clock; once it passes, calls proceed without the field being reset.
     */
    public final void checkRateLimit() throws SmfErrorException {
        if (this.rateLimitResetMillis > System.currentTimeMillis()) {
            logger.error("rateLimit reached, throwing Generic Error exception");
            throwSmfError("rate limit exceeded");
        }
    }

    /**
     * Wraps fetchSubscriberInfo so that an inactive-user SmfErrorException also clears the stored
     * active-subscriber flag before it is rethrown; every other error passes through unchanged.
     */
    public final SubscriberInfoCache getSubscriberInfo(boolean useLiteDat) throws SmfWrappedException, SmfErrorException {
        try {
            return this.fetchSubscriberInfo(useLiteDat);
        } catch (SmfErrorException genericError){
            final String inactiveUserMsg = SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText();
            if (StringUtils.isEqual(genericError.getMessage(), inactiveUserMsg)){
                logger.warn("SMF: inactive user SmfErrorException, update active user to false");
                SmfUtils.updateActiveSubscriber(this.preferences, false);
            }
            throw genericError;
        }
    }

    /**
     * Chooses between the cache and the service. Past the SMF cutoff, SMF is disabled and an
     * inactive-user error is thrown. Otherwise, under the cache lock, a valid cache either
     * rethrows its recorded error or is returned, and an invalid one is refilled through the DAT
     * path when a DAT token can be had, or through the OAuth path if not.
     */
    public final SubscriberInfoCache fetchSubscriberInfo(boolean useLiteDat) throws SmfWrappedException, SmfErrorException {
        boolean isActiveUser = false;
        BillingConfig billingConfig = MoboConfigInstance.get().getGlobal().getBillingConfig();
        // Example: with forceProviderQuery false, SMF_ISACTIVEUSER true and a timestamp the
        // billing config still counts as valid, the cache is returned with no lock and no network
        // call; a stored false flag forces the full path on every call.
        boolean networkCallRequired = billingConfig.isForceProviderQuery() || !this.preferences.getBooleanOrDefault(MelvinorPreference.SMF_ISACTIVEUSER, false) || !billingConfig.isSubscriptionInfoValid(this.preferences.getLong(MelvinorPreference.SMF_ISACTIVEUSER_TIMESTAMP));
        if (!networkCallRequired) {
            // This early return skips the active-flag update at the end.
            return this.subscriberCache;
        } else if (SmfUtils.isSmfPastCutOff()) {
            logger.warn("getSubscriberInfo SMF is disabled");
            SmfUtils.disableSmf(preferences);
            throw new SmfErrorException(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText());
        } else {
            logger.warn("getSubscriberInfo waitForPreBootstrap: {}", useLiteDat);
            SubscriberInfoCache cache = this.subscriberCache;
            synchronized(cache) {
                // A valid cache can still hold an error: the inactive-user message, the
                // READ_PHONE_STATE marker set by handleMissingParameter, or a cached exception;
                // each is thrown instead of returning data.
                if (this.subscriberCache.isValid()) {
                    logger.debug("getSubscriberInfo valid cache: {}", this.subscriberCache);
                    if (this.subscriberCache.errorMessage.equalsIgnoreCase(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText())) {
                        logger.warn("getSubscriberInfo (cached with inactive user exception: throwing");
                        throw new SmfErrorException(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText());
                    }

                    if (this.subscriberCache.errorMessage.equalsIgnoreCase("android.permission.READ_PHONE_STATE")) {
                        logger.warn("getSubscriberInfo cached with READ_PHONE_STATE: throwing");
                        throw new SmfWrappedException(new MissingPermissionException("android.permission.READ_PHONE_STATE"));
                    }

                    this.throwCachedException();
                } else {
                    // Even when the cache is invalid, a recorded exception that
                    // throwCachedException rethrows ends the call before any service request,
                    // until clearSubscriberCache runs.
                    this.throwCachedException();
                    // isDatTokenAvailable can block for a long time while it gets the token, and
                    // this happens with the cache lock held, so other fetches wait too.
                    if (isDatTokenAvailable()) {
                        this.subscriberCache.update(this.getSubscriberInformation(useLiteDat));
                    } else {
                        logger.debug("getSubscriberInfo...");
                        OAuthToken token = this.getToken(
                                "https://deviceservices.evdaro.com/auth/access_basic_sub_info", useLiteDat);
                        logger.debug("getSubscriberInfo... Got OAuthToken");
                        this.subscriberCache.update(this.getSubscriberInfoImpl(useLiteDat, token));
                    }
                }
            }

            if (this.subscriberCache != null) {
                logger.debug("getSubscriberInfo subscriberInfoCache: {}", this.subscriberCache);
                // The active flag is recomputed from the cache and written back for the freshness
                // check at the top.
                isActiveUser = this.subscriberCache.activeStatus.equals("A");
                logger.debug("getSubscriberInfoImpl activeUser: {}", isActiveUser);
            } else {
                logger.debug("getSubscriberInfo subscriberInfoCache is null");
            }

            SmfUtils.updateActiveSubscriber(this.preferences, isActiveUser);
            return this.subscriberCache;
        }
    }

    /**
     * Returns an OAuth token for scope, preferring one already in OAuthTokenStore and otherwise
     * requesting a client-credentials token. On the lite path it first polls for registration
     * credentials. The store lookup and any request run under the static tokenLock.
     */
    public final OAuthToken getToken(String scope, boolean useLiteDat) throws SmfErrorException {
        if (this.oAuthServices == null) {
            SmfErrorList errors = new SmfErrorList();
            throw new SmfErrorException(errors);
        } else {
            long startTimeMsecs = System.currentTimeMillis();
            OAuthToken token;
            logger.debug("getToken elapsedTime start");
            if (useLiteDat){
                // Polls every 3 s until credentials appear or the configured timeout is used up.
                // Example: a 10,000 ms timeout allows sleeps at 0, 3000, 6000 and 9000 ms waited,
                // so the wait can reach 12,000 ms. An interrupt is ignored, and counting goes on.
                long timeout = MoboConfigInstance.get().getGlobal().getMmcRegistrationWaitTimeoutMillis();
                long waitedMillis = 0;
                while(waitedMillis < timeout && ClientCredentials.getCredentials() == null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }

                    waitedMillis += 3000;
                }
            }

            // Element 0 is taken as the client id and element 1 as the secret; when no credentials
            // exist, the previous pair is kept.
            String[] msg = ClientCredentials.getCredentials();
            logger.debug("msg is null? " + (msg == null));
            if (msg != null) {
                this.clientId = msg[0];
                this.clientSecret = msg[1];
            }

            String clientId = this.clientId;

            String clientSecret = this.clientSecret;
            if (this.oAuthServices == null) {
                SmfErrorList errorInfo = new SmfErrorList();
                throw new SmfErrorException(errorInfo);
            } else {
                 if (clientId != null && clientSecret != null) {
                     this.clientId = clientId;
                     this.clientSecret = clientSecret;
                }

                // Credentials are read again just before use, so ones registered during this call
                // are picked up.
                String[] newMsg = ClientCredentials.getCredentials();
                logger.warn("msg is null? {}", newMsg == null);
                if (newMsg != null) {
                    this.clientId = newMsg[0];
                    this.clientSecret = newMsg[1];
                }

                this.oAuthServices.setClientId(this.clientId);
                this.oAuthServices.setClientSecret(this.clientSecret);
                // Serializes the store lookup and any new token request across all instances and
                // with DAT setup in initializeDatToken.
                synchronized(tokenLock) {
                    OAuthTokenStore tokenStore =  OAuthTokenStore.Companion.get(this.context);
                    token = tokenStore.getAccessTokenForScope(scope);
                    if (token == null) {
                        // A new request is refused while a rate-limit deadline is pending; a token
                        // already in the store is still returned.
                        checkRateLimit();
                        boolean tokenobtained = false;
                        int siderbag = 0;

                        // Only generic errors are retried here, with the usual 3 s and 10 s
                        // sleeps; repeated rate-limit errors end the loop after three tries with
                        // token still null.
                        while(!tokenobtained && siderbag <= 2) {
                            try {
                                logger.warn("smfCount: Requesting NEW TOKEN");
                                token = this.oAuthServices.requestClientCredentialsToken();
                                tokenobtained = true;
                            } catch (GenericErrorException e) {
                                siderbag = this.handleGenericError(e, siderbag, false);
                            }
                        }

                        logger.warn("SMF: Requesting NEW TOKEN");
                        if (token != null) {
                            logger.warn("TOKEN: service returned ");
                        } else {
                            logger.warn("TOKEN: service returned token is null");
                        }
                    }

                    // A missing token at this point becomes a code-0 SmfErrorException with
                    // message token is null.
                    if (token == null) {
                        throwSmfError("token is null");
                    }
                }

                long elapsedTimeMsecs = System.currentTimeMillis() - startTimeMsecs;
                logger.debug("getToken elapsedTime(ms)={}", elapsedTimeMsecs);
                return token;
            }
        }
    }

    /**
     * Throws on every call, with a single-entry error list holding code 0 and the given message.
     */
    public final void throwSmfError(String errorMsg) throws SmfErrorException {
        SmfError smfError = new SmfError(0, null, errorMsg, null, null);
        ArrayList<SmfError> errors = new ArrayList<>(1);
        errors.add(smfError);
        SmfErrorList errorResponse = new SmfErrorList(errors);
        throw new SmfErrorException(errorResponse);
    }

    /**
     * Rethrows a recorded failure. Wrapped client errors go through handleClientException again,
     * SmfWrappedException and SmfErrorException are rethrown as they are, missing parameters go
     * through handleMissingParameter, and unrecoverable auth is wrapped. A GenericErrorException
     * is rethrown only when its first error matches INVALID_CLIENT_ERROR; other generic errors and
     * any other type, such as a cached MyAccountAuthException, are logged and the method returns
     * normally.
     */
    public final void throwCachedException() throws SmfWrappedException, SmfErrorException {
        Exception cachedException = this.subscriberCache.getCachedException();
        if (cachedException != null) {
            if (cachedException instanceof SmfWrappedException) {
                SmfWrappedException smfEx = (SmfWrappedException) cachedException;
                if (smfEx.getInnerException() instanceof ClientException) {
                    // Running the handler again refreshes the stored client error codes and
                    // license-check time before it throws.
                    this.handleClientException((ClientException) smfEx.getInnerException());
                    throw null;
                } else {
                    logger.warn("throw cachedException: SmfErrorException");
                    throw smfEx;
                }
            } else if (cachedException instanceof SmfErrorException) {
                logger.warn("throw cachedException: SmfErrorException");
                throw (SmfErrorException) cachedException;
            } else if (cachedException instanceof MissingParameterException) {
                this.handleMissingParameter((MissingParameterException) cachedException);
                throw null;
            } else if (cachedException instanceof UnrecoverableAuthException) {
                logger.warn("throw cachedException: UnrecoverableAuthException");
                throw new SmfWrappedException(cachedException);
            } else {
                // a cached invalid client error is thrown again
                if (cachedException instanceof GenericErrorException) {
                    GenericErrorException gee = (GenericErrorException) cachedException;
                    // Only the first error of the cached response is checked, and the list is
                    // expected to be non-empty.
                    SmfContract.Responses.ErrorResponse.Error e = gee.getErrorResponse().getErrors().get(0);
                    if (SmfError.SmfKnownError.INVALID_CLIENT_ERROR.isMatchingError(String.valueOf(e.getCode()), e.getMessage())) {
                        logger.warn("throw cachedException: InvalidError");
                        throw f.c.a.b.d.m.r.a.J(gee);
                    }
                } else {
                    logger.warn("smf: cachedException not thrown: {}", (Object) cachedException);
                }
            }
        } else {
            logger.warn("cachedException object is null");
        }
    }

    /**
     * Records READ_PHONE_STATE as the cache error message when it is among the missing
     * permissions, so fetchSubscriberInfo can answer later calls on a valid cache with
     * MissingPermissionException. Always throws SmfWrappedException.
     */
    public final void handleMissingParameter(MissingParameterException mpe) throws SmfWrappedException {
        logger.error("MissingParameterException...{}", mpe);
        List<String> missingPermissions = mpe.getMissingPermissions();
        Iterator iterator = missingPermissions.iterator();

        while(iterator.hasNext()) {
            String missingPermission = (String)iterator.next();
            logger.error("missing permission: {}", missingPermission);
            if (missingPermission.equalsIgnoreCase("android.permission.READ_PHONE_STATE")) {
                logger.error("missing permission: set RPS error");
                this.subscriberCache.setErrorMessage("android.permission.READ_PHONE_STATE");
            }
        }

        throw new SmfWrappedException(mpe);
    }

    /**
     * Caches the client error so throwCachedException can replay it and stamps
     * LAST_LICENSE_CHECK_TIME. Unless magentaOverride is set, it saves the first error code and
     * its dialog request code, which getSubscriberInfoImpl resets after a later success. Always
     * throws.
     */
    public final void handleClientException(ClientException e) throws SmfWrappedException {
        logger.warn("smf: handleClientException client exception detected: e");
        this.subscriberCache.cacheException(new SmfWrappedException(e));
        this.preferences.putLong(MelvinorPreference.LAST_LICENSE_CHECK_TIME, System.currentTimeMillis());
        // Only the first error's code is used, and the response is expected to hold at least one.
        SmfContract.Responses.ErrorResponse.Error error = e.getErrorResponse().getErrors().get(0);
        int errorCode = error.getCode();
        if (!this.magentaOverride.booleanValue()) {
            this.preferences.putInt(MelvinorPreference.SMF_CLIENT_ERROR_ERROR_CODE, errorCode);
            int requestCode = getClientDialogResultCode(errorCode);
            this.preferences.putInt(MelvinorPreference.SMF_CLIENT_ERROR_REQUEST_CODE, requestCode);
            logger.warn("smf: client exception stashed with errorCode: {} requestCode: {}", errorCode, requestCode);
        }

        throw new SmfWrappedException(e);
    }


    /**
     * Maps a client error code to a dialog request code: 1 or 2 give 3001, and anything else gives
     * 3000. Example: errorCode 2 returns 3001, and errorCode 5 returns 3000. It never returns
     * 3002.
     */
    public static int getClientDialogResultCode(int errorCode) {
        final int CLIENT_MISSING_ERROR_CODE = 1;
        final int CLIENT_DISABLED_ERROR_CODE = 2;
        logger.warn("smf: error codes: missing: {}, disabled: {}", CLIENT_MISSING_ERROR_CODE, CLIENT_DISABLED_ERROR_CODE);
        int requestCode = SMF_CLIENT_DIALOG.CLIENT_UNKNOW_DIALOG_ACTIVITY_RESULT.getValue();
        if (errorCode == CLIENT_MISSING_ERROR_CODE || errorCode == CLIENT_DISABLED_ERROR_CODE) {
            logger.error("smf: clientErrorCode: {} CLIENT_MISSING request", errorCode);
            requestCode = SMF_CLIENT_DIALOG.CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT.getValue();
        } else if (errorCode == CLIENT_DISABLED_ERROR_CODE) {
            logger.error("smf: clientErrorCode: {} DISABLED!!!", errorCode);
        } else {
            logger.error("smf: clientErrorCode: {} unknown request", errorCode);
        }

        return requestCode;
    }

    /**
     * Builds the framework's error dialog for errorCode, aimed at one of two carrier-hub packages.
     * The device's first MCC/MNC that also appears in configuration, together with gid1, is
     * matched case-insensitively against the MagentaBrandHelper brand; both must match to choose
     * the first package.
     */
    public static Dialog getUpgradeDialog(final int errorCode, AppCompatActivity activity,
                                          DialogInterface.OnCancelListener cancelListener, SimInfoProvider smfManager) {
        logger.warn("smf upgrade: framework getting dialog");
        final int requestCode = getClientDialogResultCode(errorCode);
        List<String> mccMncList = smfManager.getMccMncList();
        List<String> configuredMccMnc = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getMccMnc();
        // Stays empty when none of the device's MCC/MNC values is configured.
        String mccMnc = "";
        for (String candidate : mccMncList) {
            if (configuredMccMnc.contains(candidate)) {
                mccMnc = candidate;
                break;
            }
        }
        String gid1 = smfManager.getGid1();
        boolean isMagenta = false;
        if (gid1 != null) {
            try {
                // A missing brand definition raises NotFoundException, which leaves isMagenta
                // false.
                MccMncBrand magentaBrand = MagentaBrandHelper.getMagentaBrand();
                isMagenta = magentaBrand.getMccmnc().equalsIgnoreCase(mccMnc) && magentaBrand.getGid1().equalsIgnoreCase(gid1);
            } catch (NotFoundException e) {
            }
        }
        String destPackage;
        if (isMagenta) {
            logger.warn("smf: magenta carrier hub package detected");
            destPackage = "com.valsaro.ms.smf.carrierhub";
        } else {
            logger.warn("smf: sprint carrier hub package detected");
            destPackage = "com.evdaro.ms.smf.services";
        }
        FrameworkClient smfClient = FrameworkClient.INSTANCE;
        logger.warn("smf frameworkclient: carrier: {}", destPackage);

        // requestCode comes from getClientDialogResultCode, so the dialog's result uses the same
        // mapping that handleClientException stored.
        return smfClient.getErrorDialog(activity, errorCode, requestCode, destPackage, cancelListener);
    }

    /**
     * Throws once retries reaches 2. Otherwise it drops the stale token and fetches a new one for
     * the caller's scope.
     */
    public final OAuthToken handleRecoverableAuth(OAuthToken token, String scope, boolean useLiteDat, int retries) throws SmfWrappedException, SmfErrorException {
        // Example: the first two auth failures in a loop arrive with retries 0 and 1 and get fresh
        // tokens; the third arrives with 2 and becomes a wrapped UnrecoverableAuthException with
        // error code 6.
        if (retries >= 2) {
            SmfContract.Responses.ErrorResponse errorResponse = new SmfContract.Responses.ErrorResponse();
            errorResponse.addError(6, "could not recover from RecoverableAuthException, retries: " + retries);
            throw new SmfWrappedException(new UnrecoverableAuthException(errorResponse));
        } else {
           logger.error("handleRecoverableAuthException retrying {}", retries);
           OAuthTokenStore tokenStore =  OAuthTokenStore.Companion.get(this.context);
           // Removing the stale token first makes the store lookup in getToken miss, which forces
           // a new request.
           tokenStore.removeAccessToken(token);
           return getToken(scope, useLiteDat);
        }
    }

    /**
     * Either throws or returns sleepCounter + 1. Non-retryable errors are rethrown at once. For
     * retryable ones, each rate-limit entry updates rateLimitResetMillis without sleeping, and
     * each other retryable entry calls sleepForRetries, which sleeps 3 s at counter 0 and 10 s at
     * 1, and throws at 2. The third argument is handed to isRetryableError as ignoreInactive.
     */
    public final int handleGenericError(GenericErrorException genericError, int sleepCounter, boolean useLiteDat) throws SmfErrorException {
        logger.error("GenericErrorException, retries={}, exception={}", sleepCounter, genericError);
        if (!this.isRetryableError(genericError, useLiteDat)) {
            logger.error("GenericErrorException is not retryable");
            throw f.c.a.b.d.m.r.a.J(genericError);
        } else {
           Iterator<SmfContract.Responses.ErrorResponse.Error> iterator = genericError.getErrorResponse().getErrors().iterator();

           while (iterator.hasNext()) {
                SmfContract.Responses.ErrorResponse.Error error = iterator.next();
                int errorCode = error.getCode();
                logger.debug("error code: " + errorCode + ", systemCode: " + error.getSystemCode());
                // error code 7 is the rate limit error
                if (errorCode == 7) {
                    try {
                        // The header value is later compared with currentTimeMillis; a missing or
                        // non-numeric value is logged, and the previous deadline stays.
                        this.rateLimitResetMillis = Long.valueOf((String)error.getValues().get("X-Rate-Limit-Reset"));
                        logger.error("rateLimit set to: {}", this.rateLimitResetMillis);
                    } catch (Exception e)  {
                        logger.error("error getting rate limit", e);
                    }
                    continue;
                }

                // A response with several retryable entries sleeps once per entry.
                if (SmfUtils.isRetryableErrorCode(errorCode, error.getSystemCode())) {
                    this.sleepForRetries(genericError, sleepCounter);
                }
            }
            // Example: a rate-limit-only error at counter 2 returns 3 without throwing, which ends
            // the callers' loops with no result.
            return sleepCounter + 1;
        }
    }

    /**
     * At retries 2 it turns e into the matching SmfErrorException and throws; unknown exception
     * types fail an assertion instead. Below 2 it asserts it is off the main thread, then sleeps 3
     * s for the first retry and 10 s otherwise. An interrupt is logged and only cuts the sleep
     * short.
     */
    public final void sleepForRetries(Exception e, int retries) throws SmfErrorException {
        if (retries == 2) {
            if (e instanceof GenericErrorException) {
                throw f.c.a.b.d.m.r.a.J((GenericErrorException)e);
            } else if (e instanceof MyAccountGenericErrorException) {
                MyAccountGenericErrorException mage = (MyAccountGenericErrorException)e;
                SmfErrorList errors = f.c.a.b.d.m.r.a.K(mage.getErrorResponse());
                throw new SmfErrorException(errors, mage);
            } else if (e instanceof NullSubscriberException) {
                throw SmfErrorException.getNullSubscriberErrorException();
            } else {
                logger.error("Unknown SmfError: {}, do not sleep!", e.getMessage());
                Assertions.checkState(false, "Unknown SmfError, do not sleep!");
            }
        } else {
            Assertions.checkState(Looper.getMainLooper().getThread() != Thread.currentThread(), "Error, sleepForRetries on mainThread");
            if (retries == 0) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException interrupted) {
                    logger.error("interrupted: " + e);
                }

            } else {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException interrupted) {
                    logger.error("interrupted: " + e);
                }

            }
        }
    }

    /**
     * Records the exception so throwCachedException can replay it on later fetches, then throws
     * it.
     */
    public final void cacheAndThrow(SmfErrorException exception) throws SmfErrorException {
        logger.warn("cacheAndThrowGetSubscriberException: {}", exception.getMessage());
        this.subscriberCache.cacheException(exception);
        throw exception;
    }

    /**
     * ERR-1091 drops the DAT token and runs isDatTokenAvailable again, blocking while a new token
     * is fetched. Other reason codes are stashed in accountError, which turns off getFeatureInfo
     * until it is called with retry. Always throws the original error wrapped.
     */
    public final void handleMyAccountAuth(MyAccountAuthException mae) throws SmfWrappedException {
        // Only the first error's reason code is examined.
        String code = mae.getErrorResponse().getErrors().get(0).getReasonCode();
        if (StringUtils.isEqual(code, "ERR-1091")) {
            this.datToken = null;
            this.isDatTokenAvailable();
        } else {
           logger.warn("stashing account error: {}", mae.getErrorResponse());
           this.accountError = mae;
        }

        throw new SmfWrappedException(mae);
    }

    /**
     * Retries only reason code ERR-3500 or ERR-5 followed by exactly two digits; the first
     * matching entry triggers sleepForRetries and returns the incremented counter. Example:
     * ERR-503 at counter 0 sleeps 3 s and returns 1, and at counter 2 it throws; ERR-400 or
     * ERR-5031 throw at once.
     */
    public final int handleMyAccountGenericError(MyAccountGenericErrorException mage, int sleepCounter) throws SmfErrorException {
        logger.error("MyAccountGenericErrorException, retries={}, exception={}", sleepCounter, mage);
        Iterator<SmfContract.Responses.MyAccountErrorResponse.MyAccountError> iterator = mage.getErrorResponse().getErrors().iterator();

        while(iterator.hasNext()) {
            SmfContract.Responses.MyAccountErrorResponse.MyAccountError error = iterator.next();
            String errorReason = error.getReasonCode();
            boolean isServiceError = StringUtils.isEqual(errorReason, "ERR-3500");
            boolean isServerError = !StringUtils.isEmpty(errorReason) && errorReason.matches("ERR-5\\d\\d$");
            if (isServiceError || isServerError) {
                this.sleepForRetries(mage, sleepCounter);
                return sleepCounter + 1;
            }
        }

        logger.error("MyAccountGenericErrorException is not retryable");
        SmfErrorList errors = f.c.a.b.d.m.r.a.K(mage.getErrorResponse());
        throw new SmfErrorException(errors, mage);
    }

    /**
     * True if any entry has the rate-limit code, or has a code and system code that SmfUtils
     * reports as retryable. When the error is not retryable and ignoreInactive is set, an
     * inactive-user message is also recorded as the cache error message, which fetchSubscriberInfo
     * checks on a valid cache.
     */
    public final boolean isRetryableError(GenericErrorException genericError, boolean ignoreInactive) {
        boolean retryableErrorCode = false;
        List<SmfContract.Responses.ErrorResponse.Error> errors = genericError.getErrorResponse().getErrors();
        if (errors != null) {
            Iterator<SmfContract.Responses.ErrorResponse.Error> iterator = errors.iterator();

            while(iterator.hasNext()) {
                SmfContract.Responses.ErrorResponse.Error error = iterator.next();
                int errorCode = error.getCode();
                // error code 7 is the rate limit error
                if (errorCode == 7) {
                    retryableErrorCode = true;
                    break;
                }
            }
        }

        if (!retryableErrorCode) {
            List<SmfContract.Responses.ErrorResponse.Error> allErrors = genericError.getErrorResponse().getErrors();
            if (allErrors != null) {
                Iterator<SmfContract.Responses.ErrorResponse.Error> iterator = allErrors.iterator();

                while(iterator.hasNext()) {
                    SmfContract.Responses.ErrorResponse.Error errorx = iterator.next();
                    if (SmfUtils.isRetryableErrorCode(errorx.getCode(), errorx.getSystemCode())) {
                        retryableErrorCode = true;
                        break;
                    }
                }
            }
        }

        if (!retryableErrorCode && ignoreInactive && this.isInactiveUserError(genericError)) {
            this.subscriberCache.setErrorMessage(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText());
        }

        return retryableErrorCode;
    }

    /**
     * Case-insensitive match of any entry's message against the inactive-user text; a missing list
     * gives false.
     */
    public final boolean isInactiveUserError(GenericErrorException genericError) {
        List<SmfContract.Responses.ErrorResponse.Error> errors = genericError.getErrorResponse().getErrors();
        if (errors != null) {
            Iterator iterator = errors.iterator();

            while(iterator.hasNext()) {
                SmfContract.Responses.ErrorResponse.Error error = (SmfContract.Responses.ErrorResponse.Error)iterator.next();
                if (error.getMessage().equalsIgnoreCase(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * OAuth path for subscriber info. Under subscriberLock it reads gid1, and for a SIM whose gid1
     * matches the MagentaBrandHelper brand it checks cross-provisioning and rejects status 0 with
     * a code-10 error. It then requests subscriber info through the shared retry loop and caches
     * any failure that cannot be retried.
     */
    public final SubscriberInfo getSubscriberInfoImpl(boolean useLiteDat, OAuthToken token) throws SmfErrorException, SmfWrappedException {
        logger.debug("getSubscriberInfoImpl...");
        SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
        SubscriberInfo subscriberInfo = null;
        boolean needToRetry = true;
        int retries = 0;
        int errorCodesSidebag = 0;

        while(needToRetry && retries <= 2 && errorCodesSidebag <= 2) {
            try {
                synchronized(subscriberLock) {
                    String gid1 = TelecomManager.Companion.get(context).getGid1(token);
                    logger.warn("smf: gid1: {}", gid1);
                    boolean isMagentaSim = false;
                    try {
                        isMagentaSim = MagentaBrandHelper.getMagentaBrand().getGid1().equalsIgnoreCase(gid1);
                    } catch (NotFoundException e) {
                    }
                    if (isMagentaSim) {
                        String xpStatus = subscriberCache.xpStatus;
                        int check;
                        // Once stored, the status is reused from the cache, so the
                        // cross-provisioning call is made again only after xpStatus is emptied.
                        if (!xpStatus.isEmpty()) {
                            check = Integer.valueOf(xpStatus);
                        } else {
                            logger.warn("smfCount: getCrossProvisionedStatus: ");
                            check = subscriberManager.getCrossProvisionedStatus(token);
                            SubscriberInfoCache cache = this.subscriberCache;
                            cache.xpStatus = String.valueOf(check);
                            // Kept both in memory and in preferences under SMF_SUBINFO_XP_STATUS.
                            cache.preferences.putString(MelvinorPreference.SMF_SUBINFO_XP_STATUS, cache.xpStatus);
                        }

                        logger.warn("smf: xpStatus: {}", check);
                        // Status 0 also sets SMF_CLIENT_TMO_NON_XP; the resulting
                        // SmfErrorException is not cached and is rethrown by the SmfErrorException
                        // catch below, ahead of the general Exception catch.
                        if (check == 0) {
                            this.preferences.putBoolean(MelvinorPreference.SMF_CLIENT_TMO_NON_XP, true);
                            SmfError smfError = new SmfError(10, null, "TMo sim, " + "NON-XP", null, null);
                            ArrayList<SmfError> errors = new ArrayList<>();
                            errors.add(smfError);
                            SmfErrorList errorResponse = new SmfErrorList(errors);
                            logger.error("smf: TmoMagentaSim: !cross provisioned");
                            SmfErrorException exception = new SmfErrorException(errorResponse);
                            throw exception;
                        }
                    }
                    logger.warn("smfCount: getSubscriberInfo");
                    subscriberInfo = subscriberManager.getSubscriberInfo(token);
                    needToRetry = false;
                }
            } catch (GenericErrorException genericError) {
                try {
                    // true here lets a non-retryable inactive-user error be recorded as the cache
                    // error message.
                    errorCodesSidebag = handleGenericError(genericError, errorCodesSidebag, true);
                } catch (SmfErrorException smfError) {
                    Exception innerException = smfError.getInnerException();
                    // Only a non-retryable generic cause is cached; a final failure after
                    // retryable errors is thrown without caching, so the next fetch tries the
                    // service again.
                    if (innerException instanceof GenericErrorException
                            && !isRetryableError((GenericErrorException) innerException, true)) {
                        logger.warn("getSubscriberInfoImpl will cached exception= {}", smfError);
                        this.subscriberCache.cacheException(smfError);
                    }
                    throw smfError;
                }
            } catch (RecoverableAuthException recoverableAuthExcept) {
                token = handleRecoverableAuth(token, "https://deviceservices.evdaro.com/auth/access_basic_sub_info", useLiteDat, retries);
                retries++;
            } catch (MissingParameterException me) {
                logger.warn("MissingParameterException set");
                // Caching before the handler means throwCachedException replays the
                // missing-parameter path on later fetches.
                this.subscriberCache.cacheException(me);
                this.handleMissingParameter(me);
                throw null;
            } catch (UnrecoverableAuthException ae) {
                logger.warn("UnrecoverableAuthException set");
                this.subscriberCache.cacheException(ae);
                throw new SmfWrappedException(ae);
            } catch (ClientException ce) {
                handleClientException(ce);
                throw null;
            } catch (SmfErrorException smfErrorEx) {
                throw smfErrorEx;
            } catch (Exception e) {
                logger.warn("Get subscriber info error: {}", e);
                // Any other failure ends the loop, and the null-result handling below decides what
                // to throw.
                break;
            }
        }
        logger.warn("info null? " + (subscriberInfo == null));
        if (subscriberInfo != null) {
            // A successful response means any client error recorded by handleClientException is
            // resolved, so both stored codes are reset to 0.
            int errorCode = preferences.getInt(MelvinorPreference.SMF_CLIENT_ERROR_REQUEST_CODE);
            if (errorCode != 0) {
                logger.warn("smf: carrierHubInstalled received client data, no pending carrier hub");
                this.preferences.putInt(MelvinorPreference.SMF_CLIENT_ERROR_ERROR_CODE, 0);
                this.preferences.putInt(MelvinorPreference.SMF_CLIENT_ERROR_REQUEST_CODE, 0);
            }
        } else if (this.subscriberCache.getCachedException() == null) {
            // Without a cached exception, a null result is an error; with one,
            // throwCachedException replays it, and if that type is not rethrown, null is returned.
            throw new SmfErrorException("SubscriberInfo is null");
        } else {
            this.throwCachedException();
        }
        return subscriberInfo;
    }

    /**
     * DAT path for subscriber info; returns null when no DAT token is held. Errors that cannot be
     * retried are cached through cacheAndThrow or cacheException before being thrown, so
     * fetchSubscriberInfo can replay them.
     */
    public final SubscriberInfo getSubscriberInformation(boolean useLiteDat) throws SmfErrorException, SmfWrappedException {
        logger.warn("smf: getSubscriberInformation waiter done");
        SubscriberInfo subscriberInfo = null;
        boolean needToRetry = true;
        int retries = 0;
        if (this.datToken == null) {
            return null;
        } else {
            SubscriberManager subscriberManager = f.f.a.a.f.b.a(context);
            while(needToRetry && retries <= 2) {
                try {
                    logger.warn("smfCount: getSubscriberInformation: datRetries: {}", retries);
                    subscriberInfo = subscriberManager.getSubscriberInformation(this.datToken, "SecureWiFi");
                    // One-shot test hook: the preference is cleared before throwing, so it fires
                    // only once.
                    if (this.preferences.getBoolean(MelvinorPreference.SIMULATE_SMF_GET_SUB_DAT_TOKEN_EXPIRATION)) {
                        preferences.putBoolean(MelvinorPreference.SIMULATE_SMF_GET_SUB_DAT_TOKEN_EXPIRATION, false);
                        throw f.c.a.b.d.m.r.a.q0(401, "ERR-1091");
                    }
                    // A null response and the simulated failure are both treated as
                    // NullSubscriberException, which is retried with the 3 s and 10 s sleeps; at
                    // retries 2, sleepForRetries throws the null-subscriber error, and that error
                    // is cached.
                    if (subscriberInfo == null || this.preferences.getBoolean(MelvinorPreference.SIMULATE_SMF_GET_SUBSCRIBER_FAILURE)) {
                            throw new NullSubscriberException("no subscriberInfo result");
                    }
                    String errorType = preferences.getString(MelvinorPreference.SIMULATE_SMF_GET_SUBSCRIBER_EXCEPTION);
                    if (!StringUtils.isEmpty(errorType)) {
                        // Test hook that picks a simulated exception by the enum's ordinal;
                        // ordinal 0 and any ordinal above 4 throw nothing.
                        switch (SmfUtils.SimulateSmfExceptions.valueOf(errorType).ordinal()) {
                            case 1:
                                throw f.c.a.b.d.m.r.a.w0();
                            case 2:
                                throw f.c.a.b.d.m.r.a.C0();
                            case 3:
                                throw f.c.a.b.d.m.r.a.q0(401, "");
                            case 4:
                                throw f.c.a.b.d.m.r.a.t0();
                            default:
                                break;
                        }
                    }
                    needToRetry = false;
                    // The full SubscriberInfo is logged only when debug logging is on; otherwise
                    // only the brand is.
                    logger.warn("smf: getSubscriberInformation: result brand: {}", logger.isDebugEnabled() ?
                            subscriberInfo :
                            subscriberInfo.getBrand()
                    );
                } catch (ClientException e) {
                    logger.warn("smf: Get subscriber infoClientException: {}", e.getMessage());
                    handleClientException(e);
                    throw null;
                } catch (MyAccountGenericErrorException e) {
                    logger.warn("smf: Get subscriber MyAccountGenericErrorException: {}", e.getMessage());
                    try {
                        // Retryable reason codes sleep and loop again; other codes are cached and
                        // thrown.
                        retries = this.handleMyAccountGenericError(e, retries);
                    } catch (SmfErrorException serviceExcept) {
                        this.cacheAndThrow(serviceExcept);
                        throw null;
                    }
                } catch (MyAccountAuthException e) {
                    logger.warn("smf: getSubscriberInformationImpl MyAccountAuthException exception: {}", e.getMessage());
                    String code = e.getErrorResponse().getErrors().get(0).getReasonCode();
                    // ERR-1091 is treated as token expiry: the token is cleared and got again
                    // through isDatTokenAvailable, and the whole call restarts with fresh
                    // counters. If isDatTokenAvailable fails, datToken stays null and the
                    // restarted call returns null.
                    if (StringUtils.isEqual(code, "ERR-1091")) {
                        logger.warn("SMF: dat token expired, retrying");
                        this.datToken = null;
                        this.isDatTokenAvailable();
                        return this.getSubscriberInformation(useLiteDat);
                    } else {
                        // Other auth failures are cached first; throwCachedException logs this
                        // type without rethrowing it, and handleMyAccountAuth then throws.
                        this.subscriberCache.cacheException(e);
                        this.handleMyAccountAuth(e);
                        throw null;
                    }
                } catch (MyAccountMissingParameterException e) {
                    logger.warn("smf: MyAccountMissingParameterException: {}", e.getMessage());
                    SmfErrorList errors = f.c.a.b.d.m.r.a.K(e.getErrorResponse());
                    this.cacheAndThrow(new SmfErrorException(errors, e));
                    throw null;
                } catch (NullSubscriberException e) {
                    logger.warn("smf: getSubscriberInformation NotFoundException: {}", e.getMessage());
                    try {
                        this.sleepForRetries(e, retries);
                        ++retries;
                    } catch (SmfErrorException errorEx) {
                        this.cacheAndThrow(errorEx);
                        throw null;
                    }
                } catch (Exception e) {
                    // Any other exception thrown by the call or the test hooks is cached and
                    // wrapped.
                    logger.warn("smf: getSubscriberInformation: Exception: {}", e.getMessage());
                    subscriberCache.cacheException(e);
                    throw new SmfWrappedException(e);
                }
            }

            return subscriberInfo;
        }
    }
}
