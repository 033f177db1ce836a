/*
 * Implements the SDK's single agent, which wires the DAT, login, bio, profile, analytics and
 * proof-of-possession signing modules behind one object. getInstance validates its inputs and
 * rebuilds the singleton when the environment name changes; the constructor then installs crash
 * reporting, creates the DAT agents and fills the shared RunTimeVariables. Most login flows take
 * the same path: store the OAuth map, start a named REM report flow, obtain a DAT, call the RAS,
 * BAS or NAL layer, then fill session actions and send the report from doOnNext or doOnError.
 * Shared state lives in RunTimeVariables and the preference singletons, and caller maps are
 * changed in place.
 */
package com.valsaro.asdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.CookieManager;

import androidx.annotation.Keep;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valsaro.bassdk.BasAgentImpl;
import com.valsaro.bassdk.models.BasDeregisterResponse;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.ASDKConfiguration;
import com.valsaro.commonssdk.models.ASDKRequestConfig;
import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.CustomToolbar;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.NetworkTimePrefs;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs;
import com.valsaro.commonssdk.prefs.ConfigurationPref;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLifeCycle;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.commonssdk.utils.AsdkLocale;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.commonssdk.utils.ProgressSpinner;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.config.ConfigAgent;
import com.valsaro.datsdk.dat.DatAgentImplKt;
import com.valsaro.datsdk.dat.DatAgentInternal;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.datsdk.utils.DatUtils;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.google.common.base.Strings;
import com.valsaro.fcmhandler.FCMHandlerImpl;
import com.valsaro.forgotpassword.utils.ForgotPasswordPrefs;
import com.valsaro.nalactivitysdk.NALActivity;
import com.valsaro.nalactivitysdk.controller.NalControllerImpl;
import com.valsaro.nalactivitysdk.models.NalView;
import com.valsaro.nalactivitysdk.util.AndroidUtils;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.popsigning.PopSigningPrefs;
import com.valsaro.pr.analyticssdk.sdk.activationid.ActivationId;
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId;
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pr.analyticssdk.utils.AnalyticsPrefs;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.profilesdk.ProfileFlows;
import com.valsaro.profilesdk.model.ProfileRequest;
import com.valsaro.profilesdk.model.ProfileResponse;
import com.valsaro.profilesdk.profile.ProfileWebViewActivity;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.ras.model.LogoutResponse;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.profile.ProfileTaskImpl;
import com.valsaro.ras.sdk.AgentObservableInterface;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;
import com.valsaro.remreporting.FlowTypes;
import com.velledex.cacheengine.R;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

import operations.AsdkFlow;
import operations.AsdkOperation;
import operations.BioRequestCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.exceptions.UndeliverableException;

/**
 * Implementation of {@link AsdkAgent}.
 */
public class AsdkImpl extends AsdkBaseAgent implements AsdkAgent {

