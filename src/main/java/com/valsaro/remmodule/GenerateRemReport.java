/*
 * Collects per-flow REM reports in memory, fills them with device, app and error details, and
 * sends them through REMService when the config service enables that flow. Each report is a map
 * entry keyed by flow name that holds a PrimaryAppParams record and a list of session actions. A
 * flow usually begins with startNewRemReportFlow or addSessionAction, gains actions from the
 * buildApiResponseBody, processConfigServiceREM and exception helpers, and is sent by
 * generateRemReport, which calls prepareRemReport and then sendRemReport. Every change also writes
 * a JSON backup to REMPrefs; the backup is deleted on an HTTP 200, and getReportIfStored resends
 * any that remain. The dat_token flow keeps its own "~"-joined retry queue, which stays on hold
 * for four days after an HTTP 401.
 */
package com.valsaro.remmodule;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.valsaro.commonssdk.models.ApiResponse;
import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.RemApiDetails;
import com.valsaro.commonssdk.models.ResponseData;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.net.HttpURLConnection;

import kotlin.Pair;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonMapper;

/**
 * This helper class abstracts the logic to integrate this feature.
 */
public class GenerateRemReport {
    /**
     * Prefix of the REMPrefs backup keys, completed with the flow name, e.g. prefix + "logout".
     * addSessionAction and startNewRemReportFlow write these keys, handleRemResponse removes them,
     * and getReportIfStored and isDatRemStored read them.
     */
    private static final String KEY_PREFS_BACKUP_REM_REPORT = "com.valsaro.remmodule_BACKUP_REM_REPORT";
    /**
     * Flow name to the report being built for it. getPrimaryAppParams and getSessionActions return
     * the live objects held here, so callers that change those objects change the report that will
     * be sent.
     */
    public static final ConcurrentHashMap<String, REMReport> sessionReports = new ConcurrentHashMap<>();

    /**
     * The flows getReportIfStored checks for backups, in this order. "update_profile" and
     * "dat_certificate", which isRemFlowEnabled knows, are not in the list, so their backups are
     * never resent from here.
     */
    public static final String[] storedReportFlows = {
            "bio_push",
            "auth_code",
            "nse_email",
            "access_token",
            "logout",
            "user_profile",
            "first_name",
            "config_service",
            "dat_token",
            "set_bio_enabled"
    };

    /**
     * Holds params for the accessors below, which set, return and clear it. No other method in
     * this class reads it.
     */
    public static PrimaryAppParams currentFlowParams = null;

    /**
     * Sends the REM report to the BE Services
     *
     * @param context - Android Application Context
     * @param report  - the REM report up to date, with the session action information
     * @throws ASDKException
     */
    public static synchronized void sendRemReport(Context context, REMReport report, String transID, final String flow) throws ASDKException {
        // When the flow is disabled, the actions of the stored report are cleared and the entry
        // and its params are kept, so later actions start from an empty list. When it is enabled,
        // the report is serialised and passed to the String overload, and the map entry is removed
        // as soon as that call returns. That call only starts an asynchronous send, so a later
        // addSessionAction for the same flow begins a fresh report whatever the server replies. A
        // serialising failure is logged and the entry is left in the map.
        if (!isRemFlowEnabled(flow)) {
            AsdkLog.i(flow.toUpperCase() + " Rem Report is not sharing to Server: Config Service says NO");
            if (sessionReports.get(flow) != null && sessionReports.get(flow).sessionActions != null) {
                sessionReports.get(flow).sessionActions.clear();
            }
            return;
        }
        try {
            GenerateRemReport.sendRemReport(context, report.convertToJsonString(), transID, flow);
            sessionReports.remove(flow);
        } catch (Exception e) {
            AsdkLog.e(e);
        }
    }

