/*
 * Helpers for the RAS sign-in flow that turn server JSON responses into auth-code and access-token
 * models and store the session, user id and tokens they carry. A user is either a normal user,
 * whose data goes to RasPrefs under fixed keys, or a NotMe user (RunTimeVariables.isNotMeUser),
 * whose session, id and token are held only in RunTimeVariables, and the storing steps branch on
 * that flag. The two parseRas... methods are the main path: they parse the body, call
 * jsonToAuthCode or jsonToRasAccessToken, store the user id through storeUserInput or
 * storeUserIdFromJson, record the session id and TTL, and then turn error conditions into
 * exceptions. The isSession... methods later compare a stored TTL, parsed by stringToDate, against
 * network time. The static rasPrefs field is shared state: isSessionValid(Context) and
 * isSessionTtlEmpty fill it, release clears it, and clearSession and
 * updateAccessTokenWithFirstName expect it to be set already.
 */
package com.valsaro.ras.utils;

import app.auth.ErrorMapper;
import app.auth.FirstNameObserver;
import app.auth.ResponseMapper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.PendingNotificationResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.models.UserInput;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.ntp.TimeManagerRepo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.commonssdk.utils.JsonUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.profile.ProfileTaskImpl;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import json.JsonMapper;

public class Utility {
    public static final String KEY_PENDING_PUSH_NOTIFICATIONS = "pendingPushNotifications";
    public static final String KEY_TOKEN = "token";
    /**
     * Raw JSON text for a status of 303 as it appears in a response body, with the key quoted and
     * no spaces around the colon.
     */
    public static final String SPRINT_USER_STATUS_303 = "\"statusCode\":303";
    /**
     * One shared parser that jsonToAuthCode and jsonToRasAccessToken use to build their model
     * objects.
     */
    public static final JsonUtils jsonUtils = new JsonUtils();
    /**
     * Clock read by the TTL checks below; sessionExpirationRemaining maps its
     * TimeNotAvailableException to 0.
     */
    public static final NetworkTime networkTime = NetworkTime.Companion.getInstance("time.google.com");
    /**
     * Null until isSessionValid(Context) or isSessionTtlEmpty assigns it. release resets it, so
     * the next of those calls fetches RasPrefs.getInstance again. clearSession and
     * updateAccessTokenWithFirstName read it directly, so one of the assigning calls must run
     * before them.
     */
    public static RasPrefs rasPrefs = null;

