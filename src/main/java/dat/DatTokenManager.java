/*
 * Obtains a DAT token from the ASDK agent and blocks the calling thread until an asynchronous
 * fetch answers. isTokenAvailable picks the test token, the regular fetch or the lite fetch.
 * checkDatTokenWithRetry repeats isDatTokenEnabled, which starts initializeDatToken and waits on a
 * local monitor. handleResponse or handleFailure then update datToken, datExpiration, datEnabled
 * and carrierPrivileged from a background thread before invoking the callback that wakes the
 * waiter.
 */
package dat;

import android.content.Context;
import android.os.Looper;

import app.core.StringUtils2;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import billing.mmc.MmcException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import billing2.WrappedException;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import token.DatTokenParser;

import com.velledex.cacheengine.app.main.base.Consumer2;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.core.Preconditions2;

import smf.SmfHelper;
import scheduling.AppSchedulers;

public class DatTokenManager {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DatTokenManager.class.getSimpleName());

    /**
     * Static, so all instances serialize their expiry check and agent creation on one monitor;
     * isDatTokenEnabled waits on its own local lock of the same name.
     */
    public static final Object lock = new Object();

    public static long timeoutMillis = 15000;

    public final PreferenceApi config;

    public String datToken;

    public Context context;
    public String profile;
    public final boolean forceDat;
    public boolean liteAllowed;
    public AsdkAgent agent = null;
    /**
     * Compared against System.currentTimeMillis, so it acts as an epoch time in milliseconds; the
     * initial -1 makes any token count as expired.
     */
    public long datExpiration = -1;

    public boolean datEnabled = false;
    /**
     * Set to false once a failure message carries the no-carrier-privileges code and never reset
     * here, so every later initializeDatToken call throws at once.
     */
    public boolean carrierPrivileged = true;

    public static Logger getLogger() {
        return LOG;
    }

    public DatTokenManager(Context context, String profile, final PreferenceApi config, boolean forceDat, boolean liteAllowed) {
        this.context = context;
        this.profile = profile;
        this.forceDat = forceDat;
        this.liteAllowed = liteAllowed;
        this.config = config;
    }

    /**
     * A non-empty test token pref returns true without any fetch; otherwise the lite fetch is
     * tried only when the regular one fails and DAT is required (forceDat, or a profile ending in
     * "test").
     */
    public boolean isTokenAvailable() throws WrappedException {
        if (hasTestDatToken()) {
            return true;
        }

        // checkDatTokenWithRetry(false) returns false at once when liteAllowed is false, so in
        // that case only the lite path can succeed.
        if (checkDatTokenWithRetry(false)) {
            //try regular DAT token first
            return true;
        } else if (isDatRequired()) {
            //try lite DAT token now
            return checkDatTokenWithRetry(true);
        }
        return false;
    }

    public boolean isDatRequired() {
        boolean datReq = profile.endsWith("test");
        return forceDat || datReq;
    }

    public final boolean hasTestDatToken() {
        String testDatToken = config.getString(PrefKey.TEST_DAT_TOKEN);
        return !testDatToken.isEmpty();
    }

    public final boolean isDatTokenEnabled(boolean useLiteDat) throws WrappedException {
        getLogger().debug("datToken: useLiteDat: {} currentDatToken: {}", useLiteDat, datToken != null);

        // First apiCheck if we are NOT on main thread.
        Preconditions2.checkState(Looper.myLooper() != Looper.getMainLooper(), "isDatTokenEnabled calls are not expected to be on main thread");

        // The flag records a callback that ran before the wait below, such as the synchronous one
        // for a still-valid token, so the thread does not wait for a notify that already happened.
        final boolean[] isComplete = {false};
        final Object lock = new Object();
        initializeDatToken(context, new SimpleCallbackAPI() {
            public void onResult(Boolean isSuccessful) {
                synchronized (lock) {
                    isComplete[0] = true;
                    lock.notify();
                    getLogger().debug("dat: retrieve DatToken for isDatTokenEnabled isSuccessful: {}", isSuccessful);
                }
            }

            @Override
            public void callback(Object fromAcquireDatTokenAsync) {
                onResult((Boolean) fromAcquireDatTokenAsync);
            }
        }, useLiteDat);

        // Waits at most timeoutMillis (15000 ms by default); on timeout or interrupt the method
        // still returns whatever datEnabled holds at that moment, which may come from an earlier
        // fetch.
        synchronized (lock) {
            try {
                if (!isComplete[0]) {
                    getLogger().warn("dat: isDatTokenEnabled waiting for datToken init");
                    lock.wait(timeoutMillis);
                    getLogger().warn("dat: isDatTokenEnabled wait woke up datToken init");
                }
            } catch (InterruptedException e) {
                LOG.error("dat: interrupted waiting for datToken init");
            }
        }
        getLogger().warn("dat: datTokenEnable returning: {}", datEnabled);

        return datEnabled;
    }

    public boolean checkDatTokenWithRetry(boolean useLiteDat) throws WrappedException {
        if(!useLiteDat && !liteAllowed) return false;
        // Makes up to 10 attempts with a 500 ms pause after each failure, the last included; if
        // every wait times out, the worst case is 10 × (15000 + 500) = 155000 ms.
        for (int i = 0; i < 10; i++) {
            if (isDatTokenEnabled(useLiteDat)) {
                return true;
            }
            long delay = 500;
            try {
                LOG.warn("dat: datToken retrying later: attempt={} delay={}", i, delay);
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                LOG.error("dat: datToken wait interrupted, ignoring");
            }
        }
        return false;
    }

    public final void handleFailure(Throwable throwable, SimpleCallbackAPI simpleCallbackAPI) {
        getLogger().warn("dat: get DatToken failed", throwable);
        datEnabled = false;
        String message = throwable.getMessage();

        // Matching the no-carrier-privileges code disables all future fetches through
        // carrierPrivileged.
        if (message != null && message.contains(SmfHelper.ErrorCode.NO_CARRIER_PRIVILEGES.getCode())) {
            getLogger().error("dat: NO_CARRIER_PRIVILEGES");
            carrierPrivileged = false;
        }
        if (simpleCallbackAPI != null) {
            simpleCallbackAPI.callback(false);
        }
    }

    @SneakyThrows
    public final void handleResponse(DatResponse datResponse, SimpleCallbackAPI simpleCallbackAPI) {
        // An empty token counts as failure; an ASDKException carried by the response is rethrown
        // unchecked via @SneakyThrows, which skips the callback at the end, so a waiting thread is
        // released only by its timeout.
        if (StringUtils2.isEmpty(datResponse.getDatToken())) {
            ASDKException asdkException = datResponse.getASDKException();
            datEnabled = false;
            getLogger().error("dat: failed to get datToken response", asdkException);
            if (asdkException != null) {
                throw asdkException;
            }
        } else {
            datToken = datResponse.getDatToken();
            try {
                // If parsing fails, datExpiration keeps its earlier value, e.g. -1 on a first
                // fetch, so initializeDatToken treats the token as expired and fetches again on
                // every later call.
                datExpiration = DatTokenParser.parseExpiration(datToken);
                getLogger().warn("dat: parsed datToken expiration: {})", datExpiration);

            } catch (NotFoundException e) {
                getLogger().error("dat: failed to parse datToken expiration: {}", e.getMessage());
            }
            datEnabled = true;

            if (config.getBoolean(PrefKey.SIMULATE_DAT_TOKEN_EXPIRATION_RESPONSE)) {
                getLogger().warn("resetting datToken simulate expiration");
                config.putBoolean(PrefKey.SIMULATE_DAT_TOKEN_EXPIRATION, false);
                config.putBoolean(PrefKey.SIMULATE_DAT_TOKEN_EXPIRATION_RESPONSE, false);
            }

            getLogger().warn("dat: got DatToken");

        }
        if (simpleCallbackAPI != null) {
            simpleCallbackAPI.callback(true);
        }
    }

    public final Map createParams() {
        Map params = new LinkedHashMap(); //key-value-pair which needs to be sent as parameters
        String transactionId = UUID.randomUUID().toString();
        final String CLIENT_ID = "YOUR_CLIENT_ID";
        final String TRANS_ID = "trans_id";
        params.put(TRANS_ID, transactionId);
        final String CLIENT_ID1 = "client_id";
        params.put(CLIENT_ID1, CLIENT_ID);

        LOG.warn("dat: client_id: {}", CLIENT_ID);
        return params;
    }

    public final void initializeDatToken(Context context, SimpleCallbackAPI callback, boolean useLiteDat) throws WrappedException {
        getLogger().debug("dat: initializeDatToken {}", System.identityHashCode(this));
        // Lost carrier privileges make this throw WrappedException immediately; otherwise a token
        // still before its expiration is answered synchronously with true, and any other case
        // starts an asynchronous fetch.
        if (!carrierPrivileged) {
            throw new WrappedException(new MmcException("Missing carrier privileges"));
        }

        // The static lock guards only the expiry check, agent creation and subscription; the fetch
        // itself completes after the lock is released.
        synchronized (lock) {
            if (datToken == null || System.currentTimeMillis() >= datExpiration) {
                getLogger().warn("dat: initialize DatAgentBuilder {}", System.identityHashCode(this));
                try {
                    // The agent is built once per manager, so the staging or production
                    // environment is fixed by the pref value read on that first call.
                    if (agent == null) {
                        Environment environment = config.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT) ? Environment.STAGING : Environment.PROD;
                        getLogger().warn("dat: env: {}", environment);
                        agent = AsdkImpl.getInstance(context, environment, UUID.randomUUID().toString(), createParams());
                    }

                    Consumer2 onSuccess = new Consumer2() {
                        public void handleDat(DatResponse datResponse) {
                            handleResponse(datResponse, callback);
                        }

                        @Override
                        public void accept(Object datResponse2) {
                            handleDat((DatResponse) datResponse2);
                        }
                    };

                    Consumer2 onError = new Consumer2() {
                        public void handleError(Throwable throwable) {
                            handleFailure(throwable, callback);
                        }

                        @Override
                        public void accept(Object error) {
                            handleError((Throwable) error);
                        }
                    };
                    // The lite request (getDat) is used only when it is both asked for and DAT is
                    // required; every other case, including a lite request with DAT not required,
                    // goes to getAKADAT.
                    if (useLiteDat && isDatRequired()) {
                        getLogger().warn("dat: getDatToken {}", System.identityHashCode(this));
                        agent.getDat()
                                .subscribeOn(AppSchedulers.background())
                                .observeOn(AppSchedulers.background())
                                .subscribe(onSuccess, onError);

                    } else {
                        getLogger().warn("datCount: getAkaDat");
                        agent.getAKADAT()
                                .subscribeOn(AppSchedulers.background())
                                .observeOn(AppSchedulers.background())
                                .subscribe(onSuccess, onError);
                    }
                } catch (ASDKException e) {
                    LOG.error("dat: initializeDatToken failed", e);
                    handleFailure(e, callback);
                }
            } else {
                callback.callback(true);
                getLogger().info("dat: initializeDatToken already initialized");
            }
        }
    }
}