    /**
     * Maps a flow name to its config service flag. Any name not listed, such as the "MISSING_FLOW"
     * tag used by handleCheckedException, counts as enabled. A switch on a null String throws
     * NullPointerException, so a null flow cannot be passed.
     */
    public static boolean isRemFlowEnabled(String flow) {
        final boolean enabled;
        switch (flow) {
            case "bio_push":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_BIOPUSH);
                break;
            case "config_service":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_CONFIGSERVICE);
                break;
            case "nse_email":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_NSEEMAIL);
                break;
            case "user_profile":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_USERPROFILE);
                break;
            case "logout":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_LOGOUT);
                break;
            case "access_token":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_ACCESSTOKEN);
                break;
            case "auth_code":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_AUTHCODE);
                break;
            case "first_name":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_FIRSTNAME);
                break;
            case "dat_token":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_DATTAKEN);
                break;
            case "update_profile":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_UPDATE_PROFILE);
                break;
            case "dat_certificate":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_DATCERTIFICATE);
                break;
            case "set_bio_enabled":
                enabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_REM_SETBIOENABLED);
                break;
            default:
                enabled = true;
        }
        return enabled;
    }

    /**
     * Nothing is sent without a context, and a disabled flow only clears its actions, as in the
     * REMReport overload. A dat_token report sent while the dat retry flag is set is either queued
     * or causes the queue to be replayed. Other reports go straight to REMService.
     */
    public static synchronized void sendRemReport(Context context, final String report, final String transactionId, final String flow) {
        if (context != null) {
            if (!isRemFlowEnabled(flow)) {
                AsdkLog.i(flow.toUpperCase() + " Rem Report is not sharing to Server: Config Service says NO");
                if (sessionReports.get(flow) != null && sessionReports.get(flow).sessionActions != null) {
                    sessionReports.get(flow).sessionActions.clear();
                }
                return;
            }
            try {
                final REMPrefs envPrefs = REMPrefs.getInstance();
                // Set by handleRemResponse after a 401 on dat_token and cleared once the queue is
                // replayed or a dat report succeeds.
                boolean datRemFailed = envPrefs.readBoolean("is_dat_rem_failed", false);
                if (flow.equals("dat_token") && datRemFailed) {
                    Calendar nextRemTime = Calendar.getInstance();

                    // If no time is stored, the default of 86400000 ms, one day after the epoch,
                    // is used. Any real clock is past that, so the queue is replayed at once.
                    nextRemTime.setTimeInMillis(envPrefs.readLong("NEXT_DAT_REM_TIME",
                            86400000L));
                    Calendar currentTime = Calendar.getInstance();
                    currentTime.setTimeInMillis(NetworkTime.getInstance().getSystemOrCachedTime());

                    // When the wait is over, the queue "A~B~C" is split. "A" is taken out to be
                    // sent, and C and then B are queued again. storeFailedDatRem prepends, so
                    // walking backwards rebuilds "B~C" in its old order. The flag is cleared
                    // before the recursive call so that call sends "A" directly instead of queuing
                    // it. After the recursion returns, control falls through and the current
                    // report is sent as well.
                    if (currentTime.after(nextRemTime)) {
                        String storedDatRemsString = envPrefs.readString("failed_dat_rem", null);
                        ArrayList<String> verifyDatRem = new ArrayList<>(Arrays.asList(storedDatRemsString.split("~")));
                        envPrefs.writeBoolean("is_dat_rem_failed", false);
                        String mainReport = verifyDatRem.remove(0);
                        envPrefs.remove("failed_dat_rem");
                        for (int i = verifyDatRem.size() - 1; i >= 0; i--) {
                            storeFailedDatRem(verifyDatRem.get(i));
                        }
                        sendRemReport(context, mainReport, transactionId, flow);
                    } else {
                        // During the wait, the new report goes to the front of the queue and is
                        // not sent.
                        storeFailedDatRem(report);
                        return;
                    }
                }
                REMService remService = new REMServiceImpl();
                // The send is asynchronous and the response is handled on the Android main thread.
                // A failed request is only logged, so the prefs backup stays and getReportIfStored
                // can resend it later.
                remService.sendREMReport(report, context, transactionId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (response) -> handleRemResponse(envPrefs, flow, context, transactionId, report, response),
                                throwable -> AsdkLog.v("sendRemReport Exception: %s", throwable.getMessage())
                        );
            } catch (Exception e) {
                AsdkLog.v("sendRemReport Exception: %s", e);
            }
        } else {
            AsdkLog.e("This should not happen. Null value parameters.");
        }
    }

    /**
     * On 200 the flow's backup is deleted. For dat_token the retry flag is also cleared and every
     * queued report is resent; the flag is now false, so each resend goes straight out. A 401 on
     * dat_token puts the flow on hold and queues this report. Any other status leaves the backup
     * in place for a later resend.
     */
    public static void handleRemResponse(REMPrefs remPrefs, final String flow, Context context, String transactionId, String report, REMHttpResponse httpResponse) throws ASDKException {
        if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
            remPrefs.remove(KEY_PREFS_BACKUP_REM_REPORT + flow);
            if (flow.equals("dat_token")) {
                remPrefs.writeBoolean("is_dat_rem_failed", false);
                REMPrefs remPrefsInstance = REMPrefs.getInstance();
                String failedDatRems = remPrefsInstance.readString("failed_dat_rem", null);
                if (failedDatRems != null && !failedDatRems.isEmpty()) {
                    // The queue is deleted before the resends, so a report that gets another 401
                    // is queued again by its own response and not kept twice.
                    ArrayList<String> listOfFailedDatRems = new ArrayList<>(Arrays.asList(failedDatRems.split("~")));
                    remPrefsInstance.remove("failed_dat_rem");
                    for (String failedDatRem : listOfFailedDatRems) {
                        sendRemReport(context, failedDatRem, transactionId, flow);
                    }
                }
            }
        }
        if (httpResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && flow.equals("dat_token")) {
            long systemOrCachedTime = NetworkTime.getInstance().getSystemOrCachedTime();
            Calendar nextRemTime = Calendar.getInstance();
            nextRemTime.setTimeInMillis(systemOrCachedTime);
            // The hold lasts four calendar days from the network or system time. A 401 at 10:00 on
            // day 1 stores 10:00 on day 5, and until then each dat_token report is queued.
            nextRemTime.add(Calendar.DATE, 4);
            remPrefs.writeLong("NEXT_DAT_REM_TIME",
                    nextRemTime.getTimeInMillis());
            remPrefs.writeBoolean("is_dat_rem_failed", true);
            remPrefs.remove(KEY_PREFS_BACKUP_REM_REPORT + flow);
            storeFailedDatRem(report);
        }
    }

    /**
     * Puts the new report in front of any queued ones, joined with "~". An existing queue "B" plus
     * new report "A" gives "A~B". The same character is the split point when the queue is read
     * back.
     */
    public static void storeFailedDatRem(String failedDatRem) {
        REMPrefs envPrefs = REMPrefs.getInstance();
        if (envPrefs.contains("failed_dat_rem")) {
            failedDatRem += "~" + envPrefs.readString("failed_dat_rem", null);
        }
        envPrefs.writeString("failed_dat_rem", failedDatRem);
    }

    /**
     * Adds the Session Action, please refer to the {@link SessionAction} javadoc for more
     * information about the structure and how to build it
     *
     * @param context       - Android Application Context
     * @param sessionAction - SessionAction Object
     */
    public static synchronized void addSessionAction(Context context, SessionAction sessionAction, String tag) {
        // Null arguments are only logged, and an action with an empty REM JSON object is dropped.
        // The first action for a tag creates a report with flow component "login" and the current
        // OAuth params and transaction id. After each append the whole report is prepared and
        // written as a JSON backup under the tag, so it can be resent if it is never sent
        // normally.
        if (context != null && sessionAction != null && tag != null) {
            if (sessionAction.getRemJSONObject().length() != 0) {
                if (!sessionReports.containsKey(tag)) {
                    sessionReports.put(tag, new REMReport(new PrimaryAppParams.Builder()
                            .flow(tag)
                            .flowcomponent("login")
                            .authparams(RunTimeVariables.getInstance().getOauthParams())
                            .transid(RunTimeVariables.getInstance().getTransId())
                            .build()));
                }
                sessionReports.get(tag).sessionActions.add(sessionAction);
                try {
                    // prepareRemReport returns the stored entry itself, so this also refreshes the
                    // stored params, including a new SDK id, each time an action is added.
                    REMReport report = prepareRemReport(context, getPrimaryAppParams(tag), tag);
                    REMPrefs.getInstance()
                            .writeString(KEY_PREFS_BACKUP_REM_REPORT + tag, report.convertToJsonString());
                } catch (Exception e) {
                    AsdkLog.e(e);
                }
            }
        } else {
            AsdkLog.e("This should not happen. Null value parameters.");
        }
    }

    /**
     * Updates primary application parameters and prepares the report to be sent
     *
     * @param context  - Android Application Context
     * @throws ASDKException
     */
    public static synchronized void generateRemReport(Context context, final String transID, String flow) throws ASDKException {
        // For a flow that is not in the map, getPrimaryAppParams returns an unstored object, but
        // the overload below returns early in that case anyway.
        generateRemReport(context, getPrimaryAppParams(flow), transID, flow);
    }

    /**
     * Nothing is sent without a context, a report for the flow, or at least one session action.
     * Otherwise the report is completed by prepareRemReport and passed to sendRemReport, which
     * removes the flow's entry.
     */
    public static synchronized void generateRemReport(Context context, PrimaryAppParams myParams, final String transID, String flow) throws ASDKException {
        if (context == null) {
            return;
        }
        if (!sessionReports.containsKey(flow)) {
            AsdkLog.d("remReport map does not contain the flow specified, report not generated");
            return;
        }
        if (sessionReports.get(flow).sessionActions.isEmpty()) {
            AsdkLog.d("Session actions list is empty, report not generated");
            return;
        }
        sendRemReport(context, prepareRemReport(context, myParams, flow), transID, flow);
    }

    /**
     * If the tag is in the map, the passed params are ignored and the stored report's params are
     * filled, created first if null. Otherwise a new report is built around the passed params and
     * is not added to the map. Each call stamps a new random SDK id and sets the end time to the
     * current network or system time in UTC.
     */
    public static synchronized REMReport prepareRemReport(Context context, PrimaryAppParams myParams, String tag) throws ASDKException {
        REMReport reportTemp;
        if (!sessionReports.containsKey(tag)) {
            reportTemp = new REMReport(myParams);
        } else {
            reportTemp = sessionReports.get(tag);
            if (reportTemp.primaryAppParams == null) {
                reportTemp.primaryAppParams = new PrimaryAppParams();
            }
            myParams = reportTemp.primaryAppParams;
        }
        myParams.setNETWORKTYPE(NetworkUtils.isWifi() ? "wifi" : "mobile");
        // If getPackageInfo throws NameNotFoundException, every setter after the network type is
        // skipped, and those fields keep their earlier values.
        try {

            myParams.setAPPVERSION(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            if (RunTimeVariables.getInstance().getTransId() != null) {
                myParams.setTRANSID(RunTimeVariables.getInstance().getTransId());
            } else {
                // With no runtime transaction id, the value already in the params is kept.
                myParams.setTRANSID(myParams.getTRANSID());
            }
            myParams.setSDKID(UUID.randomUUID().toString());
            // An auth-params client_id is used only when it is non-empty. With {"client_id": ""}
            // or no auth params, the runtime client id is used instead.
            String myClientId = myParams.getAUTHPARAMS() != null
                    ? (String) myParams.getAUTHPARAMS().get("client_id")
                    : null;
            myParams.setCLIENTID(
                    myClientId != null && !myClientId.isEmpty()
                            ? myClientId
                            : RunTimeVariables.getInstance().getClientId());
            myParams.setTRANSEND(formatTimestamp(NetworkTime.getInstance().getSystemOrCachedTime()));
            myParams.setAPPNAME(DeviceUtils.getAppName(context));
            myParams.setMICROSERVICEENV(RunTimeVariables.getInstance().getEnvironment().toLowerCase());
            String flowComponent = myParams.getFLOWCOMPONENT();
            // For flow component "dat" the keep-me-logged-in field is not touched and keeps any
            // earlier value.
            if (!"dat".equals(flowComponent)) {
                myParams.setKEEPMELOGGEDIN(String.valueOf(RunTimeVariables.getInstance().isKeepMeLogin()));
            }
            myParams.setISDEVICEBIOCAPABLE(String.valueOf(BasUtils.isBioCapabale()));
            myParams.setISDEVICEBIOENROLLED(String.valueOf(BasUtils.isBioEnrolled()));
            myParams.setISDEVICEBIOREGISTERED(String.valueOf(RunTimeVariables.getInstance().isBioRegistered()));
            myParams.setBIOMETRYTYPE(BasUtils.getBioMetricType().toLowerCase());
            myParams.setISPUSHNOTIFICATIONENABLED(String.valueOf(DeviceUtils.isPushNotificationEnabled(context)));
        } catch (PackageManager.NameNotFoundException e) {
            AsdkLog.e(e);
        }

        reportTemp.primaryAppParams = myParams;
        return reportTemp;
    }

    /**
     * Builds the session action body response
     *
     * @param builder         - SessionAction Builder
     * @param apiResponseBody - API endpoint HTTP response body
     * @param requestBody     - API Request Body
     * @param endTime         - API Call end time
     * @return SessionAction
     * @throws ASDKException
     */
    public static SessionAction buildApiResponseBody(SessionAction.Builder builder, String apiResponseBody, String requestBody, long endTime, String apiRoute, String flow) throws ASDKException {
        // The end time is added only once the body parses as JSON. A non-empty error_description
        // or errorCode marks an error. In that case "error", or else "statusCode", becomes
        // apiErrorCode, the full response and the parsed request are attached, and
        // updateErrorMessage copies the messages into the flow's params. Otherwise only
        // sessionNumber and uuid are taken, with "uuid" chosen over "user_id". A body that is not
        // JSON lands in the catch and is kept as a raw string without the end-time stamp.
        try {
            JSONObject responseBodyObject = new JSONObject(apiResponseBody);
            SessionAction sessionAction;
            builder.addTimestamp("apiEndTime", endTime);
            if ((responseBodyObject.has("error_description") && responseBodyObject.getString("error_description") != null && !responseBodyObject.getString("error_description").isEmpty()) ||
                    (responseBodyObject.has("errorCode") && responseBodyObject.getString("errorCode") != null && !responseBodyObject.getString("errorCode").isEmpty())) {
                if (responseBodyObject.has("error")) {
                    builder.addExtraAction(new Pair<>("apiErrorCode", responseBodyObject.getString("error")));
                } else if (responseBodyObject.has("statusCode")) {
                    builder.addExtraAction(new Pair<>("apiErrorCode", responseBodyObject.getString("statusCode")));
                }
                builder.addExtraActionWithJsonInnerAction("apiResponseBody", "responseBody", responseBodyObject);
                try {
                    // A request body that is not JSON is skipped here and does not stop the
                    // response from being recorded.
                    builder.addExtraActionWithJsonInnerAction("apiRequest", "requestBody", new JSONObject(requestBody));
                } catch (Exception e) {
                    AsdkLog.d("unable to parse request to json.");
                }
                updateErrorMessage(apiResponseBody, apiRoute, flow);
            } else {
                if (responseBodyObject.has("session_number")) {
                    builder.addExtraActionWithInnerAction("apiResponseBody", "sessionNumber", responseBodyObject.getString("session_number"));
                }
                if (responseBodyObject.has("uuid")) {
                    builder.addExtraActionWithInnerAction("apiResponseBody", "uuid", responseBodyObject.getString("uuid"));
                } else if (responseBodyObject.has("user_id")) {
                    builder.addExtraActionWithInnerAction("apiResponseBody", "uuid", responseBodyObject.getString("user_id"));
                }
            }
            sessionAction = builder.build();

            return sessionAction;
        } catch (JSONException e) {
            // The response is not a JSON, so just save it as string
            return builder.addExtraActionWithInnerAction("apiResponseBody", "response", apiResponseBody).build();
        }
    }

    /**
     * The route, provider, HTTP status and start and end times are always recorded. The first
     * entry of the status error list decides the outcome. With errors, the flow's params are
     * marked failed, and the failure reason reads like "/v1/login API returned: <description>".
     * With no errors, the params are marked success and the three message fields are cleared. Any
     * exception, such as a request body that is not JSON, is logged and null is returned, even
     * though the params may already have changed.
     */
    public static SessionAction buildApiResponseBody(RemApiDetails remApiDetails) {
        SessionAction sessionAction = null;
        try {
            ApiResponse apiResponse = remApiDetails.getApiResponse();
            SessionAction.Builder actionBuilder = new SessionAction.Builder()
                    .addExtraAction(
                            new Pair<>("apiRoute", remApiDetails.getGeneralRequest().getUrl()),
                            new Pair<>("apiProvider", remApiDetails.getApiProvider()),
                            new Pair<>("apiHttpStatus", String.valueOf(apiResponse.getStatus().getCode())))
                    .addTimestamp("apiStartTime", remApiDetails.getApiStartTime())
                    .addTimestamp("apiEndTime", remApiDetails.getApiEndTime());

            ArrayList<com.valsaro.commonssdk.models.Error> errors = apiResponse.getStatus().getError();
            // For a flow with no report in the map, this is an unstored object, so the status and
            // message changes below are lost.
            PrimaryAppParams primaryAppParams = getPrimaryAppParams(remApiDetails.getFlowName());
            if (errors != null && !errors.isEmpty()) {
                actionBuilder.addExtraAction(new Pair<>("apiErrorCode", errors.get(0).getCode()));
                primaryAppParams.setStatus("failed");
                primaryAppParams.setSYSTEMMESSAGE(errors.get(0).getCode());
                primaryAppParams.setUSERMESSAGE(errors.get(0).getDescription());
                primaryAppParams.setFAILUREREASON(getUriFromURL(remApiDetails.getGeneralRequest().getUrl())
                        + " API returned: " + errors.get(0).getDescription());
                final JSONObject responseBody = new JSONObject(new JsonMapper().toJson(apiResponse));
                actionBuilder.addExtraActionWithJsonInnerAction("apiResponseBody", "responseBody", responseBody);
                final JSONObject requestBody = new JSONObject(remApiDetails.getGeneralRequest().getBody());
                // Only a "password" key directly under "data" is removed before the request is
                // attached. Fields at any other level stay.
                final JSONObject requestData = requestBody.optJSONObject("data");
                if (requestData != null) {
                    requestData.remove("password");
                }
                actionBuilder.addExtraActionWithJsonInnerAction("apiRequest", "requestBody", requestBody);
            } else {
                primaryAppParams.setStatus("success");
                primaryAppParams.setSYSTEMMESSAGE(null);
                primaryAppParams.setUSERMESSAGE(null);
                primaryAppParams.setFAILUREREASON(null);
            }

            ResponseData apiResponseData = apiResponse.getData();
            if (apiResponseData != null) {
                // Added whenever the response has data, on the error path as well as on success.
                actionBuilder.addExtraActionWithInnerAction("apiResponseBody", "sessionNumber", apiResponseData.getSessionNumber());

                actionBuilder.addExtraActionWithInnerAction("apiResponseBody", "uuid", apiResponseData.getUserId());
            }
            sessionAction = actionBuilder.build();
        } catch (Exception e) {
            AsdkLog.e(e);
        }
        return sessionAction;
    }

    /**
     * Processes the responseBody to extract the relevant information for the generic login services
     *
     * @param builder
     * @param apiResponseBody
     */
    public static void processLoginBodyResponse(SessionAction.Builder builder, String apiResponseBody) {
        // Goes down one level into "token", or else into "authorization_code_response", before
        // looking for session_number and uuid or user_id. For {"token": {"uuid": "u1"}}, "u1" is
        // recorded as uuid. Parse errors are only logged, and any values already added stay on the
        // builder.
        try {
            JSONObject responseBodyObject = new JSONObject(apiResponseBody);
            if (responseBodyObject.has("token")) {
                responseBodyObject = responseBodyObject.getJSONObject("token");
            } else if (responseBodyObject.has("authorization_code_response")) {
                responseBodyObject = responseBodyObject.getJSONObject("authorization_code_response");
            }
            if (responseBodyObject.has("session_number")) {
                builder.addExtraActionWithInnerAction("apiResponseBody", "sessionNumber", responseBodyObject.getString("session_number"));
            }
            if (responseBodyObject.has("uuid")) {
                builder.addExtraActionWithInnerAction("apiResponseBody", "uuid", responseBodyObject.getString("uuid"));
            } else if (responseBodyObject.has("user_id")) {
                builder.addExtraActionWithInnerAction("apiResponseBody", "uuid", responseBodyObject.getString("user_id"));
            }

        } catch (JSONException | ASDKException e) {
            AsdkLog.e(e.getMessage());
        }
    }

    /**
     * Unlike the three-argument version, the status is set to failed only when "error" or
     * "error_code" is present. Otherwise the system message becomes "AndroidSystemException" and
     * the status is left as it was. A fixed user message replaces a missing description. The flow
     * must already be in sessionReports, because the last step dereferences its entry.
     */
    @Deprecated
    public static void updateErrorMessage(String apiResponseBody, String flow) {
        try {
            JSONObject responseBodyObject = new JSONObject(apiResponseBody);
            PrimaryAppParams primaryAppParams = getPrimaryAppParams(flow);

            if (responseBodyObject.has("error") && responseBodyObject.getString("error") != null && !responseBodyObject.getString("error").isEmpty()) {
                primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("error"));
                primaryAppParams.setStatus("failed");
            } else if (responseBodyObject.has("error_code") && responseBodyObject.getString("error_code") != null && !responseBodyObject.getString("error_code").isEmpty()) {
                primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("error_code"));
                primaryAppParams.setStatus("failed");
            } else {
                primaryAppParams.setSYSTEMMESSAGE("AndroidSystemException");
            }

            if (responseBodyObject.has("error_description") && responseBodyObject.getString("error_description") != null && !responseBodyObject.getString("error_description").isEmpty()) {
                primaryAppParams.setUSERMESSAGE(responseBodyObject.getString("error_description"));
            } else {
                primaryAppParams.setUSERMESSAGE("Exception was captured but a message was not provided.");
            }

            sessionReports.get(flow).primaryAppParams = primaryAppParams;
        } catch (JSONException e) {
            AsdkLog.e("Exception : %s", e.getMessage());
        }
    }

    /**
     * If the flow has no report, one is created with the same defaults as addSessionAction. The
     * status is set to failed before parsing, so even a body that is not JSON leaves it failed.
     * The system message comes from error, error_code or errorCode, in that order, or null. The
     * user message and failure reason come from error_description or errorDescription. For
     * {"error": "invalid_grant", "error_description": "Bad"} with route "/token", this gives
     * "invalid_grant", "Bad" and "/token API returned: Bad". With no description, the user message
     * is null and the failure reason is unchanged.
     */
    public static void updateErrorMessage(String apiResponseBody, String apiRoute, String flow) {
        try {
            if (!sessionReports.containsKey(flow)) {
                sessionReports.put(flow, new REMReport(new PrimaryAppParams.Builder()
                        .flow(flow)
                        .flowcomponent("login")
                        .authparams(RunTimeVariables.getInstance().getOauthParams())
                        .transid(RunTimeVariables.getInstance().getTransId())
                        .build()));
            }
            PrimaryAppParams primaryAppParams = getPrimaryAppParams(flow);
            primaryAppParams.setStatus("failed");
            JSONObject responseBodyObject = new JSONObject(apiResponseBody);

            if (responseBodyObject.has("error") && responseBodyObject.getString("error") != null && !responseBodyObject.getString("error").isEmpty()) {
                primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("error"));
            } else if (responseBodyObject.has("error_code") && responseBodyObject.getString("error_code") != null && !responseBodyObject.getString("error_code").isEmpty()) {
                primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("error_code"));
            } else if (responseBodyObject.has("errorCode") && responseBodyObject.getString("errorCode") != null && !responseBodyObject.getString("errorCode").isEmpty()) {
                primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("errorCode"));
            } else {
                primaryAppParams.setSYSTEMMESSAGE(null);
            }

            if (responseBodyObject.has("error_description") && responseBodyObject.getString("error_description") != null && !responseBodyObject.getString("error_description").isEmpty()) {
                primaryAppParams.setUSERMESSAGE(responseBodyObject.getString("error_description"));
                primaryAppParams.setFAILUREREASON(apiRoute + " API returned: " + responseBodyObject.getString("error_description"));
            } else if (responseBodyObject.has("errorDescription") && responseBodyObject.getString("errorDescription") != null && !responseBodyObject.getString("errorDescription").isEmpty()) {
                primaryAppParams.setUSERMESSAGE(responseBodyObject.getString("errorDescription"));
                primaryAppParams.setFAILUREREASON(apiRoute + " API returned: " + responseBodyObject.getString("errorDescription"));
            } else {
                primaryAppParams.setUSERMESSAGE(null);
            }

            // getPrimaryAppParams already returned the stored object, so this puts the same
            // instance back.
            sessionReports.get(flow).primaryAppParams = primaryAppParams;
        } catch (JSONException e) {
            AsdkLog.e("Exception : %s", e.getMessage());
        }
    }


    /**
     * Builds the session action body response
     *
     * @param builder         - SessionAction Builder
     * @param apiResponseBody - API endpoint HTTP response body
     * @param requestBody     - API Request Body
     * @param statusCode      - API endpoint HTTP request status code
     * @param endTime         - API Call end time
     * @param apiRoute        - API endpoint called
     * @return SessionAction
     * @throws ASDKException
     */
    public static SessionAction processConfigServiceREM(SessionAction.Builder builder, String apiResponseBody, String requestBody, String statusCode, long endTime, String apiRoute, String flow) throws ASDKException {
        // The status code is compared as the string "200". On success only the end time is added
        // and the flow is marked success. On any other status the response and request bodies are
        // attached. An error_description is handled by updateErrorMessage. A systemMessage instead
        // sets the params here and reads "code" and "userMessage", and a missing one throws
        // JSONException into the catch, which appends the raw body as well. If neither key is
        // present, the params are not changed.
        try {
            PrimaryAppParams primaryAppParams;
            JSONObject responseBodyObject = new JSONObject(apiResponseBody);
            builder.addTimestamp("apiEndTime", endTime);
            if (statusCode.equals("200")) {
                primaryAppParams = getPrimaryAppParams(flow);
                primaryAppParams.setStatus("success");
            } else {
                builder.addExtraActionWithJsonInnerAction("apiResponseBody", "responseBody", responseBodyObject);
                if (requestBody != null) {
                    builder.addExtraActionWithJsonInnerAction("apiRequest", "requestBody", new JSONObject(requestBody));
                }
                if (responseBodyObject.has("error_description") && responseBodyObject.getString("error_description") != null && !responseBodyObject.getString("error_description").isEmpty()) {
                    if (responseBodyObject.has("error")) {
                        builder.addExtraAction(new Pair<>("apiErrorCode",
                                responseBodyObject.getString("error")));
                    } else if (responseBodyObject.has("statusCode")) {
                        builder.addExtraAction(new Pair<>("apiErrorCode", responseBodyObject.getString("statusCode")));
                    }
                    updateErrorMessage(apiResponseBody, apiRoute, flow);
                } else if (responseBodyObject.has("systemMessage") && responseBodyObject.getString("systemMessage") != null && !responseBodyObject.getString("systemMessage").isEmpty()) {
                    builder.addExtraAction(new Pair<>("apiErrorCode", responseBodyObject
                            .getString("code")));
                    primaryAppParams = getPrimaryAppParams(flow);
                    primaryAppParams.setSYSTEMMESSAGE(responseBodyObject.getString("systemMessage"));
                    primaryAppParams.setUSERMESSAGE(responseBodyObject.getString("userMessage"));
                    primaryAppParams.setFAILUREREASON(apiRoute + " API returned: " + responseBodyObject.getString("userMessage"));
                    primaryAppParams.setStatus("failed");
                    REMReport flowReport = sessionReports.get(flow);
                    if (flowReport != null) {
                        flowReport.primaryAppParams = primaryAppParams;
                    }
                }
            }
            return builder.build();
        } catch (JSONException e) {
            // The response is not a JSON, so just save it as string
            return builder.addExtraActionWithInnerAction("apiResponseBody", "response", apiResponseBody).build();
        }
    }


    /**
     * Stamps the start time and replaces any report already held for the flow, dropping its
     * session actions. The new report is then prepared and backed up. Failures, such as null
     * params, are only logged.
     */
    public static void startNewRemReportFlow(Context context, String flowType, PrimaryAppParams authParams) {
        try {
            authParams.setTRANSSTART(formatTimestamp(NetworkTime.getInstance().getSystemOrCachedTime()));
            sessionReports.put(flowType, new REMReport(authParams));
            REMReport report = prepareRemReport(context, authParams, flowType);
            REMPrefs.getInstance()
                    .writeString(KEY_PREFS_BACKUP_REM_REPORT + flowType, report.convertToJsonString());
        } catch (Exception e) {
            AsdkLog.e(e);
        }
    }

    /**
     * Uses ISO 8601 in UTC with milliseconds, and X prints "Z" for UTC. 0 gives
     * "1970-01-01T00:00:00.000Z". A new formatter is built on each call, so no SimpleDateFormat
     * instance, which is not thread-safe, is shared between callers.
     */
    public static String formatTimestamp(final long timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        AsdkLog.v("Formatted time to: " + formatter.format(timeStamp));
        return formatter.format(timeStamp);
    }

    /**
     * Walks storedReportFlows in order and starts a resend of each flow that has a backup. It
     * returns the last backup found, or null when there is none or an argument is null. Backups
     * are deleted only when a response later clears them, so ones that fail again remain for the
     * next call.
     */
    public static synchronized String getReportIfStored(Context context, String transactionId) {
        String report = null;
        if (context != null && transactionId != null) {
            for (String flow : storedReportFlows) {
                REMPrefs envPrefs = REMPrefs.getInstance();
                if (envPrefs.contains(KEY_PREFS_BACKUP_REM_REPORT + flow)) {
                    report = envPrefs.readString(KEY_PREFS_BACKUP_REM_REPORT + flow, null);
                    GenerateRemReport.sendRemReport(context, report, transactionId, flow);
                    AsdkLog.i("Stored Rem Report: \n%s", report);
                }
            }
        }
        return report;
    }

    /**
     * A utility method to get the current flow data
     *
     * @param flow - flow filter
     * @return {@link PrimaryAppParams} PrimaryAppParams
     */
    public static PrimaryAppParams getPrimaryAppParams(final String flow) {
        // Returns the stored params object, created if it is null, so setters on it change the
        // report that will be sent. For an unknown flow a fresh object is returned and stored
        // nowhere.
        REMReport remReport = sessionReports.get(flow);
        PrimaryAppParams primaryAppParams;
        if (remReport != null) {
            if (remReport.primaryAppParams == null) {
                remReport.primaryAppParams = new PrimaryAppParams();
            }
            primaryAppParams = remReport.primaryAppParams;
        } else {
            primaryAppParams = new PrimaryAppParams();
        }
        return primaryAppParams;
    }

    public static void setCurrentRemFlowPrimaryAppParams(PrimaryAppParams primaryAppParams) {
        currentFlowParams = primaryAppParams;
    }

    public static PrimaryAppParams getCurrentRemFlowPrimaryAppParams() {
        return currentFlowParams;
    }

    public static void clearCurrentRemFlowPrimaryAppParams() {
        currentFlowParams = null;
    }

    /**
     * A utility method to get session actions
     *
     * @param flow - flow filter
     * @return {@link List}  the list of actions
     */
    public static synchronized List<SessionAction> getSessionActions(final String flow) {
        // Returns the report's own list, not a copy. For an unknown flow it returns a new empty
        // list, so changes to that list go nowhere.
        List<SessionAction> sessionActions = new ArrayList<>();
        if (sessionReports.containsKey(flow)) {
            sessionActions = sessionReports.get(flow).sessionActions;
        }
        return sessionActions;
    }

    /**
     * Modifies the url to return only the endpoint
     *
     * @param url
     * @return
     */
    public static String getUriFromURL(String url) {

        try {
            url = Uri.decode(url);
            URL myURL = new URL(url);
            String authority = myURL.getAuthority();
            int authIndex = url.indexOf(authority);

            return url.substring(authIndex + authority.length());
        } catch (MalformedURLException e) {
            AsdkLog.e(e, "while trying to create URL object for %s", url);
        }

        return url;
    }


    /**
     * Searches from the newest action back to the oldest and returns the first non-empty value for
     * the key. It returns "" when there is no such value or no actions.
     */
    public static synchronized String getExtraActionFromLastSessionAction(final String flow, final String key) {
        String extraAction = "";
        List<SessionAction> sessionActions = GenerateRemReport.getSessionActions(flow);
        for (int i = sessionActions.size() - 1; i >= 0; i--) {
            SessionAction action = sessionActions.get(i);
            extraAction = action.getExtraActionString(key);
            if (!extraAction.isEmpty()) {
                break;
            }
        }
        return extraAction;
    }

    /**
     * Returns the dat_token backup JSON and deletes it from prefs, so a second call returns "". It
     * returns "" when no backup exists.
     */
    public static String isDatRemStored(Context context) throws ASDKException {
        REMPrefs envPrefs = REMPrefs.getInstance();
        String remStored = "";
        AsdkLog.d("Contains stored dat rem " + envPrefs.contains(KEY_PREFS_BACKUP_REM_REPORT
                + "dat_token"));
        if (envPrefs.contains(KEY_PREFS_BACKUP_REM_REPORT + "dat_token")) {
            remStored = envPrefs.readString(KEY_PREFS_BACKUP_REM_REPORT + "dat_token", null);
            envPrefs.remove(KEY_PREFS_BACKUP_REM_REPORT + "dat_token");
        }
        return remStored;
    }

    /**
     * The failure reason is the top stack frame, or a fixed text when the trace is empty. The
     * system message is the ASDKException code, or else the simple class name, and the user
     * message is the throwable's message.
     */
    public static void handleUncaughtException(PrimaryAppParams primaryAppParams, SessionAction.Builder actionBuilder, Throwable t, long endTime) {
        String errorMessage;
        if (t.getStackTrace().length > 0) {
            errorMessage = String.valueOf(t.getStackTrace()[0]);
        } else {
            errorMessage = "Crash stack trace is empty";
        }
        primaryAppParams.setStatus("failed");
        primaryAppParams.setFAILUREREASON(errorMessage);

        String errorCode = t.getClass().getSimpleName();
        String failureDescription;
        if (t instanceof ASDKException) {
            errorCode = ((ASDKException) t).getCode();
            failureDescription = t.getMessage();
            primaryAppParams.setSYSTEMMESSAGE(errorCode);
            primaryAppParams.setUSERMESSAGE(failureDescription);
        } else {
            primaryAppParams.setSYSTEMMESSAGE(errorCode);
            primaryAppParams.setUSERMESSAGE(t.getMessage());
        }
    }

    /**
     * Receive a checked exception and customize its report information.
     *
     * @param actionBuilder
     * @param t             - Throwable
     * @param endTime       - long from the end time
     */
    public static void handleCheckedException(SessionAction.Builder actionBuilder, Throwable t, long endTime) {
        // "MISSING_FLOW" normally has no report, so the params changes go to an unstored object
        // and only the action builder keeps the details, unless a report was stored under that
        // name.
        handleCheckedException(actionBuilder, t, endTime, "MISSING_FLOW");
    }

    /**
     * The flow is marked failed even when the throwable is null. The messages are filled only when
     * no failure reason is recorded yet, so the first failure of a flow is kept. With route
     * "/v1/token", message "timeout" and frame F, the reason is "/v1/token API returned: timeout.
     * At: F". Without a route, the prefix is empty and no apiErrorCode is added.
     */
    public static void handleCheckedException(SessionAction.Builder actionBuilder, Throwable t, long endTime, String tag) {
        PrimaryAppParams primaryAppParams = getPrimaryAppParams(tag);
        primaryAppParams.setStatus("failed");
        if (t != null) {
            primaryAppParams = getPrimaryAppParams(tag);
            String currentFAILUREREASON = primaryAppParams.getFAILUREREASON();
            if (currentFAILUREREASON == null || currentFAILUREREASON.isEmpty()) {
                String errorCode = t.getClass().getSimpleName();
                String errorFailure = t.getMessage() != null ? t.getMessage() : "";
                String failureReason = "";
                StackTraceElement[] stackTrace = t.getStackTrace();

                // The failure location is the first stack frame whose text starts with
                // "com.valsaro". If there is none, the reason ends with an empty "At: ".
                for (StackTraceElement stackTraceElement : stackTrace) {
                    if (stackTraceElement.toString().startsWith("com.valsaro")) {
                        failureReason = stackTraceElement.toString();
                        break;
                    }
                }

                AsdkLog.e("CheckedException Stacktrace: " + Arrays.toString(stackTrace));

                String apiRoute = (String) actionBuilder.getExtraActionValue("apiRoute");

                // An ASDKException supplies its own code, which replaces the class name as system
                // message and apiErrorCode.
                if (t instanceof ASDKException) {
                    errorCode = ((ASDKException) t).getCode();
                    errorFailure = t.getMessage() != null ? t.getMessage() : "";
                } else if (t instanceof Exception) {
                    errorFailure = t.getMessage() != null ? t.getMessage() : "";
                }
                String errorPrefix = "";

                if (apiRoute != null) {
                    String uriFromURL = getUriFromURL(apiRoute);
                    errorPrefix = uriFromURL
                            + " API returned: ";
                }

                failureReason = errorPrefix + errorFailure + ". At: " + failureReason;

                if (!errorPrefix.isEmpty()) {
                    actionBuilder.addExtraAction(new Pair<>("apiErrorCode", errorCode));
                }
                primaryAppParams.setSYSTEMMESSAGE(errorCode);
                primaryAppParams.setUSERMESSAGE(errorFailure);
                primaryAppParams.setFAILUREREASON(failureReason);
            }
            //check that the last crash hasn't been stored yet
            String crashStackTraceBase64 = android.util.Base64.encodeToString(Log.getStackTraceString(t).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // The Base64 of the full trace is compared with the newest non-empty
            // crashCallStackTrace value in the flow's actions. An equal value means the crash
            // action is not added a second time.
            String lastSavedStackTrace = getExtraActionFromLastSessionAction(tag, "crashCallStackTrace");
            if (!crashStackTraceBase64.equals(lastSavedStackTrace)) {
                actionBuilder.addCrashAction(t, endTime);
            }
        }
    }
}