    /**
     * Adds app, language, SDK and device fields to the JSON from DeviceUtils.buildDeviceJson and
     * returns that same object, so the base device JSON and the result are one instance. A
     * JSONException from any put becomes a PARSE system exception.
     */
    public static JSONObject buildDeviceMoreDetailsJson(Context context) throws ASDKException {
        JSONObject deviceJson = DeviceUtils.buildDeviceJson(context);
        JSONObject deviceMoreDetails = null;
        try {
            deviceMoreDetails = deviceJson;
            deviceMoreDetails.put("app_pkg_id", "com.valsaro.asdk");
            // The language value comes from AppLocale for the language currently set in
            // RunTimeVariables.
            deviceMoreDetails.put("lang", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            deviceMoreDetails.put("sdk_name", "asdk");
            String deviceName = Build.DEVICE;
            // Device names are capped at 50 characters: a 60-character name keeps its first 50,
            // then trim drops trailing spaces, so the stored value can be shorter than 50.
            if (deviceName.length() > 50) {
                deviceName = deviceName.substring(0, 50).trim();
            }
            deviceMoreDetails.put("device_name", deviceName);
            deviceMoreDetails.put("make", Build.MANUFACTURER);
            // The network type is read at call time, so repeated calls can report different
            // values.
            deviceMoreDetails.put("network", NetworkUtils.getNetworkType().getNetworkType());
            deviceMoreDetails.put("type", "Mobile");

        } catch (JSONException e) {
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
        return deviceMoreDetails;
    }


    /**
     * Only drops the static reference; nothing stored in the preferences is removed.
     */
    public static void release() {
        if (rasPrefs != null) {
            rasPrefs = null;
        }
    }

    /**
     * Resets the NotMe state in RunTimeVariables: the flag goes false and the session TTL, session
     * id and access token become empty strings, so isSessionValid(Context) and isSessionTtlEmpty
     * then take the normal-user path.
     */
    public static void clearNotMeUser() {
        RunTimeVariables.getInstance().setNotMeUser(false);
        RunTimeVariables.getInstance().setNotMeSessionTtl("");
        RunTimeVariables.getInstance().setNotMeSessionId("");
        RunTimeVariables.getInstance().setNotMeAccessToken("");
    }

    /**
     * Removes the normal user's session id and TTL keys, after which isSessionValid(Context)
     * returns false and isSessionTtlEmpty returns true for a normal user. Uses the static
     * rasPrefs, which must already be assigned.
     */
    public static void clearSession() throws ASDKException {
        rasPrefs.remove("com.valsaro.rassdk_session_id");
        rasPrefs.remove("com.valsaro.rassdk_session_ttl");
    }


    /**
     * Seconds from now until the TTL string, with network or cached time as now. A TTL 90,500 ms
     * ahead gives 90 because integer division truncates, and a past TTL gives a negative number.
     * An unparseable TTL or unavailable time returns 0, which is the same value as a TTL that has
     * just been reached.
     */
    public static long sessionExpirationRemaining(Context context, String ttlString) {
        long ttlTime;

        try {
            long currentValue = networkTime.getSystemOrCachedTime();
            final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
            // Locale.US lets the English day and month abbreviations in the TTL parse whatever the
            // device locale is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Date date = simpleDateFormat.parse(ttlString);
            ttlTime = date.getTime();

            long diffInSeconds = (ttlTime - currentValue) / 1000;
            return diffInSeconds;

        } catch (CustomException.TimeNotAvailableException | ParseException e) {
            return 0;
        }
    }

    /**
     * Builds the callback data from the top-level statusCode integer and urls array. If either key
     * is missing or has the wrong type, a PARSE system exception is raised, so callers only reach
     * this for status 303 bodies that are expected to carry both.
     */
    public static SprintUserCallBackData getSprintUserCallBackData(JSONObject jsonResposeObject) throws ASDKException {
        SprintUserCallBackData sprintUserCallBackData = null;
        try {
            int statusCode = jsonResposeObject.getInt("statusCode");
            JSONArray urls = jsonResposeObject.getJSONArray("urls");
            sprintUserCallBackData = new SprintUserCallBackData(statusCode, urls);
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
        return sprintUserCallBackData;
    }

    public static void storeUserIdFromJson(String jsonString, RasPrefs rasPrefs) throws ASDKException {

        // display types O and N prefer the email over the msisdn
        String displayType = RunTimeVariables.getInstance().getDisplayType();
        // The display type is compared without case, so lowercase o and n match too.
        boolean isEmailNotMe = (displayType != null && (displayType.equalsIgnoreCase("O") || displayType.equalsIgnoreCase("N")));
        try {
            // Example: display type N with an empty email and a set msisdn stores the msisdn
            // through the fallback below.
            JSONObject jsonObject = new JSONObject(jsonString);
            String userId = null;
            if (isEmailNotMe) {
                if (jsonObject.has("email")) {
                    userId = jsonObject.getString("email");
                }
            } else if (jsonObject.has("msisdn")) {
                userId = jsonObject.getString("msisdn");
            }
            // An empty preferred field counts as missing, so the other field is tried next.
            if (userId == null || userId.isEmpty()) {
                if (isEmailNotMe) {
                    if (jsonObject.has("msisdn")) {
                        userId = jsonObject.getString("msisdn");
                    }
                } else {
                    if (jsonObject.has("email")) {
                        userId = jsonObject.getString("email");
                    }
                }
            }
            // When neither field yields a value, nothing is stored and any earlier stored id
            // stays.
            if (userId != null && !userId.isEmpty()) {
                Utility.storeUserId(userId, rasPrefs);
            }
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
    }

    /**
     * Returns the JSON text that carries an actions key. That is the whole input when actions is
     * at the top level, otherwise the nested token object re-serialized, otherwise null. A token
     * value that is not an object raises a PARSE system exception. The parse methods treat a
     * non-empty result as a request for a web action.
     */
    public static String getWebAction(String jsonString) throws ASDKException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String actionString = null;
            if (jsonObject.has("actions")) {
                actionString = jsonString;
            } else if (jsonObject.has("token")) {
                JSONObject jsonObjectToken = (JSONObject) jsonObject.getJSONObject("token");
                if (jsonObjectToken.has("actions")) {
                    actionString = jsonObjectToken.toString();
                }

            }
            return actionString;
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
    }


    /**
     * NotMe counterpart of isSessionValid(String, String), reading the id and TTL from
     * RunTimeVariables instead of preferences. A null or empty session id is invalid without any
     * parsing. A non-empty id with a null or malformed TTL throws through stringToDate.
     */
    public static boolean isNotMeSessionValid() throws ASDKException {
        boolean isValid = false;
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        String sessionId = runTimeVariables.getNotMeSessionId();
        String sessionTtl = runTimeVariables.getNotMeSessionTtl();
        if (sessionId != null && sessionId.length() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date sessionDate = Utility.stringToDate(sdf, sessionTtl);
                long currentValue = networkTime.getSystemOrCachedTime();
                // A time of 0 or less from the network clock falls back to TimeManagerRepo's
                // current time.
                Date currentDate = (currentValue > 0) ? new Date(currentValue) : new Date(TimeManagerRepo.INSTANCE.getCurrentTime());
                // The comparison is strict, so a TTL equal to now counts as expired.
                isValid = sessionDate.after(currentDate);
            } catch (ASDKException e) {
                AsdkLog.e(e);
                // The ASDKException from stringToDate is wrapped once more as a system exception
                // that keeps its message.
                throw ExceptionHandler.getInstance().getSystemException(e, e.getMessage());
            }
        }
        return isValid;
    }


    /**
     * Chooses the store by user type: NotMe users are checked from RunTimeVariables, and others
     * from preferences, which reassigns the static rasPrefs on each call. A normal user with no
     * stored id or no stored TTL gets false without any time lookup.
     */
    public static boolean isSessionValid(Context context) throws ASDKException {
        boolean result = false;
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        if (runTimeVariables.isNotMeUser()) {
            result = isNotMeSessionValid();
        } else {
            rasPrefs = RasPrefs.getInstance();
            String sessionId = rasPrefs.readString("com.valsaro.rassdk_session_id", null);
            String sessionTtl = rasPrefs.readString("com.valsaro.rassdk_session_ttl", null);
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(sessionTtl)) {
                result = isSessionValid(sessionId, sessionTtl);
            }
        }
        return result;
    }

    /**
     * Returns true only for a non-empty session id whose TTL, in the format below, lies after the
     * current network time. A null or empty id gives false.
     */
    public static boolean isSessionValid(String sessionId, String sessionTtl) throws ASDKException {
        boolean isValid = false;

        if (sessionId != null && sessionId.length() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date sessionDate = Utility.stringToDate(sdf, sessionTtl);
                long currentValue = networkTime.getSystemOrCachedTime();
                Date currentDate = (currentValue > 0) ? new Date(currentValue) : new Date(TimeManagerRepo.INSTANCE.getCurrentTime());
                isValid = sessionDate.after(currentDate);
            } catch (ASDKException e) {
                AsdkLog.e(e);
                throw ExceptionHandler.getInstance().getSystemException(e, e.getMessage());
            }
        }
        return isValid;
    }


