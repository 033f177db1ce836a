/*
 * Builds profile requests as AsdkOperation chains. Each call first starts a REM report flow
 * carrying the OAuth parameters, the remaining session time and the transaction id. It then chains
 * a request source, a session-action mapper, a request step and an error handler. A fresh
 * SessionAction.Builder is created per call and handed to every stage after the source, so those
 * stages write into one session action. The context given at construction feeds both the report
 * and the session-expiry calculation.
 */
package com.valsaro.ras.profile;

import app.auth.ProfileRequestSource;
import app.auth.ProfileV1Request;
import app.ProfileV1RequestSource;
import app.ProfileV1SessionActionMapper;
import app.ProfileV1ErrorHandler;
import app.ProfileV3ErrorHandler;
import app.auth.FirstNameOwner;
import app.ProfileV3SessionActionMapper;

import android.content.Context;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;

import java.util.Map;

import operations.AsdkOperation;

import com.google.gson.Gson;

public class ProfileTaskHelper {

    public final NetworkTime networkTime;

    public final Context context;

    /**
     * Captures the NetworkTime singleton once. The helper passes itself as the first argument to
     * every chain stage.
     */
    public ProfileTaskHelper(Context context) {
        this.context = context;
        this.networkTime =  NetworkTime.getInstance();
    }

    /**
     * V1 Profile Call
     */
    public AsdkOperation doV1ProfileCall(String flow, String msisdn, String moduleName) {

        PrimaryAppParams.Builder paramsBuilder = new PrimaryAppParams.Builder()
                .flow("user_profile")
                .flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().getOauthParams());

        // The stored session TTL may be absent. In that case ssottlremaining gets null rather than
        // a computed remaining time.
        String expiresAt = RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);
        paramsBuilder = paramsBuilder.ssottlremaining(expiresAt != null
                ? String.valueOf(Utility.sessionExpirationRemaining(context, expiresAt)) : null);

        paramsBuilder = paramsBuilder.transid(RunTimeVariables.getInstance().getTransId());

        PrimaryAppParams params = paramsBuilder.build();
        // This runs as soon as doV1ProfileCall is called, before the operation is created. It
        // always uses the report flow name "user_profile", whatever flow argument was given.
        GenerateRemReport.startNewRemReportFlow(context, "user_profile", params);


        // There is one builder per call, shared by the mapper, the request step and the error
        // handler so they add to the same session action.
        final SessionAction.Builder sabuilder = new SessionAction.Builder();




        return AsdkOperation.create(new ProfileV1RequestSource(this, flow, msisdn, moduleName))
                .map(new ProfileV1SessionActionMapper(this, sabuilder))
                .flatMap(new ProfileV1Request(this, sabuilder))
                .onErrorResumeNext(new ProfileV1ErrorHandler(this, sabuilder));
    }

    /**
     * V3 Profile Call
     */
    public AsdkOperation doV3ProfileCall(Map<String, String> queryParams,String datToken) {

        PrimaryAppParams.Builder paramsBuilder = new PrimaryAppParams.Builder()
                .flow("first_name")
                .flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().getOauthParams());
        String expiresAt = RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);
        paramsBuilder = paramsBuilder.ssottlremaining(expiresAt != null
                ? String.valueOf(Utility.sessionExpirationRemaining(context, expiresAt)) : null);
        paramsBuilder = paramsBuilder.transid(RunTimeVariables.getInstance().getTransId());
        PrimaryAppParams params = paramsBuilder.build();
        // The preparation matches V1, but the report flow here is "first_name".
        GenerateRemReport.startNewRemReportFlow(context, "first_name", params);
        final SessionAction.Builder sabuilder = new SessionAction.Builder();

        // Unlike V1, the V3 request step also receives the parameter builder, after build has
        // already been called on it. Both the request step and the error handler also receive the
        // token.
        return AsdkOperation.create(new ProfileRequestSource(this, queryParams, datToken))
                .map(new ProfileV3SessionActionMapper(this, sabuilder))
                .flatMap(new FirstNameOwner(this, paramsBuilder, sabuilder,datToken))
                .onErrorResumeNext(new ProfileV3ErrorHandler(this, sabuilder,datToken));


    }

    /**
     * Converts the parameter map to a string.
     */
    public String getParamsAsString(Map<String, String> queryParams) {
        final Gson mapper = new Gson();

        // Serializes the map as a JSON object with Gson, so a map with a=1 becomes {"a":"1"}. The
        // full string, values included, is then logged at debug level.
        String params = mapper.toJson(queryParams);
        AsdkLog.d("getProfileParamsAsString: " + params);
        return params;

    }
}
