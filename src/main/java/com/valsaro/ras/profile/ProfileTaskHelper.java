package com.valsaro.ras.profile;

import app.auth.ProfileRequestSource;
import app.auth.ProfileV1Request;
import app.ProfileV1RequestSource;
import app.ProfileV1SessionActionMapper;
import app.ProfileV1ErrorHandler;
import app.ProfileV3ErrorHandler;
import app.auth.ProfileV3RequestMapper;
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

import mh.e_2;

import w9.d_2;

public class ProfileTaskHelper {

    public final NetworkTime networkTime;

    public final Context context;

    public ProfileTaskHelper(Context context) {
        this.context = context;
        // Every helper shares the process-wide NetworkTime instance rather than creating its own
        // clock source.
        this.networkTime =  NetworkTime.getInstance();
    }

    /**
     * V1 Profile Call
     */
    public e_2 doV1ProfileCall(String flow, String msisdn, String moduleName) {

        // Opens a report flow tagged "user_profile" before the call chain is built, so the report
        // exists before any request runs.
        PrimaryAppParams.Builder paramsBuilder = new PrimaryAppParams.Builder()
                .flow("user_profile")
                .flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().getOauthParams());

        // The stored session TTL is optional; when it is absent, ssottlremaining is passed null
        // instead of a computed remaining time.
        String expiresAt = RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);
        paramsBuilder = paramsBuilder.ssottlremaining(expiresAt != null
                ? String.valueOf(Utility.sessionExpirationRemaining(context, expiresAt)) : null);

        paramsBuilder = paramsBuilder.transid(RunTimeVariables.getInstance().getTransId());

        PrimaryAppParams params = paramsBuilder.build();
        GenerateRemReport.startNewRemReportFlow(context, "user_profile", params);


        // One SessionAction builder is shared by the mapper, request and error handler, so each
        // stage adds to the same session action.
        final SessionAction.Builder sabuilder = new SessionAction.Builder();




        // Stages are chained in order: request source, session action mapping, request, then error
        // handling. Reordering changes which stage sees which result.
        return e_2.m(new ProfileV1RequestSource(this, flow, msisdn, moduleName))
                .q(new ProfileV1SessionActionMapper(this, sabuilder))
                .v(new ProfileV1Request(this, sabuilder))
                .p(new ProfileV1ErrorHandler(this, sabuilder));
    }

    /**
     * V3 Profile Call
     */
    public e_2 doV3ProfileCall(Map<String, String> queryParams,String msisdn) {

        // Same setup as the V1 call, but the report flow is tagged "first_name".
        PrimaryAppParams.Builder paramsBuilder = new PrimaryAppParams.Builder()
                .flow("first_name")
                .flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().getOauthParams());
        String expiresAt = RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);
        paramsBuilder = paramsBuilder.ssottlremaining(expiresAt != null
                ? String.valueOf(Utility.sessionExpirationRemaining(context, expiresAt)) : null);
        paramsBuilder = paramsBuilder.transid(RunTimeVariables.getInstance().getTransId());
        PrimaryAppParams params = paramsBuilder.build();
        GenerateRemReport.startNewRemReportFlow(context, "first_name", params);
        final SessionAction.Builder sabuilder = new SessionAction.Builder();

        // Unlike V1, the request mapper gets the parameter builder, so it can keep adding to the
        // report parameters after build() has already been used for the report start.
        return e_2.m(new ProfileRequestSource(this, queryParams, msisdn))
                .q(new ProfileV3SessionActionMapper(this, sabuilder))
                .v(new ProfileV3RequestMapper(this, paramsBuilder, sabuilder,msisdn))
                .p(new ProfileV3ErrorHandler(this, sabuilder,msisdn));


    }

    /**
     * Converts the parameter map to a string.
     */
    public String getParamsAsString(Map<String, String> queryParams) {
        // A new mapper is created on every call. The serialized parameters are written to the
        // debug log in full.
        final d_2 mapper = new d_2();

        String params = mapper.s(queryParams);
        AsdkLog.d("getProfileParamsAsString: " + params);
        return params;

    }
}