    /**
     * Reports whether no TTL is recorded for the current user type. For a NotMe user, a null TTL
     * keeps the default true and an empty one also gives true. For a normal user, a missing or
     * empty preference gives true. The TTL is not parsed, so an expired TTL still counts as
     * present.
     */
    public static boolean isSessionTtlEmpty(Context context) throws ASDKException {

        boolean result = true;
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        if (runTimeVariables.isNotMeUser()) {
            String sessionTtl = RunTimeVariables.getInstance().getNotMeSessionTtl();
            if (sessionTtl != null) {
                result = sessionTtl.isEmpty();
            }
        } else {
            // Unlike isSessionValid(Context), this fetches the static store only when it is not
            // yet set.
            if (rasPrefs == null) {
                rasPrefs = RasPrefs.getInstance();
            }
            String sessionTtl = rasPrefs.readString("com.valsaro.rassdk_session_ttl", null);
            result = !(sessionTtl != null && !sessionTtl.isEmpty());
        }
        return result;
    }

    /**
     * Parses an auth code response and stores its JSON for normal users. A body with error or
     * error_description gives null and stores nothing, and callers read that null as a failed
     * response. isAccessToken picks the preference key, so a 203 token response is kept under the
     * access token key.
     */
    public static AuthCode jsonToAuthCode(String responseString, RasPrefs rasPrefs, boolean isAccessToken) throws ASDKException {
        AuthCode authCode = null;
        try {
            JSONObject jsonResposeObject = new JSONObject(responseString);  //converting the response string to JSON object
            boolean isError = (jsonResposeObject.has("error_description") || jsonResposeObject.has("error"));
            if (!isError) {
                // An authorization_code_response wrapper is unwrapped, and that inner text is both
                // parsed and stored instead of the outer body.
                if (jsonResposeObject.has("authorization_code_response")) {
                    responseString = jsonResposeObject.getString("authorization_code_response");
                }
                authCode = Utility.jsonUtils.fromAuthJson(responseString);
                RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                // NotMe users get the parsed object only; nothing is persisted for them here.
                if (!runTimeVariables.isNotMeUser()) {
                    String key = (isAccessToken) ? "com.valsaro.rassdk.accesstoken" : "com.valsaro.rassdk.authcode";
                    rasPrefs.writeString(key, responseString);
                }
            }
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
        return authCode;
    }

    /**
     * Parses an access token response and attaches any pending push notifications. It follows the
     * same null-on-error rule as jsonToAuthCode. When a token key exists, the stored text is the
     * inner token JSON.
     */
    public static AccessToken jsonToRasAccessToken(String responseString, RasPrefs rasPrefs) throws ASDKException {
        AccessToken rasAccessToken = null;

        try {
            JSONObject jsonResposeObject = new JSONObject(responseString);  //converting the response string to JSON object
            boolean isError = (jsonResposeObject.has("error_description") || jsonResposeObject.has("error"));
            if (!isError) {
                PendingNotificationResponse[] pendingNotificationResponses = null;
                if (jsonResposeObject.has(KEY_PENDING_PUSH_NOTIFICATIONS)) {
                    JsonMapper jsonMapper = new JsonMapper();
                    // The pendingPushNotifications value is read as a string and mapped into an
                    // array. Without the key, the token gets null notifications.
                    pendingNotificationResponses = (PendingNotificationResponse[]) jsonMapper.fromJson(jsonResposeObject.getString(KEY_PENDING_PUSH_NOTIFICATIONS), PendingNotificationResponse[].class);
                }
                if (jsonResposeObject.has(KEY_TOKEN)) {
                    responseString = jsonResposeObject.getString(KEY_TOKEN);
                }
                rasAccessToken = Utility.jsonUtils.fromAccessTokenJson(responseString);
                rasAccessToken.setPendingPushNotifications(pendingNotificationResponses);
                RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                if (!runTimeVariables.isNotMeUser()) {
                    String statusCode = rasAccessToken.getStatusCode();
                    // A 303 token is returned but not saved, which leaves any previously stored
                    // access token in place.
                    if (!("303").equals(statusCode)) {
                        rasPrefs.writeString("com.valsaro.rassdk.accesstoken", responseString);
                    }
                } else {
                    // For NotMe users the token text is held in memory whatever its status code.
                    runTimeVariables.setNotMeAccessToken(responseString);
                }
            }
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
        return rasAccessToken;
    }

    /**
     * Rewrites the stored access token with a new first name. It reads the JSON, re-parses it
     * through jsonToRasAccessToken, sets the name and writes the re-serialized token under the
     * same key. The re-parse can itself write that key, or for a NotMe user set the NotMe token,
     * before the final write. Needs the static rasPrefs to be assigned.
     */
    public static void updateAccessTokenWithFirstName(String name) throws ASDKException {
        String accessTokenJson = rasPrefs.readString("com.valsaro.rassdk.accesstoken", null);
        AccessToken accessToken = Utility.jsonToRasAccessToken(accessTokenJson, rasPrefs);
        if (accessToken != null) {
            accessToken.setFirstName(name);
            accessTokenJson = accessToken.toJsonString();
            rasPrefs.writeString("com.valsaro.rassdk.accesstoken", accessTokenJson);
        }
    }

    /**
     * Passes an httpResponseCode of -1, which skips setting a response code and can never match
     * the 401 or above-403 checks.
     */
    public static AuthCodeResponse parseRasAuthCodeResponse(String subscriberId, String responseString, List<SessionAction> facetWithErrorList, RasPrefs rasPrefs) throws Exception {
        return parseRasAuthCodeResponse(subscriberId, responseString, -1, facetWithErrorList, rasPrefs);
    }

    /**
     * Turns an auth code body into an AuthCodeResponse while storing its side data. The steps run
     * in this order: parse, build the model (which stores the auth code), store the user id and
     * session, set the fallback message, and then raise exceptions for the error cases. Because
     * storing comes before any exception, a 401 response still leaves those writes done.
     */
    public static AuthCodeResponse parseRasAuthCodeResponse(String subscriberId, String responseString, int httpResponseCode, List<SessionAction> facetWithErrorList, RasPrefs rasPrefs) throws Exception {
        JSONObject jsonResposeObject = null;
        AuthCodeResponse authCodeResponse = null;
        AuthCode authCode = null;

        try {
            jsonResposeObject = new JSONObject(responseString);
        } catch (JSONException e) {
            AsdkLog.e(e);
            // A body that is not JSON becomes a FALLBACK_LOGIN service exception with the HTTP
            // code as text, which is -1 from the short overload.
            throw ExceptionHandler.getInstance().getServiceException((ExceptionCode.FALLBACK_LOGIN), String.valueOf(httpResponseCode));
        }

        authCode = Utility.jsonToAuthCode(responseString, rasPrefs, false);
        boolean authCodeIsNull = (authCode == null);
        // The facet list is copied into the response, so the clear at the end empties only the
        // caller's list.
        authCodeResponse = new AuthCodeResponse(authCode, new ArrayList<SessionAction>(facetWithErrorList), Utility.getWebAction(responseString));
        if (!authCodeIsNull) {
            if (httpResponseCode > 0) {
                authCodeResponse.setResponseCode(httpResponseCode);
            }
            int responseCode = 0;
            boolean hasAction = (authCodeResponse.getAction() != null && !authCodeResponse.getAction().isEmpty());

            // A missing or empty statusCode parses as 0. A non-numeric one throws
            // NumberFormatException out of the method.
            responseCode = Integer.parseInt((authCode.getStatusCode() != null && !authCode.getStatusCode().isEmpty()) ? authCode.getStatusCode() : "0");
            String sessionId = authCode.getSsoSessionId();
            String sessionTtl = authCode.getSsoSessionTtl();
            String uuid = authCode.getUuid();
            UserInput userInput = authCodeResponse.getAuthCode().getUserInput();
            String user_input = authCodeResponse.getAuthCode().getUserInputString();
            // A structured user input with a non-empty msisdn or email wins over the user_input
            // string. Both paths use the same display-type preference.
            if (userInput != null && ((userInput.getMsisdn() != null && !userInput.getMsisdn().isEmpty()) || (userInput.getEmail() != null && !userInput.getEmail().isEmpty()))) {
                Utility.storeUserInput(userInput, rasPrefs);
            } else if (user_input != null && !user_input.isEmpty()) {
                Utility.storeUserIdFromJson(user_input, rasPrefs);
            }
            // Session data is only stored when the response carries no web action.
            if (!hasAction) {
                // Status 303 attaches callback data instead of storing the session.
                if (responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    SprintUserCallBackData sprintUserCallBackData = getSprintUserCallBackData(jsonResposeObject);
                    authCodeResponse.setSprintUserCallBackData(sprintUserCallBackData);
                } else {
                    RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                    if (runTimeVariables.isNotMeUser()) {
                        if (sessionId != null && !sessionId.isEmpty()) {
                            runTimeVariables.setNotMeSessionId(sessionId);
                        }
                        if (sessionTtl != null && !sessionTtl.isEmpty()) {
                            runTimeVariables.setNotMeSessionTtl(sessionTtl);
                        }
                        if (uuid != null && !uuid.isEmpty()) {
                            runTimeVariables.setNotMeUUID(uuid);
                        }
                        if (subscriberId != null && !subscriberId.isEmpty()) {
                            runTimeVariables.setNotMeUserId(subscriberId);
                        }
                    } else {
                        if (sessionId != null && !sessionId.isEmpty()) {
                            rasPrefs.writeString("com.valsaro.rassdk_session_id", sessionId);
                        }
                        if (sessionTtl != null && !sessionTtl.isEmpty()) {
                            rasPrefs.writeString("com.valsaro.rassdk_session_ttl", sessionTtl);
                        }
                        if (uuid != null && !uuid.isEmpty()) {
                            rasPrefs.writeString("com.valsaro.uuid", uuid);
                        }
                        // An already stored user id is kept; subscriberId only fills an empty one.
                        String userId = rasPrefs.readString("com.valsaro.userId", "");
                        if (userId.isEmpty() && subscriberId != null && !subscriberId.isEmpty()) {
                            rasPrefs.writeString("com.valsaro.userId", subscriberId);
                        }

                    }
                }
            }
        } else {
            RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
            // An error response, where jsonToAuthCode returned null, drops the normal user's
            // stored id.
            if (!runTimeVariables.isNotMeUser()) {
                rasPrefs.remove("com.valsaro.userId");
            }

        }

        // Cleared on each call that reaches this point, then set to error_description only when
        // the FALLBACK_LOGIN config service is disabled.
        RunTimeVariables.getInstance().setFallBackLoginMessage("");
        boolean isFallBackEnabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.FALLBACK_LOGIN);
        if (!isFallBackEnabled) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                String errorDesc = "";
                if (jsonObject.has("error_description")) {
                    errorDesc = jsonObject.getString("error_description");
                    if (errorDesc != null && !errorDesc.isEmpty()) {
                        RunTimeVariables.getInstance().setFallBackLoginMessage(errorDesc);
                    }
                }
            } catch (JSONException e) {
                AsdkLog.e(e.getMessage());
            }
        }

