package com.valsaro.bassdk.email;

import android.content.Context;
import android.text.TextUtils;

import app.auth.EmailFailureHandler;
import app.auth.EmailRequestSource;

import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.CommonConstants;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;
import com.valsaro.ras.model.UserInfo;

import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;
import okhttp3.Response;
import operations.AsdkOperation;

/**
 * Sends the biometric notification e-mail (template created, changed or deleted) through the
 * API_SEND_EMAIL endpoint. The request is built by {@link EmailRequestSource}; the result is true
 * when the service accepted it. Failures are recorded in the "nse_email" REM report.
 */
public final class EmailAgentImpl {

    /** Platform value sent in the e-mail request. */
    public static final String platform = CommonConstants.PLATFORM_DEFAULT;

    private static final String REM_FLOW = "nse_email";

    private static EmailAgentImpl instance;

    /** Report parameters of the current send; EmailFailureHandler marks them failed. */
    public PrimaryAppParams reportParams = new PrimaryAppParams();

    private final NetworkCallable<Object> networkCallable = new NetworkCallable<>();

    private EmailAgentImpl() {
    }

    public static synchronized EmailAgentImpl getInstance() {
        if (instance == null) {
            instance = new EmailAgentImpl();
        }
        return instance;
    }

    /** Throws MISSING_INPUT when the token, the transaction id, the user or the context is missing. */
    public static void validateInput(String accessToken, String transId, UserInfo userInfo, Context context)
            throws ASDKException {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(transId) || userInfo == null || context == null) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT,
                    "Email request needs access token, trans id, user info and context");
        }
    }

    public AsdkOperation<Boolean> sendEmail(TemplateId templateId, String accessToken, String transId,
                                            UserInfo userInfo, Context context) {
        final PrimaryAppParams params = GenerateRemReport.getPrimaryAppParams(REM_FLOW);
        synchronized (this) {
            reportParams = params;
        }
        final SessionAction.Builder sessionBuilder = new SessionAction.Builder()
                .addExtraAction(new Pair<>("actionName", "send_email"))
                .addTimestamp("apiStartTime", now());
        final EmailFailureHandler failureHandler = new EmailFailureHandler(this, sessionBuilder, context, transId);
        return AsdkOperation.<GeneralRequest>create(
                        new EmailRequestSource(this, accessToken, transId, userInfo, context, templateId))
                .subscribeOn(Schedulers.io())
                .flatMap(request -> post((GeneralRequest) request))
                .map(response -> {
                    synchronized (this) {
                        reportParams = params;
                        return onResponse(context, sessionBuilder, transId, (Response) response);
                    }
                })
                .doOnError(error -> {
                    synchronized (this) {
                        reportParams = params;
                        failureHandler.accept(error);
                    }
                });
    }

    /** Network-corrected time; the device clock when no time has been fetched yet. */
    private static long now() {
        try {
            return NetworkTime.getInstance().getSystemOrCachedTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    private AsdkOperation<Response> post(GeneralRequest request) {
        networkCallable.setName("Send Email");
        return networkCallable.applyHeaders(request.getHeaders())
                .applyUrl(request.getUrl())
                .applyRequestMethod("POST")
                .applyPayload(request.getBody())
                .asObservable()
                .cast(Response.class);
    }

    private Boolean onResponse(Context context, SessionAction.Builder sessionBuilder, String transId,
                               Response response) throws ASDKException {
        boolean sent = response.isSuccessful();
        AsdkLog.d("sendEmail response code: " + response.code());
        response.close();
        reportParams.setStatus(sent ? "success" : "failed");
        sessionBuilder.addExtraAction(new Pair<>("apiHttpStatus", String.valueOf(response.code())))
                .addTimestamp("apiEndTime", now());
        GenerateRemReport.addSessionAction(context, sessionBuilder.build(), REM_FLOW);
        GenerateRemReport.generateRemReport(context, reportParams, transId, REM_FLOW);
        return sent;
    }
}
