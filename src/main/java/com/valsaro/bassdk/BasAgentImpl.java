package com.valsaro.bassdk;

import android.app.Activity;
import android.content.Context;

import app.auth.AuthCodeResponseFunction;
import app.auth.AuthInitErrorHandler;
import app.auth.BasApiParent;
import app.auth.BasApiTimestampConsumer;
import app.auth.BasAuthFinishFunction;
import app.auth.BasAuthInitRequestSource;
import app.auth.BasAuthRequestHandler;
import app.auth.BasListResponseMapper;
import app.auth.BasRegInitRequestHandler;
import app.auth.BioEmailMapper;
import app.auth.BioTemplateEmailSender;
import app.auth.ErrorToFalseMapper;
import app.auth.MissingFlowErrorHandler;
import app.auth.RegListRequestSource;
import app.auth.RegistrationListMapper;
import app.auth.RemReportErrorConsumer;
import app.auth.TokenFlatMapper;

import com.noknok.android.client.appsdk.AppSDK2;
import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.BasDeregisterResponse;
import com.valsaro.bassdk.models.BasListResponse;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.bassdk.noknok.NokNok;
import com.valsaro.commonssdk.CommonConstants;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.RasPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;
import operations.AsdkOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The biometric authentication service (BAS) agent: FIDO UAF registration, authentication (access
 * token or auth code), the registration list and deregistration, each a round trip between the BAS
 * server and the device's UAF client ({@link NokNok}). One instance per process; its flow steps are
 * the app.auth request sources, handlers and mappers, which read the shared state below.
 */
public final class BasAgentImpl {

    /** Platform value sent in every BAS request. */
    public static final String platform = CommonConstants.PLATFORM_DEFAULT;

    private static BasAgentImpl instance;

    public final Context context;
    public Activity activity;
    /** The UAF client, made and initialised on first use for the current activity. */
    public NokNok nokNok;
    /** One network call object, renamed and re-pointed by each step before its request. */
    public final NetworkCallable<Object> apiClient = new NetworkCallable<>();
    public final NetworkTime networkTime = NetworkTime.Companion.getInstance();
    public final RasPrefs rasPrefs = RasPrefs.getInstance();
    /** The REM session actions of the running flow; cleared when a new flow starts. */
    public final List<SessionAction> sessionActions = Collections.synchronizedList(new ArrayList<>());