        // The checks run in this order, so a 401 that also has a sign_up error reports the token
        // mismatch.
        if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // error code = 401 unauthorized
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.DAT_TOKEN_MISMATCH, ExceptionCode.DAT_TOKEN_MISMATCH.getErrorDescription());
        }

        if (jsonResposeObject.has("error")) {
            String errorStr = null;
            errorStr = jsonResposeObject.getString("error").trim();
            // Only the exact value sign_up, after trimming, throws; other error values fall
            // through to the later checks.
            if (!errorStr.isEmpty() && errorStr.equals("sign_up")) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.BAD_REQUEST, errorStr);
            }
        }

        // A case-insensitive text match on the raw body, so this word anywhere, as a key or inside
        // a value, triggers BAD_REQUEST carrying the whole body.
        if ((responseString.toUpperCase()).contains("responseDataJSON".toUpperCase())) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.BAD_REQUEST, responseString);
        }

        // Codes above 403, such as 404 or 500, throw. 402 and 403 continue and return a response.
        if (httpResponseCode > HttpURLConnection.HTTP_FORBIDDEN) {
            throw ExceptionHandler.getInstance().getServiceException((ExceptionCode.FALLBACK_LOGIN), String.valueOf(httpResponseCode));
        }

        String errorDesc = null;
        if (jsonResposeObject.has("error_description")) {
            errorDesc = jsonResposeObject.getString("error_description").trim();
            if (!errorDesc.isEmpty()) {
                authCodeResponse.setErrorDescription(errorDesc);
            }
        }
        // Reached only when no exception was thrown, so after a failure the caller's list keeps
        // its entries.
        facetWithErrorList.clear();
        return authCodeResponse;
    }

    /**
     * Passes -1, which makes the parser use the body's statusCode as the response code.
     */
    public static AccessTokenResponse parseRasAccessTokenResponse(String subscriberId, String responseString, List<SessionAction> facetWithErrorList, RasPrefs rasPrefs, String profileId) throws Exception {

        return parseRasAccessTokenResponse(subscriberId, responseString, -1, facetWithErrorList, rasPrefs, profileId);
    }

    /**
     * Follows the same pipeline as parseRasAuthCodeResponse, with some additions. A 203 body is
     * read as an auth code, and a 303 returns early. subscriberId is the last fallback for the
     * user id, and a profile request may be started.
     */
    public static AccessTokenResponse parseRasAccessTokenResponse(String subscriberId, String responseString, int responseCode, List<SessionAction> facetWithErrorList, RasPrefs rasPrefs, String profileId) throws Exception {
        JSONObject jsonResposeObject = null;
        AccessTokenResponse accessTokenResponse = null;

        // the response holds tokens, so its content is not logged
        AsdkLog.logV("ParsedRasAccessTokenResponse:", "<redacted>");

        try {
            jsonResposeObject = new JSONObject(responseString);
        } catch (JSONException e) {
            AsdkLog.e(e);
            throw ExceptionHandler.getInstance().getServiceException((ExceptionCode.FALLBACK_LOGIN), String.valueOf(responseCode));
        }
        AccessToken accessToken = null;
        AuthCode authCode = null;
        boolean accessTokenIsNull = false;
        // A statusCode of 203 makes the body parse as an auth code, stored under the access token
        // key. Any other status, or none, parses an access token.
        if (jsonResposeObject.has("statusCode") && jsonResposeObject.getInt("statusCode") == 203) {
            authCode = Utility.jsonToAuthCode(responseString, rasPrefs, true);
            accessTokenIsNull = (authCode == null);
            accessTokenResponse = new AccessTokenResponse(null, authCode, new ArrayList<SessionAction>(facetWithErrorList), Utility.getWebAction(responseString));
        } else {
            accessToken = Utility.jsonToRasAccessToken(responseString, rasPrefs);
            accessTokenIsNull = (accessToken == null);
            accessTokenResponse = new AccessTokenResponse(accessToken, null, new ArrayList<SessionAction>(facetWithErrorList), Utility.getWebAction(responseString));
        }

        if (!accessTokenIsNull) {
            if (responseCode > 0) {
                accessTokenResponse.setResponseCode(responseCode);
            }
            boolean hasAction = (accessTokenResponse.getAction() != null && !accessTokenResponse.getAction().isEmpty());
            int statusCode = 0;
            String sessionId = null;
            String sessionTtl = null;
            String uuid = null;
            UserInput userInput = null;
            String user_input = null;
            boolean isSessionAvailable = false;

            if (accessToken != null) {
                // As in the auth code parser, a missing or empty status becomes 0 and non-numeric
                // text throws NumberFormatException.
                statusCode = Integer.parseInt((accessTokenResponse.getAccessToken().getStatusCode() != null && !accessTokenResponse.getAccessToken().getStatusCode().isEmpty()) ? accessTokenResponse.getAccessToken().getStatusCode() : "0");
                sessionId = accessTokenResponse.getAccessToken().getSsoSessionId();
                sessionTtl = accessTokenResponse.getAccessToken().getSsoSessionTtl();
                uuid = accessTokenResponse.getAccessToken().getUuid();
                userInput = accessTokenResponse.getAccessToken().getUserInput();
                user_input = accessTokenResponse.getAccessToken().getUser_input();
                isSessionAvailable = true;
            } else if (authCode != null) {
                statusCode = Integer.parseInt((accessTokenResponse.getAuthCode().getStatusCode() != null && !accessTokenResponse.getAuthCode().getStatusCode().isEmpty()) ? accessTokenResponse.getAuthCode().getStatusCode() : "0");
                sessionId = accessTokenResponse.getAuthCode().getSsoSessionId();
                sessionTtl = accessTokenResponse.getAuthCode().getSsoSessionTtl();
                uuid = accessTokenResponse.getAuthCode().getUuid();
                userInput = accessTokenResponse.getAuthCode().getUserInput();
                user_input = accessTokenResponse.getAuthCode().getUserInputString();
                isSessionAvailable = true;
            }
            // With the -1 overload the response code becomes the body status: statusCode "200"
            // gives 200, and a missing one gives 0.
            if (responseCode == -1) {
                accessTokenResponse.setResponseCode(statusCode);
            }

            // This early return skips the user id storage, the session storage, the fallback
            // message and every error check below.
            if (statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // status 303: clear the stored user id
                RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                if (!runTimeVariables.isNotMeUser()) {
                    rasPrefs.remove("com.valsaro.userId");
                }
                SprintUserCallBackData sprintUserCallBackData = getSprintUserCallBackData(jsonResposeObject);
                accessTokenResponse.setSprintUserCallBackData(sprintUserCallBackData);
                return accessTokenResponse;
            } else {
                if (userInput != null && ((userInput.getMsisdn() != null && !userInput.getMsisdn().isEmpty()) || (userInput.getEmail() != null && !userInput.getEmail().isEmpty()))) {
                    Utility.storeUserInput(userInput, rasPrefs);
                } else if (user_input != null && !user_input.isEmpty()) {
                    Utility.storeUserIdFromJson(user_input, rasPrefs);
                } else if (subscriberId != null && !subscriberId.isEmpty()) {
                    Utility.storeUserId(subscriberId, rasPrefs);
                }
            }


            if (!hasAction) {
                if (statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    SprintUserCallBackData sprintUserCallBackData = getSprintUserCallBackData(jsonResposeObject);
                    accessTokenResponse.setSprintUserCallBackData(sprintUserCallBackData);
                } else {

                    if (isSessionAvailable) {
                        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                        if (runTimeVariables.isNotMeUser()) {
                            if (sessionId != null && !sessionId.isEmpty()) {
                                runTimeVariables.setNotMeSessionId(sessionId);
                            }
                            if (sessionTtl != null && !sessionTtl.isEmpty()) {
                                runTimeVariables.setNotMeSessionTtl(sessionTtl);
                            }
                            if (uuid != null && !uuid.isEmpty()) {
                                runTimeVariables.setNotMeUUID(uuid);
                            }
                            if (subscriberId != null && !subscriberId.isEmpty()) {
                                runTimeVariables.setNotMeUserId(subscriberId);
                            }
                        } else {
                            if (sessionId != null && !sessionId.isEmpty()) {
                                rasPrefs.writeString("com.valsaro.rassdk_session_id", sessionId);
                            }
                            if (sessionTtl != null && !sessionTtl.isEmpty()) {
                                rasPrefs.writeString("com.valsaro.rassdk_session_ttl", sessionTtl);
                            }
                            if (uuid != null && !uuid.isEmpty()) {
                                rasPrefs.writeString("com.valsaro.uuid", uuid);
                            }
                            String userId = rasPrefs.readString("com.valsaro.userId", "");
                            if (userId.isEmpty() && subscriberId != null && !subscriberId.isEmpty()) {
                                rasPrefs.writeString("com.valsaro.userId", subscriberId);
                            }

                            // The profile fetch needs an access token, so a 203 auth code response
                            // never starts it. It also needs a non-empty profileId and a stored
                            // user id.
                            String trans_id = RunTimeVariables.getInstance().getTransId();
                            String pref_user_id = rasPrefs.readString("com.valsaro.userId", null);
                            String acc_token = null;
                            if (accessTokenResponse.getAccessToken() != null) {
                                acc_token = accessTokenResponse.getAccessToken().getToken();
                            }
                            if (acc_token != null && profileId != null && !profileId.isEmpty() && pref_user_id != null && !pref_user_id.isEmpty()) {
                                HashMap<String, String> profileParams = new HashMap<>();
                                profileParams.put("trans_id", trans_id);
                                profileParams.put("access_token", acc_token);
                                profileParams.put("user_id", pref_user_id);
                                CompositeDisposable d = new CompositeDisposable();
                                // The request runs on the io scheduler and its result goes through
                                // ResponseMapper. ErrorMapper turns errors into values, so they do
                                // not reach the observer as errors. This method returns without
                                // waiting for the result.
                                ProfileTaskImpl.getInstance(AsdkContextProvider.context)
                                        .doV3ProfileCall(profileParams, profileId)
                                        .subscribeOn(Schedulers.io())
                                        .map(new ResponseMapper())
                                        .onErrorReturn(new ErrorMapper())
                                        .subscribe(new FirstNameObserver(d));
                            }
                        }
                    }
                }
            }

        }

        // Same fallback message rule as the auth code parser, reached here only for non-303
        // responses.
        RunTimeVariables.getInstance().setFallBackLoginMessage("");
        boolean isFallBackEnabled = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.FALLBACK_LOGIN);
        if (!isFallBackEnabled) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                String errorDesc = "";
                if (jsonObject.has("error_description")) {
                    errorDesc = jsonObject.getString("error_description");
                    if (errorDesc != null && !errorDesc.isEmpty()) {
                        RunTimeVariables.getInstance().setFallBackLoginMessage(errorDesc);
                    }
                }
            } catch (JSONException e) {
                AsdkLog.e(e.getMessage());
            }
        }

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // error code = 401 unauthorized
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.DAT_TOKEN_MISMATCH, ExceptionCode.DAT_TOKEN_MISMATCH.getErrorDescription());
        }

        if (jsonResposeObject.has("error")) {
            String errorStr = null;
            errorStr = jsonResposeObject.getString("error").trim();
            if (!errorStr.isEmpty() && errorStr.equals("sign_up")) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.BAD_REQUEST, errorStr);
            }
        }

        if ((responseString.toUpperCase()).contains("responseDataJSON".toUpperCase())) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.BAD_REQUEST, responseString);
        }

        // As in the auth code parser, codes above 403 throw and 402 or 403 fall through to the
        // return.
        if (responseCode > HttpURLConnection.HTTP_FORBIDDEN) {
            throw ExceptionHandler.getInstance().getServiceException((ExceptionCode.FALLBACK_LOGIN), String.valueOf(responseCode));
        }

        String errorDesc = null;
        if (jsonResposeObject.has("error_description")) {
            errorDesc = jsonResposeObject.getString("error_description").trim();
            if (!errorDesc.isEmpty()) {
                accessTokenResponse.setErrorDescription(errorDesc);
                // Here the response code is also set to the passed code, so with the -1 overload
                // it becomes -1 instead of the body status set earlier.
                accessTokenResponse.setResponseCode(responseCode);
            }
        }
        // The response already holds its own copy of the facets, so only the caller's list is
        // emptied.
        facetWithErrorList.clear();
        return accessTokenResponse;
    }

    public static void storeUserInput(UserInput userInput, RasPrefs rasPrefs) throws ASDKException {
        String displayType = RunTimeVariables.getInstance().getDisplayType();
        // This uses the same preference rule as storeUserIdFromJson. Email comes first for O and N,
        // msisdn otherwise, and the other field is the fallback.
        boolean isEmailNotMe = (displayType != null && (displayType.equalsIgnoreCase("O") || displayType.equalsIgnoreCase("N")));

        String userId = null;
        if (isEmailNotMe) {
            userId = userInput.getEmail();
        } else {
            userId = userInput.getMsisdn();
        }

        // Values come from the model, so null and empty both count as missing before the fallback
        // field is tried.
        if (userId == null || userId.isEmpty()) {
            if (isEmailNotMe) {
                userId = userInput.getMsisdn();
            } else {
                userId = userInput.getEmail();
            }
        }

        if (userId != null && !userId.isEmpty()) {
            Utility.storeUserId(userId, rasPrefs);
        }
    }

    /**
     * Writes a non-empty id to preferences for a normal user. In every other case, a NotMe user or
     * a null or empty id, it sets the NotMe user id in RunTimeVariables to the given value
     * instead.
     */
    public static void storeUserId(String userId, RasPrefs rasPrefs) throws ASDKException {
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        if (!runTimeVariables.isNotMeUser() && (userId != null && !userId.isEmpty())) {
            rasPrefs.writeString("com.valsaro.userId", userId);
        } else {
            RunTimeVariables.getInstance().setNotMeUserId(userId);
        }
    }

    /**
     * Parses ttl with the given format. A ParseException becomes a PARSE system exception, and a
     * NullPointerException, as from a null ttl, becomes NULL_VALUE, so callers see only
     * ASDKException.
     */
    public static Date stringToDate(DateFormat simpleDateFormat, String ttl) throws ASDKException {
        Date date = null;
        try {
            date = simpleDateFormat.parse(ttl);
        } catch (ParseException e) {
            AsdkLog.d("Date ParseException: " + e.getMessage());
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.PARSE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        } catch (NullPointerException e) {
            AsdkLog.d("Date ParseException: " + e.getMessage());
            throw ExceptionHandler.getInstance().getSystemException((ExceptionCode.NULL_VALUE), (ExceptionHandler.getInstance().getErrorDetails(e)));
        }
        return date;

    }
}