    static {
        // Installed once per class load, for the whole process. An UndeliverableException, which
        // RxJava raises when an error arrives after its subscriber has gone, is only logged. Any
        // other error goes to the current thread's uncaught handler; if that thread has none, the
        // error is dropped.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException) {
                AsdkLog.e((Throwable) throwable);
            } else {
                // The handler is looked up on each error, so it is whichever handler is set on the
                // failing thread at that moment, not the one set when the class loaded.
                Thread.UncaughtExceptionHandler currentHandler = Thread.currentThread().getUncaughtExceptionHandler();
                if (currentHandler != null) {
                    currentHandler.uncaughtException(Thread.currentThread(), (Throwable) throwable);
                }
            }
        });
    }

    /** This is a singleton of the AsdkImpl class. */
    public static AsdkImpl instance = null;

    /** DAT SDK agent. */
    public DatSdkAgentImpl datSdkAgent;

    /** Internal DAT agent. */
    public DatAgentInternal datAgentInternal;

    /**
     * Result of the last isDatExpired check.
     */
    public boolean datRefreshed;

    /** The application context. */
    public Context context;

    /** The global configuration provider. */
    public ConfigurationPref configPref;

    //Holds Nal view for Overrides
    public NalView nalView;

    /** The lifecycle observer added for the access token flow, once per process. */
    private static AppLifeCycle lifeCycleObserver;

    /**
     * This is to initialize the asdk.
     *
     * @param context
     *         The Application Context.
     * @param environment
     *         The Env where the SDK should point to.
     * @param transId
     *         A String that holds Transaction ID.
     * @param oauthParams
     *         The OAuth parameters.
     */

    public AsdkImpl(Context context, Environment environment, String transId, Map oauthParams, boolean isLoggingToFile, boolean prefetchDat) {
        // Every Throwable raised while building the agent, checked ones included, is rethrown
        // unchanged through sneakyThrow. A caller of getInstance can therefore receive an
        // ASDKException even from code that declares none.
        try {
            if (isLoggingToFile) {
                ExceptionHandler.getInstance().logToFile(context);
            }

            // The checks are an else-if chain, so only the first missing input is reported.
            // client_id is checked only when the key exists: a map without client_id passes this
            // chain, and clientId below is then null.
            if (context == null) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Context is missing");
            } else if (environment == null) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Environment is missing");
            } else if (Strings.isNullOrEmpty(transId)) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "transId is missing");
            } else if (oauthParams == null || oauthParams.isEmpty()) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "oauthParams is missing");
            } else if (oauthParams.containsKey("client_id") && Strings.isNullOrEmpty((String) oauthParams.get("client_id"))) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "client_id is missing in oauthParams");
            }

            // The context must be stored before initDat runs, because initDat calls
            // isBioRegistered, which reads UserInfo through this field.
            this.context = context;

            // The earlier default handler is captured before it is replaced, so the new handler
            // can pass each crash on after reporting it. When a later construction runs, it wraps
            // whatever handler is installed at that moment, including one installed by an earlier
            // instance.
            final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread threadIn, final Throwable exceptionIn) {
                    // The constructor's context parameter is captured here, so crash reports keep
                    // using it even after destroyAgent clears the field.
                    handleUncaughtCrash(context, defaultUncaughtExceptionHandler, threadIn, exceptionIn);
                }
            });

            // The value is cast to String, so a client_id stored under another type fails here
            // with a ClassCastException, which is rethrown by the outer catch.
            String clientId = (String) oauthParams.get("client_id");
            // initDat has to run before the prefetch below, because both branches of the prefetch
            // use datSdkAgent. The environment is passed by enum name, which initDat parses back
            // with Environment.valueOf.
            initDat(environment.name(), clientId, transId);
            // Copies the stored device id into RunTimeVariables. When nothing was stored under
            // this key, the default null is copied.
            RunTimeVariables.getInstance().setNokNokDeviceId(RasPrefs.getInstance()
                    .readString("com.valsaro.rassdk.noknokdeviceid", null));
            configPref = ConfigurationPref.getInstance();
            // The transaction id and client id set here are the values that primaryParamsBuilder
            // and the parameterless getInstance read back later.
            RunTimeVariables.getInstance().setSdkVersion("10.3.0");
            RunTimeVariables.getInstance().setTransId(transId);
            RunTimeVariables.getInstance().setClientId(clientId);
            // Records the environment name that getInstance compares on each call to decide
            // whether to keep this instance or build a new one.
            initEnvironment(environment);

            FCMHandlerImpl.Companion.getInstance(environment.toString());
            // Set only after the DAT agents, runtime values, environment and FCM handler are
            // ready, so the flag is never true while they are still unset.
            RunTimeVariables.getInstance().setAgentInitialized(true);

            // The prefetch only warms the DAT. Results are logged, and the empty error consumers
            // swallow failures, so a failed prefetch cannot throw out of the constructor or reach
            // the RxJava error handler.
            if (prefetchDat) {
                AsdkLog.d("Prefetching DAT");

                if (canGetEnrichedDat()) {
                    // Enriched DAT is chosen when DatUtils allows it for this context; otherwise
                    // the LDat branch below runs. The doOnNext logs the requested type, the
                    // received type, the expiry and the token.
                    getEnrichedDatObservable().doOnNext(response -> {
                        try {
                            DatResponse datResponse = (DatResponse) response;
                            // The expiry is printed on a 12-hour clock with a zone name. Any
                            // failure while reading the token or formatting it is rethrown into
                            // the stream, where the empty error consumer ends it quietly.
                            AsdkLog.d("Dat Type Requested:\n%s \nDat Type Received: %s: \nExpiry:%s \nDat Token:\n%s",
                                    "EDat", DatUtils.getDatTypeString(datResponse.getDatToken()),
                                    new SimpleDateFormat("MM/dd/yyyy 'at' hh:mm:ss zz").format(DatUtils.getDatExpirationDate(datResponse.getDatToken())),
                                    datResponse.getDatToken());
                        } catch (Throwable throwable) {
                            throw sneakyThrow(throwable);
                        }
                    }).subscribe(datResponse -> {
                    }, throwable -> {
                    });
                } else {
                    datSdkAgent.getLDat().subscribe(
                            datResponse -> AsdkLog.d("Received LDat :" + ((DatResponse) datResponse).getDatToken()),
                            throwable -> {
                            });
                }
            } else {
                AsdkLog.d("Skipping DAT prefetch.");
            }

            // Fields start as null, so inside the constructor this always creates a default
            // NalView. setNalOverride can replace it later.
            if (null == nalView) {
                nalView = new NalView();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reports an uncaught crash and passes it on to the previous default handler.
     */
    private void handleUncaughtCrash(Context contextIn, Thread.UncaughtExceptionHandler defaultHandler, Thread thread, Throwable throwable) {
        // Reporting runs inside its own try, so an Exception raised while building the report is
        // only logged. The captured handler is still called afterwards, and the crash keeps its
        // normal handling.
        try {
            SessionAction.Builder builder = new SessionAction.Builder();
            // The action start time and the crash time are both taken from the device clock at the
            // moment of the crash.
            builder.addTimestamp("actionStartTime", Calendar.getInstance().getTimeInMillis())
                    .addCrashAction(throwable, Calendar.getInstance().getTimeInMillis());
            // Crashes are not tied to any running flow, so they are filed under the flow name
            // MISSING_FLOW with the login component. primaryParamsBuilder also reads the user id
            // and session TTL from preferences.
            PrimaryAppParams params = primaryParamsBuilder("MISSING_FLOW", "login").build();
            params.setTRANSSTARTTime(NetworkTime.getInstance().getSystemOrCachedTime());
            GenerateRemReport.handleUncaughtException(params, builder, throwable, Calendar.getInstance().getTimeInMillis());
            // The flow is started before the session action is added under the same name, so the
            // action has a flow to attach to.
            GenerateRemReport.startNewRemReportFlow(contextIn, "MISSING_FLOW", params);
            GenerateRemReport.addSessionAction(contextIn, builder.build(), "MISSING_FLOW");
        } catch (Exception e) {
            AsdkLog.e(e.getMessage());
        }
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Static getter for this singleton class. <b>Note: </b> One Agent per
     * Application
     *
     * @param context
     *         The Application Context. Pass in the Application Level
     *         Context.
     * @param environment
     *         Which Environment this object points at.
     * @param transId
     *         Specific and Unique Trans ID for this installation of the app.
     * @param oauthParams
     *         Set of required Auth parameters
     * @return single AsdkAgent object
     */

    public static synchronized AsdkAgent getInstance(Context context, Environment environment, String transId, Map<String, String> oauthParams) throws ASDKException {
        // Shortcut that turns file logging off and DAT prefetch on.
        return getInstance(context, environment, transId, oauthParams, false, true);
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one agent. When an agent
     * already exists for the same environment, it is returned as is: the new context, transId and
     * oauthParams are not applied to it.
     */
    public static synchronized AsdkAgent getInstance(Context context, Environment environment, String transId, Map<String, String> oauthParams, boolean isLoggingToFile, boolean prefetchDat) throws ASDKException {
        if (context == null) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Context is missing");
        } else if (environment == null) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Environment is missing");
        } else if (Strings.isNullOrEmpty(transId)) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "transId is missing");
        } else if (oauthParams == null || oauthParams.isEmpty()) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "oauthParams is missing");
        }

        // The requested environment name is compared with the one recorded by the last
        // initEnvironment. On the first call nothing is recorded yet, so the names differ and a
        // new instance is built. For example, with an agent built for one environment, a call with
        // another environment discards it and builds a new one.
        if (!environment.name().equals(RunTimeVariables.getInstance().getEnvironment())) {
            instance = null;
        }

        if (instance == null) {
            // Before the constructor, whose preferences (RasPrefs) read AsdkContextProvider.context.
            AsdkContextProvider.initializeContextIfNeeded(context);
            instance = new AsdkImpl(context, environment, transId, oauthParams, isLoggingToFile, prefetchDat);
        }
        return instance;
    }

    /**
     * Returns the DAT from the DAT SDK agent.
     *
     * @return token
     */

    @Override
    public final AsdkOperation getDat() {
        // Returns the DAT agent's operation unchanged, with no cache check and no REM reporting.
        return datSdkAgent.getDat();

    }

    /**
     * Returns the AKA DAT from the DAT SDK agent.
     */

    @Override
    public final AsdkOperation getDatSilent() {
        // Always asks the DAT agent for the AKA DAT. Unlike getAKADAT, it does not return a
        // cached, unexpired AKA token first.
        return datSdkAgent.getAkaDat();
    }

    /**
     * Not supported.
     *
     * @return null
     */

    @Override
    public final AsdkOperation getDatSilentWithTimeOut() {

        // Callers must check for null before subscribing.
        return null;

    }

    /**
     * Re-checks whether the current DAT has expired.
     */

    @Override
    public final void setDatRefresh(boolean shouldDatRefresh) {
        // The stored result is refreshed, and isDatRefreshed reads it later; nothing is returned
        // here.
        isDatExpired();
    }

    /**
     * Sets the context and the environment.
     */

    @Override
    public final void setEnvironment(Context context, Environment environment) {
        // Only the context field and the recorded environment name change. The DAT agents keep the
        // environment they were built with in initDat.
        this.context = context;
        initEnvironment(environment);
    }

    @Override
    public final String getCurrentDat() {
        // Returns null when the DAT agent raises an ASDKException; the error is logged instead of
        // passed on.
        String datToken = null;
            try {
                datToken = datSdkAgent.getCurrentDat();
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
            }


        return datToken;
    }

    @Override
    public final String getCurrentDat(int flag) {
        String datToken = null;
        try {
            // The flag is passed straight to the DAT agent; this method adds only the
            // null-on-error handling.
            datToken = datSdkAgent.getCurrentDat(flag);
        } catch (ASDKException asdkException) {
            AsdkLog.e(asdkException);
        }

        return datToken;
    }

    /**
     * Returns the expiration date of the current DAT.
     */
    @Override
    public final Date getDatExpiry() {
        try {
            // Any failure in reading the token or its expiry is rethrown unchecked, not returned
            // as null.
            return DatUtils.getDatExpirationDate(getCurrentDat());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sets the display type; null is replaced by an empty value.
     */

    @Override
    public final void setDisplayType(String displayType) {
        // The exception is thrown and caught in the same block, only to log it, so this method
        // never throws. A null display type is stored as the empty string.
        if (displayType == null) {
            try {
                displayType = "";
                AsdkLog.e("agent setDisplayType error: valid display type required");
                throw new IllegalArgumentException("valid display type required");
            } catch (Exception e) {
                AsdkLog.e(e, "agent setDisplayType error: " + e.getStackTrace());
            }
        }
        RunTimeVariables.getInstance().setDisplayType(displayType);
    }

    /**
     * Sets the runtime language from a language code.
     *
     * @param language
     *         "en" selects {@link AppLocale#ENGLISH English}, anything else
     *         {@link AppLocale#SPANISH Spanish}.
     */
    public static void setLanguage(String language) {
        AppLocale appLanguage;
        // The match is exact and case-sensitive. For example, "en" gives ENGLISH, while "EN",
        // "en-US" or any other code gives SPANISH.
        if (language.equals("en")) {
            appLanguage = AppLocale.ENGLISH;
        } else {
            appLanguage = AppLocale.SPANISH;
        }
        // Only the locale's id is stored; setAppLanguage turns such an id back into a locale with
        // AppLocale.getLanguage.
        RunTimeVariables.getInstance().setLanguage(appLanguage.getId());
    }

    /**
     * Checks whether the current DAT has expired and remembers the result.
     *
     * @return boolean
     */

    @Override
    public final boolean isDatExpired() {
        // getCurrentDat already turns its own ASDKException into null, so this catch covers
        // failures raised by DatUtils.isExpired. Any such failure counts as expired.
        boolean datExpired;
            try {
                String datToken = getCurrentDat();
                datExpired = DatUtils.isExpired(datToken, context);
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
                datExpired = true;
            }

        // datRefreshed holds the result of the latest check: true means the DAT was expired, or
        // could not be checked, when this last ran.
        datRefreshed = datExpired;
        return datRefreshed;
    }

    /**
     * Returns the result of the last expiry check.
     *
     * @return boolean
     */

    @Override
    public final boolean isDatRefreshed() {
        // Returns the stored flag without checking again. It stays false until isDatExpired or
        // setDatRefresh runs for the first time.
        return datRefreshed;
    }

    /**
     * Check for registered fingerprint and NokNok enrolment.
     *
     *
     * @return flag true for success and false for failure.
     */
    @Override
    public final boolean isBioCapable() {
        // Delegates to BasUtils; the method name is spelled as BasUtils declares it.
        return BasUtils.isBioCapabale();
    }

    /**
     * Check for registered fingerprint.
     *
     *
     * @return flag true for success and false for failure.
     */
    @Override
    public final boolean isBioEnrolled() {
        return BasUtils.isBioEnrolled();
    }

    /**
     * Check if user's bio details are stored in cache against current ML ID or not.
     *
     *
     * @return flag true for registered and false for failure.
     */
    @Override
    public final boolean isBioRegistered() {
        // Returns false when UserInfo raises an ASDKException, so an error reads the same as not
        // registered.
        boolean isBioRegistrationSuccess = false;
            try {
                isBioRegistrationSuccess = UserInfo.getInstance(context).isBioRegistered();
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
            }


        return isBioRegistrationSuccess;
    }

    /**
     * Enable/Disable Bio feature.
     */

    @Override
    public final void setBioEnabled(boolean flag) {
        // Starts its own REM flow named set_bio_enabled and marks it successful before the change
        // is applied. The report is built and sent first, and the UserInfo flag is written last.
        try {
                PrimaryAppParams params = new PrimaryAppParams.Builder()
                        .flow("set_bio_enabled")
                        .flowcomponent("login")
                        .authparams(RunTimeVariables.getInstance().getOauthParams())
                        .build();
                GenerateRemReport.startNewRemReportFlow(context, "set_bio_enabled",params);
                GenerateRemReport.getPrimaryAppParams("set_bio_enabled").setStatus("success");
                SessionAction.Builder sessionActionBuilder = new SessionAction.Builder()
                        .addExtraAction(
                                new Pair<>("actionName", "set_bio_enabled"),
                                new Pair<>("actionValue", flag + "")
                        )
                        .addTimestamp("actionStartTime", NetworkTime.getInstance().getSystemOrCachedTime());
                GenerateRemReport.addSessionAction(context, sessionActionBuilder.build(), "set_bio_enabled");
                // getCurrentDat may return null here, when the DAT agent fails.
                GenerateRemReport.generateRemReport(context, params, getCurrentDat(), "set_bio_enabled");
                UserInfo.getInstance(context).isBioEnabled(flag);
            } catch (ASDKException exception) {
                AsdkLog.e(exception.getMessage());
            }
    }

    /**
     * Whether Bio is enabled/disabled.
     */

    @Override
    public final boolean isBioEnabled() {
        // Returns false when UserInfo raises an ASDKException.
        boolean isBio = false;
            try {
                isBio = UserInfo.getInstance(context).isBioEnabled();
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
            }

        return isBio;
    }

    /**
     * Whether the carrier is T-Mobile, which is required for the AKA DAT.
     *
     * @return boolean
     */

    @Override
    public final boolean canGetAkaDat() {
        // Only the carrier check in DatUtils decides this; no network call is made.
        return DatUtils.isCarrierTMobile(context);
    }

    /**
     * Whether the enriched DAT can be requested.
     *
     * @return boolean
     */

    @Override
    public final boolean canGetEnrichedDat() {
        // Delegates the enriched-DAT check to DatUtils; the constructor's prefetch uses the same
        // check to pick its branch.
        return DatUtils.canGetEnrichedDat(context);
    }

    @Override
    public final boolean isPushNotificationEnabled() {
        return DeviceUtils.isPushNotificationEnabled(context);
    }


    /**
     * Returns the cached enriched DAT while it is valid, otherwise requests a new one.
     */

    @Override
    public final AsdkOperation getNetworkEnrichedDAT() {
        // The fully qualified DatUtils is needed because the imported DatUtils comes from another
        // package. A cached enriched DAT that is non-empty and not expired is wrapped in a
        // completed operation with an empty session action list, so no network call is made;
        // otherwise a new one is requested.
        try {
            if (!datSdkAgent.getCurrentEnrichedDat().isEmpty()
                    && !com.valsaro.datsdk.dat.utils.DatUtils.INSTANCE.hasDatExpired(datSdkAgent.getCurrentEnrichedDat())) {
                ArrayList<com.valsaro.remreporting.SessionActionData> sessionActions = new ArrayList<>();
                return AsdkOperation.just(new DatResponse(datSdkAgent.getCurrentEnrichedDat(), null, sessionActions));
            }
            return datSdkAgent.getEnrichedDat();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the cached AKA DAT while it is valid, otherwise requests a new one.
     */

    @Override
    public final AsdkOperation getAKADAT() {
        // Same cache-first pattern as getNetworkEnrichedDAT, applied to the AKA token.
        try {
            if (!datSdkAgent.getCurrentAka().isEmpty()
                    && !com.valsaro.datsdk.dat.utils.DatUtils.INSTANCE.hasDatExpired(datSdkAgent.getCurrentAka())) {
                ArrayList<com.valsaro.remreporting.SessionActionData> sessionActions = new ArrayList<>();
                return AsdkOperation.just(new DatResponse(datSdkAgent.getCurrentAka(), null, sessionActions));
            }
            return datSdkAgent.getAkaDat();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    /**
     * Returns whatever AKA token the DAT agent holds, with no expiry check, unlike getAKADAT.
     */
    @Override
    public final String getAkaToken() { return datSdkAgent.getCurrentAka(); }

    /**
     * This method is explicitly used to set AKA.
     */

    @Override
    public final void setAKAOff(boolean newAKA) {
        // The value is kept in the akaTokenReceived flag of RunTimeVariables, which isAKAOff reads
        // back.
        RunTimeVariables.getInstance().setAkaTokenReceived(newAKA);
    }

    /**
     * This method is explicitly used to check if AKA is set off.
     *
     *
     * @return boolean
     */
    @Override
    public final boolean isAKAOff() {
        return RunTimeVariables.getInstance().isAkaTokenReceived();
    }

    /**
     * Deregister Bio.
     *
     * @param activity
     * @param oauthParams
     * @return {@link AsdkOperation}
     */
    @Override
    public final AsdkOperation deRegisterBio(Activity activity, Map oauthParams) {
        // oauthParams is stored globally first, so REM parameters built later in the chain carry
        // it. take(1) lets only the first DAT response start the deregistration. Failures raised
        // while building the chain are thrown to the caller; later ones arrive through the
        // operation.
        try {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            final BasAgentImpl basAgent = BasAgentImpl.getInstance(activity);
            return getDatForAsdk()
                    .take(1)
                    .flatMap(datResponse -> deregisterBioAfterDat(activity, basAgent, (DatResponse) datResponse));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Register Bio using Access Token Flow.
     * call initNokNokForReg() to initialize the nok nok sdk for registration.
     *
     * @param activity
     * @param oauthParams
     * @return {@link AsdkOperation}
     */
    @Override
    public final AsdkOperation registerBio(final Activity activity, final Map oauthParams) {
        // The REM flow access_token is started before anything else runs. The registration SDK is
        // initialised first, its String result only orders the next step, then the DAT is fetched.
        // take(1) means only one registration follows.
        try {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            final BasAgentImpl basAgent = BasAgentImpl.getInstance(activity);
            GenerateRemReport.startNewRemReportFlow(activity, "access_token", primaryParamsBuilder("access_token", "login").build());

            return basAgent.initNokNokForReg()
                    .flatMap(nokNokResult -> getDatForAsdkLater((String) nokNokResult))
                    .take(1)
                    .flatMap(datResponse -> registerBioAccessToken(basAgent, activity, (DatResponse) datResponse));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Authenticate Bio using Access Token Flow.
     *
     * @param activity
     * @param oauthParams
     * @return {@link AsdkOperation}
     */
    @Override
    public final AsdkOperation authenticateBio(final Activity activity, final Map oauthParams) {
        // Unlike registerBio, no registration init runs first: the first DAT response goes
        // straight to authAccessTokenBio.
        try {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            final BasAgentImpl basAgent = BasAgentImpl.getInstance(activity);
            GenerateRemReport.startNewRemReportFlow(activity, "access_token", primaryParamsBuilder("access_token", "login").build());
            return getDatForAsdk()
                    .take(1)
                    .flatMap(datResponse -> authAccessTokenBio(basAgent, activity, (DatResponse) datResponse));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Authenticate Bio using auth code Flow.
     *
     * @param activity
     * @param oauthParams
     * @return {@link AsdkOperation}
     */
    @Override
    public final AsdkOperation authenticateBioAuthCode(final Activity activity, final Map oauthParams) {
        // The REM flow is started with the agent's stored context rather than the activity, and
        // uses the auth_code flow name.
        try {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            final BasAgentImpl basAgent = BasAgentImpl.getInstance(activity);
            PrimaryAppParams primaryAppParams = primaryParamsBuilder("auth_code", "login").build();
            GenerateRemReport.startNewRemReportFlow(context, "auth_code", primaryAppParams);
            return getDatForAsdk()
                    .take(1)
                    .flatMap(datResponse -> authAuthCodeBio(basAgent, activity, (DatResponse) datResponse));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Register Bio using auth code Flow
     * call initNokNokForReg() to initialize the nok nok sdk for registration.
     *
     * @param activity
     * @param oauthParams
     * @return {@link AsdkOperation}
     */
    @Override
    public final AsdkOperation registerBioAuthCode(final Activity activity, final Map oauthParams) {
        // The three-argument registerBioAuthCode call below resolves to the private overload that
        // takes BasAgentImpl, Activity and DatResponse, not to this public method, so it does not
        // recurse.
        try {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            final BasAgentImpl basAgent = BasAgentImpl.getInstance(activity);
            GenerateRemReport.startNewRemReportFlow(activity, "auth_code", primaryParamsBuilder("auth_code", "login").build());
            return basAgent.initNokNokForReg()
                    .flatMap(nokNokResult -> getDatForAsdkAfter((String) nokNokResult))
                    .take(1)
                    .flatMap(datResponse -> registerBioAuthCode(basAgent, activity, (DatResponse) datResponse));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Get user UserId
     *
     * @return UserId
     */

    @Override
    public final String getUserId() {
        // Reads through the stored context; failures are rethrown unchecked rather than turned
        // into null.
        String userId = null;
            try {
                userId = UserInfo.getInstance(context).getUserId();
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }

        return userId;
    }

    /**
     * Requests an access token silently using the current session.
     */

    @Override
    public final AsdkOperation requestSilentAccessToken(Context context, Map oauthParams) {
        // A missing session is thrown straight to the caller through sneakyThrow, not returned as
        // an error operation as requestAccessToken does.
        try {
            if (!Utility.isSessionValid(context)) {
                throw ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.NO_SESSION, context.getString(R.string.session_expired_invalid));
            }

            // Null and empty maps are both reported as MISSING_INPUT, before the map is stored.
            if (null == oauthParams || oauthParams.size() == 0) {
                ExceptionHandler.getInstance()
                        .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
            }

            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            // This params object is captured by the doOnNext below and completed there, instead of
            // being looked up again by flow name as the other report helpers do.
            PrimaryAppParams primaryAppParams = primaryParamsBuilder("access_token", "login").status("success").build();
            GenerateRemReport.startNewRemReportFlow(context, "access_token", primaryAppParams);
            // The not-me state is read once, at call time, and does not change for this operation.
            boolean isNotMeOperation = RunTimeVariables.getInstance().isNotMeUser();
            // With SILENT_LOGIN_FLOW, a server action in the response becomes a SERVER_ACTIONS
            // error in onSilentAccessToken instead of opening the login screen.
            return startAccessTokenFlowWithAnalytics(context, oauthParams, isNotMeOperation, FlowTypes.SILENT_LOGIN_FLOW)
                    .doOnNext(accessTokenResponse -> storeAccessTokenParamsReport(primaryAppParams, context, (AccessTokenResponse) accessTokenResponse))
                    .doOnError(e -> reportAccessTokenErrorFinal(context, (Throwable) e));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    /**
     * Returns the DAT type from the DAT SDK agent, 0 on error.
     *
     * @return datSdkAgent.getDatType();
     */

    @Override
    public final int getDatType() {
        // Returns 0 when the DAT agent raises an ASDKException.
        int datSdkState = 0;
            try {
                datSdkState = datSdkAgent.getDatType();
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
            }

        return datSdkState;
    }

    /**
     * Requests an access token, silently when a session exists, otherwise via the login screen.
     */

    @Override
    public final AsdkOperation requestAccessToken(Context context, Map oauthParams) {
        AsdkLog.logD("requestAccessToken is called:", oauthParams.toString());
        // Stored before validation, so REM params built for this flow carry the caller's map even
        // when validation later fails.
        RunTimeVariables.getInstance().setOauthParams(oauthParams);

        // Only ASDKException is turned into an error operation below; other exceptions raised
        // while choosing a branch reach the caller directly.
        AsdkOperation<AccessTokenResponse> accessToken = null;
            try {
                PrimaryAppParams primaryAppParams = primaryParamsBuilder("access_token", "login").status("success").build();
                // The flow is started before validation, so reportException can later find params
                // for access_token even when the input is rejected.
                GenerateRemReport.startNewRemReportFlow(context, "access_token", primaryAppParams);

                if (oauthParams.size() == 0) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
                } else if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "Context should not be null");
                }

                if (oauthParams.containsKey("language")) {
                    setLanguage((String) oauthParams.get("language"));
                }

                // The caller's map is changed in place. redirect_uri is added only when absent,
                // while display is always set to sdk, so these entries stay in the map for later
                // calls that reuse it.
                if (!oauthParams.containsKey("redirect_uri")) {
                    oauthParams.put("redirect_uri", "https://localhost");
                }

                oauthParams.put("display", "sdk");
                // A not-me user with a valid not-me session gets a silent token with isNotMe true;
                // with an invalid one, the not-me user is cleared and the login screen opens. A
                // primary user with a valid session gets a silent token; otherwise the login
                // screen opens. The false passed to startNalLogin asks for an access token rather
                // than an auth code.
                if (RunTimeVariables.getInstance().isNotMeUser()) {
                    if (Utility.isNotMeSessionValid()) {
                        accessToken = startAccessTokenFlowWithAnalytics(context, oauthParams, true, FlowTypes.ACCESS_TOKEN_FLOW);
                    } else {
                        Utility.clearNotMeUser();
                        accessToken = startNalLogin(context, oauthParams, false);
                    }
                } else if (Utility.isSessionValid(context)) {
                    // Added only on this branch. linkALine rejects this same value, so the map
                    // must not be reused for linkALine without removing it.
                    oauthParams.put("linelinkoption", "skip");

                    accessToken = startAccessTokenFlowWithAnalytics(context, oauthParams, false, FlowTypes.ACCESS_TOKEN_FLOW);
                } else {
                    accessToken = startNalLogin(context, oauthParams, false);
                }

            } catch (ASDKException e) {
                AsdkLog.e(e);
                accessToken = AsdkOperation.error(e);
            }
        // The handlers are attached to whichever operation was chosen, the error operation
        // included, so failures are reported under access_token as well.
        return accessToken
                .doOnNext(accessTokenResponse -> reportAccessTokenResult(context, (AccessTokenResponse) accessTokenResponse))
                .doOnError(e -> reportAccessTokenErrorCtx(context, (Throwable) e));
    }

    /**
     * Requests an access token with the given ACR values.
     */

    @Override
    public final AsdkOperation requestAccessTokenWith2FA(Context context, Map oauthParams, String acrValues) {
        // Cookie deletion is turned off before delegating. requestAccessToken later stores the map
        // and sets the language again.
        RunTimeVariables.getInstance().setOauthParams(oauthParams);
        RunTimeVariables.getInstance().setShouldDeleteCookies(false);

        if (oauthParams.containsKey("language")) {
            setLanguage((String) oauthParams.get("language"));
        }

        try {
            // A null acrValues leaves any acr_values entry already in the map untouched.
            if (acrValues != null) {
                oauthParams.put("acr_values", acrValues);
            }
            // requestAccessToken handles ASDKException itself; this catch turns other Exceptions
            // raised synchronously into an error operation.
            return requestAccessToken(context, oauthParams);
        } catch (Exception e) {
            AsdkLog.e(e.getMessage());
            return AsdkOperation.error(e);
        }
    }

    /**
     * Requests an access token; the OAuth parameters must contain acr_values.
     */

    @Override
    public final AsdkOperation requestAccessTokenWith2FA(Context context, Map oauthParams) {
        try {
            // Only the key's presence is checked, so a null or empty acr_values value passes.
            if (!oauthParams.containsKey("acr_values")) {
                ExceptionHandler.getInstance()
                        .handleCustomException(ExceptionCode.MISSING_INPUT, "ACR value is missing in the oauthParams");
            }
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            RunTimeVariables.getInstance().setShouldDeleteCookies(false);

            if (oauthParams.containsKey("language")) {
                setLanguage((String) oauthParams.get("language"));
            }
            return requestAccessToken(context, oauthParams);
        } catch (Exception e) {
            AsdkLog.e(e.getMessage());
            return AsdkOperation.error(e);
        }
    }

    /**
     * Requests an access token through the e-mail sign up flow.
     */

    @Override
    public final AsdkOperation requestAccessTokenEmailSignUp(Context context, Map oauthParams, String email) {
        // This flow sets display to "sdk N", while requestAccessTokenSignUp sets "sdk"; both then
        // run startAccessTokenFlow with the given email or msisdn as the key.
        oauthParams.put("display", "sdk N");
        return startAccessTokenFlow(context, email, oauthParams);
    }

    /**
     * Requests an access token through the sign up flow.
     */

    @Override
    public final AsdkOperation requestAccessTokenSignUp(Context context, Map oauthParams, String msisdn) {
        oauthParams.put("display", "sdk");
        return startAccessTokenFlow(context, msisdn, oauthParams);
    }

    /**
     * Requests an access token, comparing the remaining session time with the given offset.
     */

    @Override
    public final AsdkOperation requestAccessTokenWithOffset(Context context, Map oauthParams, Long offsetTime, Boolean isForceLogin) {
        // The remaining TTL is read once, before any branch runs, and the same string is used both
        // for the choice and for the final report.
        AsdkLog.logD("requestAccessToken is called:", oauthParams.toString());
        RunTimeVariables.getInstance().setOauthParams(oauthParams);
        AsdkOperation<AccessTokenResponse> authToken = null;
        final String ttl = getSessionTtlRemaining();
            try {
                PrimaryAppParams primaryAppParams = primaryParamsBuilder("access_token", "login").status("success").build();
                GenerateRemReport.startNewRemReportFlow(context, "access_token", primaryAppParams);

                if (oauthParams.size() == 0) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
                } else if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "Context should not be null");
                }

                if (oauthParams.containsKey("language")) {
                    setLanguage((String) oauthParams.get("language"));
                }

                if (!oauthParams.containsKey("redirect_uri")) {
                    oauthParams.put("redirect_uri", "https://localhost");
                }

                oauthParams.put("display", "sdk");
                // For each session kind, a remaining TTL above offsetTime gives a silent token.
                // One below offsetTime clears the not-me user and opens login when isForceLogin is
                // true, or is still silent when it is false. For example, TTL 600 and offset 300
                // is silent; TTL 100, offset 300 and force true opens login. When TTL equals
                // offsetTime, neither comparison holds and the final else opens login.
                if (RunTimeVariables.getInstance().isNotMeUser()) {
                    if (Utility.isNotMeSessionValid() && (Long.parseLong(ttl) > offsetTime)) {
                        authToken = startAccessTokenFlowWithAnalytics(context, oauthParams, true, FlowTypes.ACCESS_TOKEN_FLOW);
                    } else if (Utility.isNotMeSessionValid() && (Long.parseLong(ttl) < offsetTime) && isForceLogin) {
                        Utility.clearNotMeUser();
                        authToken = startNalLogin(context, oauthParams, false);
                    } else if (Utility.isNotMeSessionValid() && (Long.parseLong(ttl) < offsetTime)) {
                        authToken = startAccessTokenFlowWithAnalytics(context, oauthParams, true, FlowTypes.ACCESS_TOKEN_FLOW);
                    } else {
                        Utility.clearNotMeUser();
                        authToken = startNalLogin(context, oauthParams, false);
                    }
                } else if (Utility.isSessionValid(context) && (Long.parseLong(ttl) > offsetTime)) {
                    authToken = startAccessTokenFlowWithAnalytics(context, oauthParams, false, FlowTypes.ACCESS_TOKEN_FLOW);
                } else if (Utility.isSessionValid(context) && (Long.parseLong(ttl) < offsetTime) && isForceLogin) {
                    Utility.clearNotMeUser();
                    authToken = startNalLogin(context, oauthParams, false);
                } else if (Utility.isSessionValid(context) && (Long.parseLong(ttl) < offsetTime)) {
                    authToken = startAccessTokenFlowWithAnalytics(context, oauthParams, false, FlowTypes.ACCESS_TOKEN_FLOW);
                } else {
                    authToken = startNalLogin(context, oauthParams, false);
                }

            } catch (ASDKException e) {
                AsdkLog.e(e);
                authToken = AsdkOperation.error(e);
            }

        // The TTL captured before the flow is reported, not the value after login.
        return authToken
                .doOnNext(accessTokenResponse -> storeAccessTokenTtlReport(ttl, context, (AccessTokenResponse) accessTokenResponse))
                .doOnError(e -> reportAccessTokenErrorAlt(context, (Throwable) e));
    }

    /**
     * Requests an auth code with the given request configuration.
     */

    @Override
    public final AsdkOperation requestAuthCode(Context context, ASDKRequestConfig config) {
        // Hands the whole request to AgentObservableInterface: no REM flow, language or redirect
        // handling happens here.
        return AgentObservableInterface.INSTANCE.getAuthCode(context, config);
    }

    /**
     * Requests an auth code, silently when a session exists, otherwise via the login screen.
     */

    @Override
    public final AsdkOperation requestAuthCode(Context context, Map oauthParams) {
        AsdkLog.logD("requestAuthCode is called:", oauthParams.toString());
        AsdkOperation<AuthCodeResponse> authCode = null;
        RunTimeVariables.getInstance().setOauthParams(oauthParams);
            try {
                GenerateRemReport.startNewRemReportFlow(context, "auth_code", primaryParamsBuilder("auth_code", "login").status("success").build());

                // Unlike requestAccessToken, a null context here is reported through
                // handleSystemException.
                if (oauthParams.size() == 0) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
                } else if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleSystemException(ExceptionCode.MISSING_INPUT, "Context should not be null");
                }

                if (oauthParams.containsKey("language")) {
                    setLanguage((String) oauthParams.get("language"));
                }

                if (!oauthParams.containsKey("redirect_uri")) {
                    oauthParams.put("redirect_uri", "https://localhost");
                }

                // Auth-code requests use display "app" instead of "sdk", and get no linelinkoption
                // entry on the silent path.
                oauthParams.put("display", "app");

                // Same decision table as requestAccessToken, but the silent path uses
                // startAuthCodeFlowWithAnalytics, and true is passed to startNalLogin to request
                // an auth code.
                if (RunTimeVariables.getInstance().isNotMeUser()) {
                    if (Utility.isNotMeSessionValid()) {
                        authCode = startAuthCodeFlowWithAnalytics(context, oauthParams, true);
                    } else {
                        Utility.clearNotMeUser();
                        authCode = startNalLogin(context, oauthParams, true);
                    }
                } else if (Utility.isSessionValid(context)) {
                    authCode = startAuthCodeFlowWithAnalytics(context, oauthParams, false);
                } else {
                    authCode = startNalLogin(context, oauthParams, true);
                }
            } catch (ASDKException e) {
                AsdkLog.e(e);
                authCode = AsdkOperation.error(e);
            }
        return authCode
                .doOnNext(authCodeResponse -> storeAuthCodeReport(context, (AuthCodeResponse) authCodeResponse))
                .doOnError(e -> reportAuthCodeError(context, (Throwable) e));
    }

    /**
     * Stores the custom toolbar in the RunTimeVariables.
     */

    @Override
    public final void customizeToolbar(CustomToolbar customToolbar) {
        RunTimeVariables.getInstance().setCustomToolbar(customToolbar);
    }

    /**
     * Returns the current access token.
     */

    @Override
    public final AccessToken getCurrentAccessToken() {
        AccessToken ttl = null;
            try {
                ttl = RasAgentImpl.getInstance().getCurrentAccessToken(context);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }


        return ttl;
    }

    /**
     * Requests the profile details.
     */

    @Override
    public final AsdkOperation getProfileDetails(Context context, String token, String mlid) {

        // The transaction id comes from RunTimeVariables, and the profile call is transformed by
        // RemReportTask for reporting.
        String transId = RunTimeVariables.getInstance().getTransId();
        return ProfileTaskImpl.getInstance(context).doV1ProfileCall(transId, token, mlid).transform(new RemReportTask(context, mlid));
    }

    /**
     * Updates the profile, using the current access token when the request has none.
     */

    @Override
    public final AsdkOperation updateProfile(ProfileRequest profileRequest) {
        // The token is read before the try, so the catch can tell whether the caller sent one.
        String token = profileRequest.getToken();
        AsdkOperation<ProfileResponse> profileDetails;
        PrimaryAppParams primaryAppParams;
        try {
            if (profileRequest.getOauthParams().isEmpty()) {
                throw ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.MISSING_INPUT, context.getString(R.string.bad_oauth_params));
            }

            RunTimeVariables.getInstance().setOauthParams(profileRequest.getOauthParams());

            if (profileRequest.getOauthParams().containsKey("language")) {
                setLanguage((String) profileRequest.getOauthParams().get("language"));
            }

            // The params are registered both as the flow's params and as the current flow params;
            // reportProfileUpdate and reportUpdateProfileError both clear the current params.
            primaryAppParams = primaryParamsBuilder("update_profile", "profile").status("success").build();
            GenerateRemReport.startNewRemReportFlow(context, primaryAppParams.getFlow(), primaryAppParams);
            GenerateRemReport.setCurrentRemFlowPrimaryAppParams(primaryAppParams);

            // The session is checked only after the flow starts, so this failure is reported into
            // update_profile by reportUpdateProfileError.
            if (!Utility.isSessionValid(context)) {
                throw ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.NO_SESSION, context.getString(R.string.session_expired_invalid));
            }

            // The local token is updated only after getToken succeeds. If getCurrentAccessToken
            // throws, token stays empty, which the catch below depends on.
            if (token == null || token.isEmpty()) {
                token = RasAgentImpl.getInstance().getCurrentAccessToken(context).getToken();
                profileRequest.setToken(token);
            }

            Map<String, String> updatePayload = profileRequest.getOauthParams();
            // The token is passed in startAuthCodeFlow's msisdn parameter, which
            // onAuthCodeSpinnerResult forwards as startUpdateProfile's access token.
            profileDetails = startAuthCodeFlow(profileRequest.getToken(), updatePayload, profileRequest.isAuthCode());
        } catch (ASDKException e) {
            // When the caller gave no token and the failure message equals the
            // no_session_initialized string, the error is replaced by a MISSING_INPUT error with
            // the missing_access_token message. Any other ASDKException is passed on unchanged.
            if ((token == null || token.isEmpty()) && context.getString(R.string.no_session_initialized).equals(e.getMessage())) {
                profileDetails = AsdkOperation.error(ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, context.getString(R.string.missing_access_token)));
            } else {
                profileDetails = AsdkOperation.error(e);
            }
        }

        return profileDetails
                .doOnNext(this::reportProfileUpdate)
                .doOnError(this::reportUpdateProfileError);


    }

    /**
     * Links a line to the current session.
     */

    @Override
    public final AsdkOperation linkALine(Context context, Map oauthParams) {
        // linelinkoption is read before the map is validated, and the REM flow link_line is
        // started before the checks run.
        RunTimeVariables.getInstance().setOauthParams(oauthParams);
        AsdkOperation<AccessTokenResponse> accessTokenResponse = null;
            try {
                String linelinkOption = (String) oauthParams.get("linelinkoption");
                GenerateRemReport.startNewRemReportFlow(context, "link_line", primaryParamsBuilder("link_line", "login").status("success").build());

                if (oauthParams.size() == 0) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
                } else if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleSystemException(ExceptionCode.MISSING_INPUT, "Context should not be null");
                }

                AsdkLog.logD("linkALine is called:", oauthParams.toString());
                if (oauthParams.containsKey("language")) {
                    setLanguage((String) oauthParams.get("language"));
                }

                if (!oauthParams.containsKey("redirect_uri")) {
                    oauthParams.put("redirect_uri", "https://localhost");
                }

                // check for valid linkline trigger
                if (null != linelinkOption) {
                    // The comparison ignores case, so "skip", "SKIP" and "Skip" are all rejected
                    // with INVALID_ARGUMENTS; an empty value passes.
                    if (!linelinkOption.isEmpty() && ((String) oauthParams.get("linelinkoption")).equalsIgnoreCase("skip")) {
                        ExceptionHandler.getInstance()
                                .handleCustomException(ExceptionCode.INVALID_ARGUMENTS, "OauthParam linklineOption has 'skip' value");
                    }
                }

                // Unlike requestAccessToken, there is no login-screen fallback here: with no valid
                // session, NO_SESSION is thrown, and a stale not-me user is cleared first.
                if (RunTimeVariables.getInstance().isNotMeUser()) {
                    if (Utility.isNotMeSessionValid()) {
                        accessTokenResponse = startAccessTokenFlowWithAnalytics(context, oauthParams, true, FlowTypes.LINK_LINE_FLOW);
                    } else {
                        Utility.clearNotMeUser();
                        throw ExceptionHandler.getInstance()
                                .getCustomException(ExceptionCode.NO_SESSION, context.getString(R.string.session_expired_invalid));
                    }
                } else {
                    if (Utility.isSessionValid(context)) {
                        accessTokenResponse = startAccessTokenFlowWithAnalytics(context, oauthParams, false, FlowTypes.LINK_LINE_FLOW);
                    } else {
                        throw ExceptionHandler.getInstance()
                                .getCustomException(ExceptionCode.NO_SESSION, context.getString(R.string.session_expired_invalid));
                    }
                }
            } catch (ASDKException e) {
                AsdkLog.e(e);
                accessTokenResponse = AsdkOperation.error(e);
            }
        // Success and failure are both reported under link_line, and success also triggers the
        // one-time config fetch.
        return accessTokenResponse
                .doOnNext(responseIn -> reportLinkLineResult(context, (AccessTokenResponse) responseIn))
                .doOnError(throwableIn -> reportLinkLineError(context, (Throwable) throwableIn));

    }

    /**
     * Logs out of the current session.
     */

    @Override
    public final AsdkOperation logout(Map oauthParams) {
        // The logout flow records the stored user id as LOGINID before the REM flow starts.
        AsdkOperation<LogoutResponse> logoutResponse;
            try {
                if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleSystemException(ExceptionCode.NULL_VALUE, "Context should not be null");
                }

                PrimaryAppParams primaryAppParams = primaryParamsBuilder("logout", "login").status("success").build();
                primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
                GenerateRemReport.startNewRemReportFlow(context, "logout", primaryAppParams);
                // These flags are set before the session check, so they change even when the
                // method returns early.
                RunTimeVariables.getInstance().setFromLogout(true);
                RunTimeVariables.getInstance().setSilentLogin(false);
                String dattransId;
                if (datAgentInternal != null) {
                    dattransId = datAgentInternal.getDatTransId();
                } else {
                    dattransId = RunTimeVariables.getInstance().getTransId();
                }

                // The configuration files are reloaded for the current client, environment and DAT
                // transaction id before logging out.
                ASDKConfiguration.INSTANCE.loadConfigurationFiles(RunTimeVariables.getInstance().getClientId(), RunTimeVariables.getInstance().getEnvironment(), datAgentInternal.getDatTransId());

                // When there is no valid session for the current user kind, a successful
                // LogoutResponse is returned at once and RAS is not called.
                if (RunTimeVariables.getInstance().isNotMeUser()) {
                    if (!Utility.isNotMeSessionValid()) {
                        return AsdkOperation.just(new LogoutResponse(Boolean.TRUE, new ArrayList<>()));
                    }
                } else if (!Utility.isSessionValid(context)) {
                    return AsdkOperation.just(new LogoutResponse(Boolean.TRUE, new ArrayList<>()));
                }
                // The DAT is obtained on subscription through emitDatForAsdkAlt, and its token is
                // passed to the RAS logout.
                logoutResponse = AsdkOperation
                        .<String>create(this::emitDatForAsdkAlt)
                        .flatMap(token -> logoutRas(oauthParams, token));
            } catch (ASDKException e) {
                AsdkLog.e(e);
                logoutResponse = AsdkOperation.error(e);
            }
        return logoutResponse;
    }

    /**
     * Clear App Storage
     */

    @Override
    public final void clearAppStorage() {
        // Does nothing once destroyAgent has cleared the context.
        if (context != null) AndroidUtils.deleteCache(context);
    }

    /**
     * Releases the agent and clears the singleton.
     */
    @Override
    public final void destroyAgent() {
        // Steps run in order: release Utility, destroy UserInfo, clear the singleton, disconnect
        // the DAT agent, release FCM. An ASDKException in any step skips the steps after it. Once
        // the singleton is cleared, the next getInstance builds a new agent.
        if (context != null) {
            try {
                Utility.release();
                UserInfo.getInstance(context).onDestroy();
                instance.context = null;
                instance = null;
                datSdkAgent.disconnect();
                FCMHandlerImpl.Companion.release();
            } catch (ASDKException asdkException) {
                AsdkLog.e(asdkException);
            }
        } else {
            AsdkLog.e("Context is null. How did this happen? Check code and check how context was set to null.");
        }
    }

    /**
     * Delete User Info
     */
    @Override
    public final void clearUserInfo(final Activity activity, final SuccessListener successListener, final ErrorListener errorListener) {
        // Passes true, so the DAT, network time and POP signing preferences are cleared too.
        clearUserInfoInternal(activity, successListener, errorListener, true);
    }

    @Override
    public final void clearUserInfoOnly(final Activity activity, final SuccessListener successListener, final ErrorListener errorListener) {
        // Passes false, so only the RAS and forgot-password preferences and the cookies are
        // cleared.
        clearUserInfoInternal(activity, successListener, errorListener, false);
    }

    /**
     * With a network connection and a registered bio, bio is first deregistered, and the listeners
     * are called when that operation ends. Otherwise user details are reset locally and onSuccess
     * runs even if the reset logged an ASDKException.
     */
    public final void clearUserInfoInternal(final Activity activity, final SuccessListener successListener, final ErrorListener errorListener, final boolean willClearPrefs) {
        try {
            if (NetworkUtils.isNetworkAvailable() && UserInfo.getInstance(activity).isBioRegistered()) {
                Map oauthParams = RunTimeVariables.getInstance().getOauthParams();
                // A deregistration failure leaves user details and preferences as they were, and
                // the error is wrapped in a new ASDKException carrying its message.
                deRegisterBio(activity, oauthParams).subscribe(asdkFlowInfo -> onDeregisterSuccess(willClearPrefs, successListener, (BasDeregisterResponse) asdkFlowInfo)
                        , throwable -> errorListener.onError(new ASDKException(((Throwable) throwable).getMessage())));
            } else {
                try {
                    // Resets the user to an empty primary user with bio unregistered;
                    // onDeregisterSuccess applies the same values.
                    UserInfo.getInstance(context).firstName("")
                            .isBioRegistered(false)
                            .userId("")
                            .isPrimaryUser(true)
                            .msisdn("")
                            .email("")
                            .bioUpdateEmail(false)
                            .logoutFlag(false);

                    clearPrefs(willClearPrefs);
                } catch (ASDKException asdkException) {
                    AsdkLog.e(asdkException);
                }
                successListener.onSuccess();
            }
        } catch (Exception e) {
            // An ASDKException is passed as is; any other Exception is wrapped with its message.
            ASDKException asdkException = e instanceof ASDKException ? (ASDKException) e : new ASDKException(e.getMessage());
            errorListener.onError(asdkException);
        }
    }

    /**
     * Runs after a successful deregistration. As in the offline branch, onSuccess is called even
     * when the reset raised an ASDKException.
     */
    private void onDeregisterSuccess(boolean willClearPrefs, final SuccessListener successListener, BasDeregisterResponse basDeregisterResponse) {
        try {
            UserInfo.getInstance(context).firstName("")
                    .isBioRegistered(false)
                    .userId("")
                    .isPrimaryUser(true)
                    .msisdn("")
                    .email("")
                    .bioUpdateEmail(false)
                    .logoutFlag(false);

            clearPrefs(willClearPrefs);

        } catch (ASDKException asdkException) {
            AsdkLog.e(asdkException);
        }

        successListener.onSuccess();
    }

    /**
     * RAS and forgot-password preferences are always cleared; DAT, network time and POP signing
     * only when willClearAll is true. Cookies are removed in every case.
     */
    public static void clearPrefs(boolean willClearAll) {
        try {
            RasPrefs.getInstance().clear();

            ForgotPasswordPrefs.getInstance().clear();

            if (willClearAll) {
                DATPrefs.getInstance().clear();
                NetworkTimePrefs.getInstance().clear();
                PopSigningPrefs.getInstance().clear();
            }

            try {
                // Cookie removal finishes asynchronously, and the callback only logs the outcome.
                // A null value counts as not cleared, because Boolean.TRUE.equals(null) is false.
                CookieManager.getInstance().removeAllCookies(
                        valueIn -> AsdkLog.d(String.format("CookieManager cookies %s been cleared"
                                , Boolean.TRUE.equals(valueIn) ? "have" : "have not")));
            } catch (AndroidRuntimeException e) {
                // An AndroidRuntimeException with no message gets a fixed fallback message, and
                // the outer catch rethrows it unchecked.
                throw new ASDKException(e.getMessage() == null ? "Failure to clear cookies error." : e.getMessage());
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Logout of RAS
     */

    private AsdkFlow logoutRas(Map oauthParams, String datToken) {
        // The logout needs the agent's stored context, the caller's OAuth map and the DAT token
        // from emitDatForAsdkAlt.
        return RasAgentImpl.getInstance().logout(context, oauthParams, datToken);
    }

    /**
     * Emits the DAT for the SDK.
     *
     * @return datToken
     */

    public final AsdkOperation<DatResponse> getDatForAsdk() {

        // Shared DAT source for the bio flows and fetchConfigOnce; each call returns the DAT
        // agent's operation directly.
        return datSdkAgent.getDatForASDK();

    }

    /**
     * The String argument is ignored; it lets registerBio chain the DAT request after the
     * registration init.
     */
    private AsdkOperation<DatResponse> getDatForAsdkLater(String userInputIn) {
        return getDatForAsdk();
    }

    /**
     * Same as getDatForAsdkLater; registerBioAuthCode uses this one.
     */
    private AsdkOperation<DatResponse> getDatForAsdkAfter(String userInputIn) {
        return getDatForAsdk();
    }

    /**
     * On a successful DAT, user details are always rewritten here, while the two authenticate
     * helpers do so only when no transaction id is stored. On a failed DAT, the DAT's
     * ASDKException becomes the cause of the error.
     */
    private AsdkFlow registerBioAuthCode(final BasAgentImpl basAgent, final Activity activity, DatResponse datResponse) {
        try {
            if (datResponse.isSuccess()) {
                UserInfo userInfo = UserInfo.getInstance(context);
                userInfo.bioUpdateEmail(false).clientId(RunTimeVariables.getInstance().getClientId()).isPrimaryUser(true).userId(RasPrefs.getInstance().readString("com.valsaro.userId", null)).transId(RunTimeVariables.getInstance().getTransId());
                return basAgent.basRegistrationAuthCode(UserInfo.getInstance(context), RasAgentImpl.getInstance().getCurrentSessionId(activity), RasAgentImpl.getInstance().getCurrentUUID(activity), datResponse.getDatToken(), false);
            }
            return AsdkOperation.error(new Throwable(datResponse.getASDKException()));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Existing user details are kept when a transaction id is already stored; they are filled only
     * when it is null or empty.
     */
    private AsdkFlow authAccessTokenBio(final BasAgentImpl basAgent, final Activity activity, DatResponse datResponse) {
        try {
            if (datResponse.isSuccess()) {
                UserInfo userInfo = UserInfo.getInstance(context);
                if (userInfo.getTransId() == null || userInfo.getTransId().isEmpty()) {
                    userInfo.bioUpdateEmail(false).clientId(RunTimeVariables.getInstance().getClientId()).isPrimaryUser(true).userId(RasPrefs.getInstance().readString("com.valsaro.userId", null)).transId(RunTimeVariables.getInstance().getTransId());
                }
                // Authentication needs the current UUID but not the session id that the
                // registration helpers pass.
                return basAgent.basAuthAccessToken(activity, userInfo, RasAgentImpl.getInstance().getCurrentUUID(activity), datResponse.getDatToken());
            }
            return AsdkOperation.error(new Throwable(datResponse.getASDKException()));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same shape as the auth-code registration helper, but calls the access-token registration on
     * the BAS agent.
     */
    private AsdkFlow registerBioAccessToken(final BasAgentImpl basAgent, final Activity activity, DatResponse datResponse) {
        try {
            if (datResponse.isSuccess()) {
                UserInfo userInfo = UserInfo.getInstance(context);
                userInfo.bioUpdateEmail(false).clientId(RunTimeVariables.getInstance().getClientId()).isPrimaryUser(true).userId(RasPrefs.getInstance().readString("com.valsaro.userId", null)).transId(RunTimeVariables.getInstance().getTransId());
                return basAgent.basRegistrationAccessToken(userInfo, RasAgentImpl.getInstance().getCurrentSessionId(activity), RasAgentImpl.getInstance().getCurrentUUID(activity), datResponse.getDatToken(), false);
            }
            return AsdkOperation.error(new Throwable(datResponse.getASDKException()));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same transaction-id guard as authAccessTokenBio, and the auth-code call takes no activity.
     */
    private AsdkFlow authAuthCodeBio(final BasAgentImpl basAgent, final Activity activity, DatResponse datResponse) {
        try {
            if (datResponse.isSuccess()) {
                UserInfo userInfo = UserInfo.getInstance(context);
                if (userInfo.getTransId() == null || userInfo.getTransId().isEmpty()) {
                    userInfo.bioUpdateEmail(false).clientId(RunTimeVariables.getInstance().getClientId()).isPrimaryUser(true).userId(RasPrefs.getInstance().readString("com.valsaro.userId", null)).transId(RunTimeVariables.getInstance().getTransId());
                }
                return basAgent.basAuthCode(userInfo, RasAgentImpl.getInstance().getCurrentUUID(activity), datResponse.getDatToken(), false);
            }
            return AsdkOperation.error(new Throwable(datResponse.getASDKException()));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    /**
     * The refresh token is read before the DAT result is checked, so that read runs even when the
     * DAT failed.
     */
    private AsdkFlow deregisterBioAfterDat(final Activity activity, final BasAgentImpl basAgent, DatResponse datResponse) {
        try {
            String refreshToken = RasAgentImpl.getInstance().getCurrentUUID(activity);
            if (datResponse.isSuccess()) {
                return basAgent.basDeRegister(datResponse.getDatToken(), UserInfo.getInstance(context), refreshToken, true, TemplateId.getBioTemplateDelete());
            }
            return AsdkOperation.error(new Throwable(datResponse.getASDKException()));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Updates the client id stored in the user info.
     */

    @Override
    public final void updateClientID(Context context, String clientID) {
        // A null client id is logged and stored as the empty string. The context parameter is used
        // here, not the stored field.
        try {
            if (clientID == null) {
                try {
                    clientID = "";
                    AsdkLog.e("agent set ClientID error: valid Client ID required");
                } catch (Exception e) {
                    AsdkLog.e(e, "agent setClientID error: " + e.getStackTrace());
                }
            }
            UserInfo.getInstance(context).clientId(clientID);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final SprintUserCallBackData getSprintData() {
        // Reads the data from the RAS agent.
        return RasAgentImpl.getInstance().getSprintUserCallBackData();
    }

    /**
     * This method is used to override NalView
     */
    @Override
    public final void setNalOverride(NalView nalView) {
        // Replaces the NalView handed to every later openNalActivity and openNalActions call; a
        // null passed here is handed on as null.
        this.nalView = nalView;
    }

    @Keep
    public NalView getNalOverride() {
        // @Keep stops code shrinking from removing or renaming this getter.
        return nalView;
    }

    /**
     * This method is explicitly used to check if account is accessed by notme user or primary user.
     *
     *
     * @return boolean
     */
    @Override
    public final boolean isNotMeUser() {
        return RunTimeVariables.getInstance().isNotMeUser();
    }

    /**
     * This method is explicitly used to hide or show close button on web flow screens.
     */
    @Override
    public final void showCloseButtonOnWebflow(boolean isVisible) {
        // Clears the customized flag that the three-argument overload sets.
        RunTimeVariables.getInstance().setWebFlowToolbarVisibility(isVisible);
        RunTimeVariables.getInstance().setWebFlowToolbarCustomized(false);
    }

    @Override
    public final void showCloseButtonOnWebflow(boolean isVisible, int backgroundColor, int closeIconDrawableId) {
        // A drawable id that cannot be resolved falls back to the white close icon. For example,
        // id 0 always fails the lookup and is replaced.
        Context appContext = AsdkContextProvider.context;
        try {
            appContext.getResources().getResourceName(closeIconDrawableId);
        } catch (Resources.NotFoundException e) {
            AsdkLog.e(e, "Provided closeIcon resource not found");
            closeIconDrawableId = R.drawable.close_toolbar_white;
        }
        RunTimeVariables.getInstance().setWebFlowToolbarVisibility(isVisible);
        RunTimeVariables.getInstance().setWebFlowToolbarColor(backgroundColor);
        RunTimeVariables.getInstance().setWebFlowToolbarCloseIcon(closeIconDrawableId);
        RunTimeVariables.getInstance().setWebFlowToolbarCustomized(true);
    }

    /**
     * Whether the text hint configuration is enabled.
     *
     * @return boolean
     */

    @Override
    public final boolean isSprintConfig(){
        // Returns the RnR text hint flag that setTextHintConfig writes.
        return RunTimeVariables.getInstance().isRnRConfigTextHint();
    }

    /**
     * Enables or disables the text hint configuration.
     */

    @Override
    public final void setTextHintConfig(boolean isTextBoxHintNeeded){
        RunTimeVariables.getInstance().setRnRConfigTextHint(isTextBoxHintNeeded);
    }

    /**
     * This Api is used to get current Access Token is expired or not.
     *
     * @return boolean
     */
    @Override
    public final boolean isAccessTokenExpired() {
        // Any failure counts as expired. If the first lookup fails, accessToken stays null and the
        // second check also yields true; if the TTL check itself throws, the result is true. It is
        // false only when a token exists and a session TTL is stored.
        AccessToken accessToken = null;
        boolean isSessionExpired = false;

        try {
            accessToken = RasAgentImpl.getInstance().getCurrentAccessToken(context);
        } catch (ASDKException e) {
            AsdkLog.w(e);
            isSessionExpired=true;
        }

        try {
            isSessionExpired = Utility.isSessionTtlEmpty(context) || accessToken==null;
        } catch (ASDKException e) {
            AsdkLog.w(e);
            isSessionExpired = true;
        }
        return isSessionExpired;
    }

    /**
     * Sets the app language and updates the app resources.
     */

    @Override
    public final void setAppLanguage(Activity activity, AppLocale appLocale){
        // The locale id is stored and then turned back into a locale to update the activity's
        // resources, so both read the same stored value.
        try {
            if (appLocale == null) {
                ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "AppLocale Parameter is Empty...");
            }
            AsdkLog.d("Initialize Language from Asdk Wrapper");
            RunTimeVariables.getInstance().setLanguage(appLocale.getId());
            AsdkLocale locale = new AsdkLocale();
            locale.updateAppResources(activity,AppLocale.getLanguage(RunTimeVariables.getInstance().getLanguage()));

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sets whether bio authentication may be shown after logout.
     */

    @Override
    public final void showBioAuthenticationAfterLogout(boolean canShow){
        RunTimeVariables.getInstance().setCanShowBioAuthenticationAfterLogout(canShow);
    }

    /**
     * Enables or disables the app lifecycle events.
     */

    @Override
    public final void setLifeCycleEventsEnable(boolean isLifeCycle) {
        RunTimeVariables.getInstance().setLifeCycleEventsEnabled(isLifeCycle);
    }


    /**
     * Turns the progress spinner off or on.
     */
    @Override
    public final void setRemoveProgressSpinner(boolean shouldRemoveProgressSpinner) {
        // The value is stored as the spinner-off flag, so true turns the spinner off.
        RunTimeVariables.getInstance().setTurnSpinnerOff(shouldRemoveProgressSpinner);
    }

    /**
     * Sets whether the progress spinner background is clear.
     */
    @Override
    public final void setProgressSpinnerBackgroundClear(boolean clearSpinnerBackground) {
        RunTimeVariables.getInstance().setSpinnerBackgroundClear(clearSpinnerBackground);
    }

    /**
     * Whether the progress spinner background is clear.
     *
     * @return boolean
     */
    @Override
    public final boolean isProgressSpinnerBackgroundClear() {
        return RunTimeVariables.getInstance().isSpinnerBackgroundClear();
    }

    /**
     * Starts the activity at once from the given activity; nothing is returned.
     */
    @Override
    public final void getEUIProfileAppURL(Activity activity, String token, String mlid, Map oauthParams) {
        // the SDK's profile page (environment "PROFILE_WEBVIEW"), opened for the user of the token
        activity.startActivity(new Intent(activity, ProfileWebViewActivity.class).putExtra("token", token));
    }

    @Override
    public final void getSessionInstanceToken() {
    }

    @Override
    public final boolean isOptionalMsisdn() {
        return false;
    }

    @Override
    public final boolean isSpinnerGone() {
        return false;
    }

    @Override
    public final boolean managePushToken(String oldPushToken, int pushTokenFeatureType, String clientId, String fcmSenderId, String appVersion) {
        return false;
    }

    @Override
    public final void setOptionalMsisdn(boolean isOptional) {
    }

    @Override
    public final void setSprintData(SprintUserCallBackData sprintData) {
    }

    /* -------------------------------------- PRIVATE METHODS -------------------------------------- */

    public static void initEnvironment(Environment envIn) {
        // The stored name is what getInstance compares on each call and what the parameterless
        // getInstance parses back with Environment.valueOf.
        try {
            if (envIn == null) {
                ExceptionHandler.getInstance()
                        .handleSystemException(ExceptionCode.MISSING_INPUT, "Environment Parameter is Empty...");
            } else {
                AsdkLog.d("Initialize Environment from Asdk Wrapper");
                RunTimeVariables.getInstance().setEnvironment(envIn.name());
            }

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final AsdkOperation getEnrichedDatObservable() {
        // Always requests a new enriched DAT, with no cache check; the constructor's prefetch uses
        // it.
        return datSdkAgent.getEnrichedDat();
    }

    public final void initDat(final String envIn,
                         final String clientId,
                         final String logicalContextIn) {
        // isBioRegistered runs for its effect of loading UserInfo through the stored context, and
        // its result is discarded. Both DAT agents get the same client id and logical context.
        try {
            AsdkLog.d("Initialize DAT from Asdk Wrapper");
            isBioRegistered();
            datSdkAgent = DatSdkAgentImpl.getInstance(envIn, clientId, logicalContextIn);
            // envIn must be an exact enum name, or Environment.valueOf throws; the constructor
            // passes environment.name() for this reason.
            datAgentInternal = DatAgentImplKt.DatAgentInternal(
                    clientId,
                    Environment.valueOf(envIn),
                    logicalContextIn
            );

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Shortcut without file logging.
     */
    public static synchronized AsdkAgent getInstance() throws ASDKException {
        return getInstance(false);
    }

    public static synchronized AsdkAgent getInstance(boolean willCreateErrorReportLogFileIn) throws ASDKException {
        // Precondition: a full getInstance must have recorded an environment first. Enum.valueOf
        // throws on a null or unknown name.
        Environment environment = Environment.valueOf(RunTimeVariables.getInstance().getEnvironment());
        Context context = AsdkContextProvider.context;
        if (context == null) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Context is missing");
        } else if (environment == null) {
            ExceptionHandler.getInstance().handleSystemException(ExceptionCode.MISSING_INPUT, "Environment is missing");
        }
        // These params hold only client_id. They matter only if a new instance is built, because
        // an agent already built for the same environment is returned unchanged.
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", RunTimeVariables.getInstance().getClientId());
        return AsdkImpl.getInstance(context, environment, RunTimeVariables.getInstance().getTransId(), oauthParams, willCreateErrorReportLogFileIn, true);
    }

    /**
     * The TTL, user id and OAuth map are read when the builder is made, so a report built later
     * must update them itself, as the report helpers below do.
     */
    public final PrimaryAppParams.Builder primaryParamsBuilder(String flowNameIn, String flowStepIn) {
        return new PrimaryAppParams.Builder()
                .flow(flowNameIn)
                .authparams(RunTimeVariables.getInstance().getOauthParams())
                .flowcomponent(flowStepIn)
                .loginid(RasPrefs.getInstance().readString("com.valsaro.userId", null))
                .ssottlremaining(getSessionTtlRemaining())
                .transid(RunTimeVariables.getInstance().getTransId());
    }

    /**
     * The actions recorded for auth_code replace the response's own list only when there are any.
     * TTL and login id are refreshed because login may have changed them, then the report is sent
     * and the one-time config fetch runs.
     */
    private void storeAuthCodeReport(Context contextIn, AuthCodeResponse authCodeResponseIn) {
        try {
            List<SessionAction> actionsAuthCode = GenerateRemReport.getSessionActions("auth_code");
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("auth_code");

            if (!actionsAuthCode.isEmpty()) {
                authCodeResponseIn.getSessionActions().clear();
                authCodeResponseIn.getSessionActions().addAll(actionsAuthCode);
            }

            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "auth_code");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Current flow params are cleared before the error report is filed under update_profile.
     */
    private void reportUpdateProfileError(Throwable error) {
        GenerateRemReport.clearCurrentRemFlowPrimaryAppParams();
        reportException(error, context, "update_profile");
        AsdkLog.e(error);
    }

    /**
     * Returns the remaining session time, or null when no session TTL is stored.
     */
    public final String getSessionTtlRemaining() {
        // Returns null when no TTL is stored. Otherwise the stored value goes through
        // Utility.sessionExpirationRemaining and becomes text; for example, a result of 120 gives
        // "120".
        String ttl = RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);

        if (ttl != null) {
            ttl = Utility.sessionExpirationRemaining(context, ttl) + "";
        }

        return ttl;
    }

    /**
     * Mirrors reportUpdateProfileError on success: clears the current params, then refreshes TTL
     * and login id and sends the report.
     */
    private void reportProfileUpdate(ProfileResponse info) {
        try {
            GenerateRemReport.clearCurrentRemFlowPrimaryAppParams();
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("update_profile");
            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(context, primaryAppParams, getCurrentDat(), "update_profile");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final String signPostWithPop(final HttpURLConnection connectionIn, final String jsonPayloadIn) {
        // Each signing call builds a new PopImpl with the current POP token TTL, so a changed TTL
        // takes effect on the next call. This overload and signGetWithPop also pass the agent's
        // context.
        String signedBody = null;
        try {
            PopImpl pop = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL());
            signedBody = pop.signPostWithPop(connectionIn, jsonPayloadIn, context);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBody;
    }

    @Override
    public final String signPostWithPopWithBase64(final HttpURLConnection connectionIn,
                                            final String jsonPayloadIn) {
        // The two-argument form passes true for includeMethod.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPopWithBase64(connectionIn, jsonPayloadIn, true);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signPostWithPopWithBase64(final HttpURLConnection connectionIn,
                                            final String jsonPayloadIn,
                                            final boolean includeMethodIn) {
        // Same as the overload above, with the caller's includeMethod flag.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPopWithBase64(connectionIn, jsonPayloadIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signGetWithPop(final HttpURLConnection connectionIn) {
        // The GET form of signPostWithPop; it passes the agent's context.
        String signedBody = null;
        try {
            PopImpl pop = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL());
            signedBody = pop.signGetWithPop(connectionIn, context);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBody;
    }

    @Override
    public final String signGetWithPopWithBase64(final HttpURLConnection connectionIn) {
        // Defaults includeMethod to true, like the other two-argument Base64 forms.
        String signedBody = null;
        try {
            signedBody = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPopWithBase64(connectionIn, true);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBody;
    }

    @Override
    public final String signGetWithPopWithBase64(final HttpURLConnection connectionIn, final boolean includeMethodIn) {
        // Passes the caller's includeMethod flag.
        String signedBody = null;
        try {
            signedBody = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPopWithBase64(connectionIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBody;
    }

    @Override
    public final String signDeleteWithPopWithBase64(final Map headersIn,
                                              final String jsonPayloadIn,
                                              final boolean includeMethodIn) {
        // Header-map form for DELETE with a JSON body.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signDeleteWithPopWithBase64(headersIn, jsonPayloadIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signDeleteWithPopWithBase64(final String urlIn,
                                              final Map headersIn,
                                              final boolean includeMethodIn) {
        // URL and header-map form for DELETE with no body.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signDeleteWithPopWithBase64(urlIn, headersIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signPostWithPopWithBase64(final Map headersIn,
                                            final String jsonPayloadIn) {
        // Header-map form of POST; includeMethod defaults to true.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPopWithBase64(headersIn, jsonPayloadIn, true);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signPostWithPopWithBase64(final Map headersIn,
                                            final String jsonPayloadIn,
                                            final boolean includeMethodIn) {
        // Header-map form of POST with the caller's includeMethod flag.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPopWithBase64(headersIn, jsonPayloadIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signPutWithPopWithBase64(final Map headersIn,
                                           final String jsonPayloadIn,
                                           final boolean includeMethodIn) {
        // The only PUT form; the caller's includeMethod flag is always passed.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPutWithPopWithBase64(headersIn, jsonPayloadIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signGetWithPopWithBase64(final String urlIn, final Map headersIn) {
        // URL and header-map form of GET; includeMethod defaults to true.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPopWithBase64(urlIn, headersIn, true);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    @Override
    public final String signGetWithPopWithBase64(final String urlIn,
                                           final Map headersIn,
                                           final boolean includeMethodIn) {
        // URL and header-map form of GET with the caller's includeMethod flag.
        String signedBodyBase64 = null;
        try {
            signedBodyBase64 = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPopWithBase64(urlIn, headersIn, includeMethodIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

        return signedBodyBase64;
    }

    /**
     * Success handler for startAccessTokenFlow; it looks up the access_token params by name and
     * refreshes TTL and login id before the report.
     */
    private void storeAccessTokenReport(Context contextIn, AccessTokenResponse accessTokenResponseIn) {
        try {
            List<SessionAction> actionsAccessToken = GenerateRemReport.getSessionActions("access_token");
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("access_token");

            if (!actionsAccessToken.isEmpty()) {
                accessTokenResponseIn.getSessionActions().clear();
                accessTokenResponseIn.getSessionActions().addAll(actionsAccessToken);
            }

            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "access_token");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Error handler for requestSilentAccessToken.
     */
    private void reportAccessTokenErrorFinal(Context context, Throwable throwable) {
        reportException(throwable, context, "access_token");
    }

    /**
     * Uses the params captured by requestSilentAccessToken rather than looking them up by flow
     * name.
     */
    private void storeAccessTokenParamsReport(PrimaryAppParams primaryAppParams, Context contextIn, AccessTokenResponse response) {
        try {
            List<SessionAction> actionsAccessToken = GenerateRemReport.getSessionActions("access_token");
            if (!actionsAccessToken.isEmpty()) {
                response.getSessionActions().clear();
                response.getSessionActions().addAll(actionsAccessToken);
            }

            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "access_token");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reports the TTL measured before the flow started instead of reading it again after login.
     */
    private void storeAccessTokenTtlReport(String ttlIn, Context contextIn, AccessTokenResponse accessTokenResponseIn) {
        try {
            List<SessionAction> actionsAccessToken = GenerateRemReport.getSessionActions("access_token");
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("access_token");
            if (!actionsAccessToken.isEmpty()) {
                accessTokenResponseIn.getSessionActions().clear();
                accessTokenResponseIn.getSessionActions().addAll(actionsAccessToken);
            }

            primaryAppParams.setSSOTTLREMAINING(ttlIn);
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "access_token");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same sequence as the access-token reports, filed under link_line.
     */
    private void reportLinkLineResult(Context contextIn, AccessTokenResponse accessTokenResponseIn) {
        try {
            List<SessionAction> actionsLinkLine = GenerateRemReport.getSessionActions("link_line");
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("link_line");
            if (!actionsLinkLine.isEmpty()) {
                accessTokenResponseIn.getSessionActions().clear();
                accessTokenResponseIn.getSessionActions().addAll(actionsLinkLine);
            }
            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "link_line");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void reportLinkLineError(Context contextIn, Throwable throwableIn) {
        reportException(throwableIn, contextIn, "link_line");
    }

    /**
     * Each failure becomes one session action added to the named flow, and the report is then sent
     * with the current DAT. When network time is unavailable, the action's timestamp is 0.
     */
    public final void reportException(Throwable errException, Context context, String flowType) {
        try {
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams(flowType);
            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            SessionAction.Builder sessionBuilderLinkLine = new SessionAction.Builder();

            long timeStamp = 0;
            try {
                timeStamp = NetworkTime.getInstance().getSystemOrCachedTime();
            } catch (CustomException.TimeNotAvailableException timeNotAvailableException) {
                AsdkLog.e("NetworkTime error" + timeNotAvailableException.getMessage());
            }
            GenerateRemReport.handleCheckedException(sessionBuilderLinkLine, errException, timeStamp, flowType);
            GenerateRemReport.addSessionAction(context, sessionBuilderLinkLine.build(), flowType);
            GenerateRemReport.generateRemReport(context, primaryAppParams, getCurrentDat(), flowType);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    /**
     * Error handler for requestAccessToken.
     */
    private void reportAccessTokenErrorCtx(Context context, Throwable throwable) {
        reportException(throwable, context, "access_token");
    }

    /**
     * Error handler for requestAccessTokenWithOffset.
     */
    private void reportAccessTokenErrorAlt(Context context, Throwable throwable) {
        reportException(throwable, context, "access_token");
    }

    /**
     * Error handler for requestAuthCode.
     */
    private void reportAuthCodeError(Context contextIn, Throwable throwableIn) {
        reportException(throwableIn, contextIn, "auth_code");
    }

    /**
     * Success handler for requestAccessToken.
     */
    private void reportAccessTokenResult(Context contextIn, AccessTokenResponse responseIn) {
        try {
            List<SessionAction> actionsAccessToken = GenerateRemReport.getSessionActions("access_token");
            PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("access_token");
            if (!actionsAccessToken.isEmpty()) {
                responseIn.getSessionActions().clear();
                responseIn.getSessionActions().addAll(actionsAccessToken);
            }

            primaryAppParams.setSSOTTLREMAINING(getSessionTtlRemaining());
            primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            GenerateRemReport.generateRemReport(contextIn, primaryAppParams, getCurrentDat(), "access_token");
            fetchConfigOnce(contextIn);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Starts the profile flow.
     */
    public final AsdkOperation startUpdateProfile(String accessToken, Map oauthParams, boolean isAuthCode) {
        // The flow opens on each subscription, not when this is called. isAuthCode is passed as
        // launchUpdatePassword's email-enabled flag.
        return AsdkOperation.create(datRequestCallback -> {
            openProfileFlow(oauthParams, accessToken, isAuthCode, datRequestCallback);
        });
    }

    /**
     * Start NaL to get Access Token / AuthCode
     *
     * @param contextIn
     * @param oauthParams
     * @param flag
     * @return
     **/

    public final AsdkOperation startNalLogin(final Context contextIn, final Map oauthParams,
                                             final boolean flag) {
        // An existing session is cleared so the login screen starts fresh, and keep-me-logged-in
        // is turned off. User details are filled now, at call time, while the activity opens only
        // on subscription.
        try {
            if (!Utility.isSessionTtlEmpty(contextIn)) {
                Utility.clearSession();
            }
            RunTimeVariables.getInstance().setKeepMeLogin(false);
            UserInfo userInfo = UserInfo.getInstance(contextIn);
            userInfo.bioUpdateEmail(false).clientId(RunTimeVariables.getInstance().getClientId()).isPrimaryUser(true).userId(RasPrefs.getInstance().readString("com.valsaro.userId", null)).transId(RunTimeVariables.getInstance().getTransId());

            return AsdkOperation.
                    create(datRequestCallback -> openNalActivity(contextIn, userInfo, flag, oauthParams, datRequestCallback));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void openNalActivity(Context contextIn, final UserInfo userInfoIn, final boolean requestAuth, final Map oauthParamsIn, BioRequestCallback requestCallback) {
        AsdkLog.i("AsdkImpl: Opening the NALActivity");
        // The current nalView override is read when the activity opens, not when startNalLogin is
        // called.
        NALActivity.startNalActivity(contextIn, userInfoIn, requestAuth, false, oauthParamsIn, nalView, requestCallback);
    }

    private void openProfileFlow(final Map oauthParamsIn, final String accessToken, final boolean emailEnabledIn, final BioRequestCallback bioRequestCallback) {
        ProfileFlows.launchUpdatePassword(context, oauthParamsIn, accessToken, emailEnabledIn, bioRequestCallback);
    }

    /**
     * Requests an access token through the sign up flow, using the DAT with priority flags.
     *
     * @return token
     */
    public final AsdkOperation startAccessTokenFlow(Context context, final String msisdn, Map oauthParams) {
        // The map is stored before its null check. Only Exceptions raised while setting up the
        // chain are caught; later failures arrive through the returned operation.
        RunTimeVariables.getInstance().setOauthParams(oauthParams);
        AsdkOperation<AccessTokenResponse> ldatToken = null;
            try {
                GenerateRemReport.startNewRemReportFlow(context, "access_token", primaryParamsBuilder("access_token", "login").status("success").build());

                if (null == oauthParams || oauthParams.size() == 0) {
                    ExceptionHandler.getInstance()
                            .handleCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");

                } else if (null == context) {
                    ExceptionHandler.getInstance()
                            .handleSystemException(ExceptionCode.MISSING_INPUT, "Context should not be null");
                }

                if (oauthParams.containsKey("language")) {
                    setLanguage((String) oauthParams.get("language"));
                }

                if (!oauthParams.containsKey("redirect_uri")) {
                    oauthParams.put("redirect_uri", "https://localhost");
                }

                // Uses the priority-flag DAT from datAgentInternal rather than datSdkAgent.
                ldatToken = fetchDatThenRequest(context, msisdn, oauthParams);

            } catch (Exception e) { // ExceptionHandler (Kotlin) throws ASDKException undeclared
                AsdkLog.e(e);
                ldatToken = AsdkOperation.error(e);
            }
        return ldatToken
                .doOnNext(accessTokenResponse -> storeAccessTokenReport(context, (AccessTokenResponse) accessTokenResponse))
                .doOnError(error -> reportAccessTokenError(context, (Throwable) error));
    }

    /**
     * Start NaL to handle server actions.
     *
     * @param oauthParamsIn
     * @param actionValue
     **/

    private void openNalActions(Context contextIn, final UserInfo userInfoIn, final boolean emailEnabledIn,
                                String actionValue, Map oauthParamsIn, BioRequestCallback bioRequestCallback) {
        AsdkLog.i("AsdkImpl: Opening the NALActivity to handle actions");
        // Like openNalActivity, but passes the server action value so the activity can handle it.
        NALActivity.startNalActivityForActions(contextIn, userInfoIn, emailEnabledIn, actionValue, oauthParamsIn, nalView, bioRequestCallback);

    }

    /**
     * Requests the remote configuration once per run.
     *
     * @param context Context
     */
    public final void fetchConfigOnce(Context context) {
        // The flag is set right after subscribing, before the result arrives, so a failed fetch is
        // not tried again in this process. The result is ignored and errors are only logged.
        if (!RunTimeVariables.getInstance().isConfigServiceCalled()) {
            getDatForAsdk().take(1)
                    .flatMap(datResponse -> fetchConfiguration(context, (DatResponse) datResponse))
                    .cache()
                    .subscribe(res -> {
                    }, throwable -> AsdkLog.e((Throwable) throwable));
            RunTimeVariables.getInstance().setConfigServiceCalled(true);
        }
    }

    private AsdkFlow fetchConfiguration(Context context, DatResponse datResponse) {
        // When the DAT failed, an empty string is emitted and nothing is saved. The raw stored TTL
        // is sent, not the remaining time from getSessionTtlRemaining.
        if (datResponse.isSuccess()) {
            final ASDKEnvPrefs prefs = RasPrefs.getInstance();
            String userMlId = prefs.readString("com.valsaro.userId", null);
            String ttl = prefs.readString("com.valsaro.rassdk_session_ttl", null);

            return AsdkOperation.wrap(ConfigAgent.getInstance()
                    .getConfiguration(context, datResponse.getDatToken(), userMlId, ttl)
                    .doOnNext(res -> saveConfiguration((String) res)));
        }
        return AsdkOperation.just("");
    }

    private void saveConfiguration(String res) {
        // Null or empty results leave the stored configuration unchanged.
        if (res != null && !res.isEmpty()) {
            if (configPref == null) {
                configPref = ConfigurationPref.getInstance();
            }

            String clientId = RunTimeVariables.getInstance().getClientId();
            String environment = RunTimeVariables.getInstance().getEnvironment().toLowerCase();
            // The key joins the lower-cased environment and client id; for example, environment
            // STAGE and client MyApp give "stage_myapp".
            String key = environment + "_" + clientId.toLowerCase();

            AsdkLog.d("Writing Configuration in Prefs key = " + key + " value = " + res);
            configPref.writeString(key, res);
            ASDKConfiguration.INSTANCE.updateRunTimeVariables(res);
        }
    }

    public final AsdkOperation startAccessTokenFlowWithAnalytics(Context context, Map oauthParams, boolean isNotMe, FlowTypes flowTypes) {
        // One new UUID per call becomes the trace id, the connection launch id and the activation
        // id, so all events from this attempt share it. This setup runs at call time, even if the
        // result is never subscribed.
        UUID activationId = UUID.randomUUID();
        TraceId.getInstance().setTraceId(activationId);
        ConnectionSdk.setLaunchId(activationId.toString());
        AnalyticsPrefs.init(AsdkContextProvider.context);
        ActivationId.getInstance().setActivationUuid(activationId);
        TmoAnalyticsSdk.initialize(AsdkContextProvider.context);
        if (RunTimeVariables.getInstance().isLifeCycleEventsEnabled()) {
            // One AppLifeCycle observer is added, on the first call while lifecycle events are
            // enabled.
            if (lifeCycleObserver == null) {
                lifeCycleObserver = new AppLifeCycle();
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifeCycleObserver);
            }
        }

        // On subscription the DAT comes from emitDatForAsdk, a login attempt event is logged, and
        // RAS is asked for the token, with null for the two middle arguments.
        return AsdkOperation.
                <String>create(this::emitDatForAsdk)
                .flatMap(datToken -> {
                    TmoAnalytics.userLoginAttempt(
                            "Silent Login",
                            "Access Token")
                            .build();

                    return RasAgentImpl.getInstance()
                            .getAccessToken(context,
                                    oauthParams,
                                    null,
                                    null,
                                    datToken,
                                    flowTypes
                            );
                })
                .flatMap(
                        accessTokenResponse -> onSilentAccessToken(
                                context,
                                flowTypes,
                                oauthParams,
                                isNotMe,
                                (AccessTokenResponse) accessTokenResponse
                        )
                )
                .doOnError(error -> {
                    // Any error in the chain logs a failed login outcome with the error details as
                    // the reason.
                    TmoAnalytics
                            .userLoginOutcome(
                                    "Silent Login",
                                    "Access Token",
                                    false)
                            .setLoginFailReason(ExceptionHandler.getInstance().getErrorDetails((Throwable) error))
                            .build();
                });
    }

    public final AsdkOperation startAuthCodeFlowWithAnalytics(Context context, Map oauthParams, boolean isNotMe) {
        // Same setup as the access-token version, except that a new AppLifeCycle observer is added
        // on every call while lifecycle events are enabled.
        UUID activationId = UUID.randomUUID();
        TraceId.getInstance().setTraceId(activationId);
        ConnectionSdk.setLaunchId(activationId.toString());
        AnalyticsPrefs.init(AsdkContextProvider.context);
        ActivationId.getInstance().setActivationUuid(activationId);
        TmoAnalyticsSdk.initialize(AsdkContextProvider.context);
        if (RunTimeVariables.getInstance().isLifeCycleEventsEnabled()) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifeCycle());
        }

        // Uses emitDatForAsdkLater for the DAT, then asks RAS for an auth code.
        return AsdkOperation
                .<String>create(this::emitDatForAsdkLater)
                .flatMap(datToken -> {
                    TmoAnalytics.userLoginAttempt(
                            "Silent Login",
                            "Auth Code")
                            .build();

                    return RasAgentImpl.getInstance()
                            .getAuthCode(context,
                                    oauthParams,
                                    null,
                                    null,
                                    datToken);
                })
                .flatMap(
                        authCodeResponse -> onSilentAuthCode(
                                context,
                                oauthParams,
                                isNotMe,
                                (AuthCodeResponse) authCodeResponse
                        )
                )
                .doOnError(error -> {
                    TmoAnalytics
                            .userLoginOutcome(
                                    "Silent Login",
                                    "Auth Code",
                                    false)
                            .setLoginFailReason(ExceptionHandler.getInstance().getErrorDetails((Throwable) error))
                            .build();
                });

    }

    private AsdkFlow onSilentAccessToken(
            final Context context,
            final FlowTypes flowTypes,
            final Map oauthParams,
            final boolean isNotMe,
            AccessTokenResponse accessTokenResponse
    ) {
        try {
            // A response with no access token is logged as a failed outcome, not raised as an
            // error. For example, code 401 and description x give the reason "code=401\nmsg=x";
            // with no description, msg is empty. It is still passed on below when no server action
            // is present.
            if (accessTokenResponse.getAccessToken() == null) {
                String errorDesc = accessTokenResponse.getErrorDescription() != null && !accessTokenResponse.getErrorDescription().isEmpty() ? accessTokenResponse.getErrorDescription() : "";
                TmoAnalytics
                        .userLoginOutcome(
                                "Silent Login",
                                "Access Token",
                                false)
                        .setLoginFailReason("code=" + accessTokenResponse.getResponseCode() + "\nmsg=" + errorDesc)
                        .build();
            } else {
                TmoAnalytics.userLoginOutcome(
                    "Silent Login",
                    "Access Token",
                        true,
                        AsdkDateUtils.getDuration())
                        .build();
            }

            AndroidUtils.checkRebellionUser(accessTokenResponse,
                    null,
                    RasPrefs.getInstance().readString("com.valsaro.userId", null),
                    context
            );

            // Marked as a silent login before server actions are handled, so the flag is set on
            // every path past this point.
            RunTimeVariables.getInstance().setSilentLogin(true);
            String servActions = accessTokenResponse.getAction();
            // A server action opens the login screen in every flow but SILENT_LOGIN_FLOW, where it
            // becomes a SERVER_ACTIONS error, because a silent request must not show UI.
            if (servActions != null && !TextUtils.isEmpty(servActions) && !flowTypes.equals(FlowTypes.SILENT_LOGIN_FLOW)) {
                return startLoginFlow(context, oauthParams, false, isNotMe,servActions);
            } else if (servActions != null && !TextUtils.isEmpty(servActions) && flowTypes.equals(FlowTypes.SILENT_LOGIN_FLOW)) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.SERVER_ACTIONS, ExceptionCode.SERVER_ACTIONS.getErrorDescription());
            }
            return AsdkOperation.just(accessTokenResponse);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private AsdkFlow onSilentAuthCode(
            final Context context,
            final Map oauthParams,
            final boolean isNotMe,
            AuthCodeResponse authCodeResponse) {
        // Same outcome logging as the access-token handler, but a server action always opens the
        // login screen, with isBioLogin true, since auth-code requests have no silent-only flow.
        if (authCodeResponse.getAuthCode() == null) {
            String errorDesc = authCodeResponse.getErrorDescription() != null && !authCodeResponse.getErrorDescription().isEmpty() ? authCodeResponse.getErrorDescription() : "";
            TmoAnalytics
                    .userLoginOutcome(
                            "Silent Login",
                            "Auth Code",
                            false)
                    .setLoginFailReason("code=" + authCodeResponse.getResponseCode() + "\nmsg=" + errorDesc)
                    .build();

        } else {
            TmoAnalytics.userLoginOutcome(
                "Silent Login",
                "Auth Code",
                    true,
                    AsdkDateUtils.getDuration())
                    .build();
        }

        RunTimeVariables.getInstance().setSilentLogin(true);
        String servActions = authCodeResponse.getAction();
        if (servActions != null && !TextUtils.isEmpty(servActions)) {
            return startLoginFlow(context, oauthParams, true, isNotMe, servActions);
        }
        return AsdkOperation.just(authCodeResponse);
    }

    private void reportAccessTokenError(Context context, Throwable throwable) {
        reportException(throwable, context, "access_token");
    }

    /**
     * Fetches the DAT with priority flags, then requests the sign up access token.
     *
     * @return token
     */
    public final AsdkOperation fetchDatThenRequest(Context context, String msisdn, Map extraParams) {
        // The sign-up request waits for the priority DAT and receives its token.
        return getDatWithEmitter()
                .flatMap(datToken -> {
                    return signUpAccessToken(context, msisdn, extraParams, datToken);
                });

    }

    private AsdkFlow signUpAccessToken(
            final Context context,
            final String msisdn,
            final Map oauthParams,
            final String datToken) {
        try {
            // The context must be an Activity, because NalControllerImpl is built with a cast; an
            // application context fails with a ClassCastException, rethrown unchecked.
            UserInfo userInfo = UserInfo.getInstance(context)
                    .clientId(RunTimeVariables.getInstance().getClientId())
                    .isPrimaryUser(true)
                    .transId(RunTimeVariables.getInstance().getTransId());
            final NalControllerImpl nalController = new NalControllerImpl((Activity) context, userInfo);

            // A null msisdn or email is sent as the empty string.
            final String key = msisdn != null ? msisdn : "";
            return nalController.signUpAccessToken(key, datToken, false, oauthParams)
                    .flatMap(response -> {
                        return startServerActionIfAllowed(datToken, nalController, oauthParams, msisdn, (AccessTokenResponse) response);
                    });
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private AsdkFlow startServerActionIfAllowed(
            String datToken, NalControllerImpl nalController, Map oauthParams, String msisdn,
            AccessTokenResponse accessTokenResponse) {
        // An error description wins: the response is returned as is. A server action is run only
        // when the response also has code 200; otherwise the response is returned unchanged.
        if (!TextUtils.isEmpty(accessTokenResponse.getErrorDescription())) {
            return AsdkOperation.just(accessTokenResponse);
        } else if (!TextUtils.isEmpty(accessTokenResponse.getAction()) && accessTokenResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return startServerAction(nalController, datToken, accessTokenResponse.getAction(), msisdn, oauthParams);
        }
        return AsdkOperation.just(accessTokenResponse);
    }

    public final AsdkOperation startServerAction(NalControllerImpl nalControllersIn,
                                                 String datToken, String actionTowards,
                                                 String msisdn,
                                                 Map oauthParams
    ) {
        // The same action value is sent again after each response that carries an action with code
        // 200. The loop ends only when a response has an error description, no action, or another
        // code.
        return nalControllersIn
                .startServerAction(
                        datToken,
                        false,
                        oauthParams,
                        actionTowards,
                        msisdn)
                .flatMap(response -> {
                    return onServerActionResponse(datToken, actionTowards, nalControllersIn, oauthParams, msisdn, (Response) response);
                });
    }

    private AsdkFlow onServerActionResponse(String datToken, String actionTowards, NalControllerImpl nalController,
                                            Map oauthParams, String msisdn, Response response) {
        // The result is cast to AccessTokenResponse, so server action responses must carry that
        // type.
        AccessTokenResponse serverActionResponse = (AccessTokenResponse) response.getResult();
        if (!TextUtils.isEmpty(serverActionResponse.getErrorDescription())) {
            return AsdkOperation.just((AccessTokenResponse) response.getResult());
        } else if (!TextUtils.isEmpty(serverActionResponse.getAction()) && serverActionResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return startServerAction(nalController, datToken, actionTowards, msisdn, oauthParams);
        }
        return AsdkOperation.just((AccessTokenResponse) response.getResult());
    }

    /**
     * Emits the DAT for the logout flow.
     */
    private void emitDatForAsdkAlt(final BioRequestCallback datRequestCallback) {
        // Only the first DAT response is taken; DatTokenConsumerThree receives it along with the
        // logout callback.
        datSdkAgent.getDatForASDK()
                .take(1)
                .subscribe(new DatTokenConsumerThree(datRequestCallback));
    }

    /**
     * Emits the DAT for the auth code flow.
     */
    private void emitDatForAsdkLater(final BioRequestCallback datRequestCallback) {
        // Takes the first DAT response for the auth-code flow and hands it to DatTokenConsumerOne.
        datSdkAgent.getDatForASDK()
                .take(1)
                .subscribe(new DatTokenConsumerOne(datRequestCallback));
    }

    /**
     * Emits the DAT for the access token flow.
     */
    private void emitDatForAsdk(final BioRequestCallback datRequestCallback) {
        // Takes the first DAT response for the access-token flow and hands it to
        // DatTokenConsumerTwo.
        datSdkAgent.getDatForASDK()
                .take(1)
                .subscribe(new DatTokenConsumerTwo(datRequestCallback));
    }

    private void emitPriorityDat(final BioRequestCallback datRequestCallback) {
       // Unlike the three emitters above, this one reads from datAgentInternal. A successful
       // response gives the token to onNext; a failed one gives onError with the DAT's
       // ASDKException as cause.
       datAgentInternal.getDatWithPriorityFlagsObservable().take(1).subscribe(response -> {
           DatResponse datResponse = (DatResponse) response;
           AsdkLog.d("AsdkImpl: DAT Token" + datResponse.getDatToken());
           if(datResponse.isSuccess()) {
               datRequestCallback.onNext(datResponse.getDatToken());
           } else {
               datRequestCallback.onError(new Throwable(datResponse.getASDKException()));
           }
           // onComplete is called on both the success path and the error path. Errors from the DAT
           // stream itself are passed to the callback's onError.
           datRequestCallback.onComplete();
       }, throwable -> datRequestCallback.onError((Throwable) throwable));
    }

    /**
     * Emits the DAT token using the DAT priority flags.
     *
     * @return token
     */
    public final AsdkOperation<String> getDatWithEmitter() {
        // Deferred: each subscription requests a new priority DAT.
        return AsdkOperation.create(datRequestCallback -> {
            emitPriorityDat(datRequestCallback);
        });
    }

    public final AsdkOperation startLoginFlow(
            Context contextIn,
            final Map oauthParamsIn,
            final boolean isBioLogin,
            final boolean isUsingNotMe,
            String actionValue
    ) {
        // The session is cleared and keep-me-logged-in turned off, as in startNalLogin. A not-me
        // login uses the not-me user id and marks the user as not primary; otherwise the stored
        // primary user id is used.
        try {
            if (!Utility.isSessionTtlEmpty(contextIn)) {
                Utility.clearSession();
            }
            RunTimeVariables.getInstance().setKeepMeLogin(false);
            UserInfo userInfo = UserInfo.getInstance(contextIn);

            if (isUsingNotMe) {
                userInfo.bioUpdateEmail(false)
                        .clientId(RunTimeVariables.getInstance().getClientId())
                        .isPrimaryUser(false)
                        .userId(RunTimeVariables.getInstance().getNotMeUserId())
                        .transId(RunTimeVariables.getInstance().getTransId());

            } else {
                userInfo.bioUpdateEmail(false)
                        .clientId(RunTimeVariables.getInstance().getClientId())
                        .isPrimaryUser(true)
                        .userId(RasPrefs.getInstance().readString("com.valsaro.userId", null))
                        .transId(RunTimeVariables.getInstance().getTransId());
            }

            final UserInfo userInfoRef = userInfo;
            final String actionValueRef = actionValue;
            final Map oauthParamsRef = oauthParamsIn;

            // The actions activity opens on each subscription, with the user details filled at
            // call time.
            return AsdkOperation
                    .create(
                            datRequestCallback -> {
                                openNalActions(contextIn, userInfoRef, isBioLogin,
                                        actionValueRef, oauthParamsRef, datRequestCallback);
                            });

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final AsdkOperation startAuthCodeFlow(
            final String msisdn,
            final Map oauthParams,
            final boolean isBioLogin) {
        // The spinner is built with the agent's stored context and shown on the UI thread only
        // when that context is an Activity.
        ProgressSpinner progressSpinner = new ProgressSpinner(context, true);
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(progressSpinner::show);
        }
        // display becomes app for the auth-code step, and acr_values gets the default loa3e only
        // when missing or empty.
        oauthParams.put("display", "app");
        String acrValues = (String) oauthParams.get("acr_values");
        if (acrValues == null || acrValues.isEmpty()) {
            oauthParams.put("acr_values", "loa3e");
        }
        // The auth code is awaited on the main thread, so the spinner can be dismissed and the
        // profile flow started there; errors also dismiss it.
        return startAuthCodeFlowWithAnalytics(context, oauthParams, RunTimeVariables.getInstance().isNotMeUser())
                .observeOn(AndroidSchedulers.mainThread()).flatMap(authCodeResponse -> {
                    return onAuthCodeSpinnerResult(progressSpinner, oauthParams, isBioLogin, msisdn, (AuthCodeResponse) authCodeResponse);
                })
                .doOnError(error -> {
                    progressSpinner.dismiss();
                });
    }

    private AsdkFlow onAuthCodeSpinnerResult(ProgressSpinner progressSpinner, Map oauthParams, boolean isBioLogin, String msisdn, AuthCodeResponse authCodeResponse) {
        // The auth-code response only signals that the step finished. display is then set for the
        // profile screen, and acr_values is removed, including one the caller supplied.
        progressSpinner.dismiss();
        oauthParams.put("display", isBioLogin ? "app" : "sdk");
        oauthParams.remove("acr_values");
        return startUpdateProfile(msisdn, oauthParams, isBioLogin);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so checked exceptions pass through
        // without being declared. The RuntimeException return type exists only so callers can
        // write throw sneakyThrow(t); the method never returns.
        throw (T) thrown;
    }
}