    private BasAgentImpl(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /** The agent, bound to the given activity (the UAF client is remade when the activity changes). */
    public static synchronized BasAgentImpl getInstance(Activity activity) {
        if (instance == null) {
            instance = new BasAgentImpl(activity);
        } else if (instance.activity != activity) {
            instance.activity = activity;
            instance.nokNok = null;
        }
        return instance;
    }

    // ---- statics the flow steps use ----

    /** The "iam" object of a BAS body: the client id of this app. */
    public static JSONObject getIam() throws JSONException {
        JSONObject iam = new JSONObject();
        iam.put("client_id", RunTimeVariables.getInstance().getClientId());
        return iam;
    }

    /** The x-authorization value: a PoP signature over the headers given so far and the body. */
    public static String signRequest(Map<String, String> headers, String body) {
        return new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(headers, body);
    }

    /** Logs a message exchanged with the UAF client (masked like other logged values). */
    public static void logClientMessage(String label, String message) {
        AsdkLog.logV(label, message);
    }

    /** Drops the session actions of the previous flow. */
    public static synchronized void resetSession() {
        if (instance != null) {
            instance.sessionActions.clear();
        }
    }

    public String getEndpoint(String key) throws ASDKException {
        return EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), key);
    }

    /** The UAF client, created and initialised for the current activity if there is none. */
    public synchronized NokNok getNokNok() {
        if (nokNok == null) {
            nokNok = new NokNok(activity);
            nokNok.initClient();
        }
        return nokNok;
    }

    // ---- flows ----

    /**
     * Prepares the UAF client for a registration: initialises it and starts a REG operation. Emits
     * the client's message; fails (NokNok library exception) when the device has no suitable
     * authenticator.
     */
    public AsdkOperation<String> initNokNokForReg() {
        return AsdkOperation.create(emitter -> {
            String message = getNokNok().initOperation(AppSDK2.Operation.REG);
            logClientMessage("client INIT_REG", message);
            emitter.onNext(message);
            emitter.onComplete();
        });
    }

    /** Authenticates with the biometric key and returns the RAS access token. */
    public AsdkOperation<AccessTokenResponse> basAuthAccessToken(Activity activity, UserInfo userInfo, String uuid, String dat) {
        getInstance(activity);
        AsdkOperation finish = authenticate(userInfo, uuid, dat, false, false);
        return finish.flatMap(new TokenFlatMapper(this, userInfo, dat));
    }

    /** Authenticates with the biometric key and returns a RAS auth code (push approvals pass push=true). */
    public AsdkOperation<AuthCodeResponse> basAuthCode(UserInfo userInfo, String uuid, String dat, boolean push) {
        AsdkOperation finish = authenticate(userInfo, uuid, dat, true, push);
        return finish.map(new AuthCodeResponseFunction(this, userInfo));
    }

    /**
     * Registers the device's biometric key and returns the RAS access token. The e-mail about the new
     * (or changed) biometric template goes out when the user info asks for it; {@code seamless}
     * (registration offered right after a login) takes no part in the BAS exchange.
     */
    public AsdkOperation<AccessTokenResponse> basRegistrationAccessToken(UserInfo userInfo, String sessionId, String uuid,
                                                                         String dat, boolean seamless) {
        AsdkOperation finish = register(userInfo, sessionId, uuid, dat, false);
        AsdkOperation tokens = finish.flatMap(new TokenFlatMapper(this, userInfo, dat)).doOnNext(response -> markRegistered(userInfo));
        if (userInfo.isBioUpdateEmail()) {
            tokens = tokens.flatMap(new BioTemplateEmailSender(this, userInfo.isNeedsBioChangedEmail(), dat, userInfo));
        }
        return tokens;
    }

    /** Registers the device's biometric key and returns a RAS auth code (as the access-token registration). */
    public AsdkOperation<AuthCodeResponse> basRegistrationAuthCode(UserInfo userInfo, String sessionId, String uuid,
                                                                   String dat, boolean seamless) {
        AsdkOperation finish = register(userInfo, sessionId, uuid, dat, true);
        AsdkOperation codes = finish.map(new AuthCodeResponseFunction(this, userInfo)).doOnNext(response -> markRegistered(userInfo));
        if (userInfo.isBioUpdateEmail()) {
            codes = codes.flatMap(new BioEmailMapper(this, userInfo.isNeedsBioChangedEmail(), dat, userInfo));
        }
        return codes;
    }

    /** The biometric registrations the BAS server holds for this user. */
    public AsdkOperation<BasListResponse> basRegisteredList(String dat, UserInfo userInfo, String uuid) {
        resetSession();
        SessionAction.Builder builder = new SessionAction.Builder();
        AsdkOperation list = AsdkOperation.create(new RegListRequestSource(this, userInfo, uuid, dat))
                .subscribeOn(Schedulers.io())
                .doOnNext(new BasApiTimestampConsumer(this, builder))
                .flatMap(new RegistrationListMapper(this, builder, userInfo.getTransId()))
                .map(new BasListResponseMapper())
                .doOnError(new MissingFlowErrorHandler(this, builder, userInfo.getTransId()));
        return list.doOnNext(response -> ((BasListResponse) response).setSessionActions(new ArrayList<>(sessionActions)));
    }

    /**
     * Deletes the user's registration on the BAS server, lets the UAF client drop the key the server
     * names, clears the registered flag and, when asked, sends the template e-mail (a failed e-mail
     * does not fail the deregistration).
     */
    public AsdkOperation<BasDeregisterResponse> basDeRegister(String dat, UserInfo userInfo, String uuid, boolean sendEmail,
                                                              TemplateId templateId) {
        resetSession();
        SessionAction.Builder builder = new SessionAction.Builder();
        AsdkOperation deleted = AsdkOperation.<GeneralRequest>create(emitter -> {
                    JSONObject body = baseBody(userInfo, uuid);
                    emitter.onNext(buildRequest("API_REG_DELETE", dat, body));
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .doOnNext(new BasApiTimestampConsumer(this, builder))
                .flatMap(new BasApiParent(this, builder, userInfo.getTransId()))
                .map(body -> {
                    String serverMessage = (String) body;
                    if (serverMessage != null && !serverMessage.isEmpty()) {
                        getNokNok().sendToClient(NokNok.CommandMode.WITHOUT_RESPONSE, serverMessage);
                    }
                    userInfo.isBioRegistered(false);
                    BasDeregisterResponse response = new BasDeregisterResponse();
                    response.setResponse(serverMessage);
                    response.setSessionActionList(new ArrayList<>(sessionActions));
                    return response;
                })
                .doOnError(new RemReportErrorConsumer(this, builder, userInfo.getTransId()));
        if (!sendEmail) {
            return deleted;
        }
        return deleted.flatMap(response -> EmailAgentImpl.getInstance()
                .sendEmail(templateId, dat, uuid, userInfo, context)
                .onErrorReturn(new ErrorToFalseMapper())
                .map(sent -> response));
    }

    // ---- steps ----

    /**
     * Auth init (client AUTH operation, POST API_AUTH_INIT), the UAF client's answer to the server's
     * challenge, then auth finish; emits the finish body (RAS token JSON).
     */
    private AsdkOperation authenticate(UserInfo userInfo, String uuid, String dat, boolean authCode, boolean push) {
        resetSession();
        String flow = authCode ? (push ? "bio_push" : "auth_code") : "access_token";
        SessionAction.Builder initBuilder = new SessionAction.Builder();
        SessionAction.Builder finishBuilder = new SessionAction.Builder();
        return AsdkOperation.create(new BasAuthInitRequestSource(this, userInfo, uuid, dat))
                .subscribeOn(Schedulers.io())
                .doOnNext(new BasApiTimestampConsumer(this, initBuilder))
                .flatMap(new BasAuthRequestHandler(this, initBuilder, flow))
                .doOnError(new AuthInitErrorHandler(this, initBuilder, flow))
                .map(challenge -> finishRequest(authCode ? "API_AUTH_FINISH_CODE" : "API_AUTH_FINISH",
                        userInfo, null, uuid, dat, answer("client AUTH", (String) challenge)))
                .doOnNext(new BasApiTimestampConsumer(this, finishBuilder))
                .flatMap(new BasAuthFinishFunction(this, finishBuilder, authCode, push));
    }

    /**
     * Reg init (client REG operation, POST API_REG_INIT), the UAF client's registration response,
     * then reg finish; emits the finish body (RAS token JSON).
     */
    private AsdkOperation register(UserInfo userInfo, String sessionId, String uuid, String dat, boolean authCode) {
        resetSession();
        String flow = authCode ? "auth_code" : "access_token";
        SessionAction.Builder initBuilder = new SessionAction.Builder();
        SessionAction.Builder finishBuilder = new SessionAction.Builder();
        return AsdkOperation.<GeneralRequest>create(emitter -> {
                    String message = getNokNok().initOperation(AppSDK2.Operation.REG);
                    logClientMessage("client INIT_REG", message);
                    JSONObject body = deviceBody(userInfo, uuid);
                    body.put("message", message);
                    body.put("session_id", sessionId);
                    emitter.onNext(buildRequest("API_REG_INIT", dat, body));
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .doOnNext(new BasApiTimestampConsumer(this, initBuilder))
                .flatMap(new BasRegInitRequestHandler(this, authCode, initBuilder))
                .map(request -> finishRequest(authCode ? "API_REG_FINISH_CODE" : "API_REG_FINISH",
                        userInfo, sessionId, uuid, dat, answer("client REG", (String) request)))
                .doOnNext(new BasApiTimestampConsumer(this, finishBuilder))
                .flatMap(request -> postFinish((GeneralRequest) request, finishBuilder, authCode, flow));
    }

    /** Hands the server's UAF message to the client and returns the client's response message. */
    private String answer(String label, String serverMessage) {
        String response = getNokNok().sendToClient(NokNok.CommandMode.WITH_RESPONSE, serverMessage);
        logClientMessage(label, response);
        return response;
    }

    /** POSTs a reg finish request and records the call in the flow's REM report. */
    private AsdkOperation<String> postFinish(GeneralRequest request, SessionAction.Builder builder, boolean authCode, String flow) {
        apiClient.setName("Bas Reg Finish");
        return apiClient.applyHeaders(request.getHeaders()).applyUrl(request.getUrl()).applyRequestMethod("POST")
                .applyPayload(request.getBody()).asObservable().subscribeOn(Schedulers.io())
                .cast(okhttp3.Response.class)
                .map(response -> {
                    String body = response.body() != null ? response.body().string() : "";
                    builder.addExtraAction(new kotlin.Pair<>("apiHttpStatus", String.valueOf(response.code())));
                    SessionAction action = com.valsaro.remmodule.GenerateRemReport.buildApiResponseBody(builder, body,
                            request.getBody(), networkTime.getSystemOrCachedTime(),
                            authCode ? "bas/v3/reg/finish/code" : "bas/v3/reg/finish", flow);
                    sessionActions.add(action);
                    com.valsaro.remmodule.GenerateRemReport.addSessionAction(context, action, flow);
                    return body;
                });
    }

    private void markRegistered(UserInfo userInfo) throws ASDKException {
        userInfo.isBioRegistered(true);
    }

    private GeneralRequest finishRequest(String endpointKey, UserInfo userInfo, String sessionId, String uuid, String dat,
                                         String clientMessage) throws JSONException, ASDKException {
        JSONObject body = baseBody(userInfo, uuid);
        body.put("message", clientMessage);
        if (sessionId != null) {
            body.put("session_id", sessionId);
        }
        return buildRequest(endpointKey, dat, body);
    }

    /** lang, trans_id, iam, user_id, uuid and platform: the fields every BAS body carries. */
    private JSONObject baseBody(UserInfo userInfo, String uuid) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("lang", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        body.put("trans_id", userInfo.getTransId());
        body.put("iam", getIam());
        body.put("user_id", userInfo.getUserId());
        body.put("uuid", uuid);
        body.put("platform", platform);
        return body;
    }

    /** The base body plus the device description, as sent with an operation's init. */
    private JSONObject deviceBody(UserInfo userInfo, String uuid) throws JSONException, ASDKException {
        JSONObject body = baseBody(userInfo, uuid);
        body.put("DEVICE", DeviceUtils.buildDeviceJson(context));
        body.put("biometryType", BasUtils.getBioMetricType());
        body.put("isPushNotificationsEnabled", String.valueOf(DeviceUtils.isPushNotificationEnabled(context)));
        return body;
    }

    /** JSON body without "\/" escapes, signed over the headers and that exact body. */
    private GeneralRequest buildRequest(String endpointKey, String authorization, JSONObject json) throws ASDKException {
        String body = json.toString().replace("\\/", "/");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json; charset=utf-8");
        headers.put("authorization", authorization);
        headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));
        headers.put("x-authorization", signRequest(headers, body));
        return new GeneralRequest(getEndpoint(endpointKey), headers, body);
    }
}
