package com.valsaro.pushhandlersdk.controller;

import auth.PushAuthController;
import app.auth.Strings2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.system.SystemException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult;
import com.google.gson.Gson;
import com.valsaro.ras.model.PendingNotificationRequest;
import com.valsaro.ras.sdk.models.notification.NotificationResponse;
import com.valsaro.ras.sdk.models.notification.PendingNotificationsResponse;
import com.valsaro.ras.sdk.tasks.ProcessPendingNotificationsTask;
import com.valsaro.pushhandlersdk.model.PinResponse;
import com.valsaro.pushhandlersdk.model.PushRequestResponse;
import com.valsaro.pushhandlersdk.model.PushStatusResponse;
import com.valsaro.pushhandlersdk.view.BioActivity;
import com.valsaro.ras.model.UserInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.net.HttpURLConnection;

import operations.AsdkOperation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class PushAuthControllerImpl implements PushAuthController {

	private Context context;
	private String requestId;
	private NetworkTime sntpClient;

	/**
	 * Constructor - Use to initialize an instance of PushAuthController
	 *
	 * @param activity Activity
	 * @throws ASDKException throws ASDKException if any exception occurred
	 */
	public PushAuthControllerImpl(Activity activity) throws ASDKException {
		if(activity == null){
			throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NULL_VALUE, "activity should not be null");
		}
		// Keeps the application context, so this controller does not hold on to the Activity.
		this.context = activity.getApplicationContext();
		this.sntpClient = NetworkTime.getInstance();
	}

	/** The network-time source of the given controller, for the request helpers of this package. */
	static NetworkTime getTimeProvider(PushAuthControllerImpl controller) {
		return controller.sntpClient;
	}

	/** Parses a push PIN answer for the request helpers of this package. */
	static PinResponse parsePinResponse(PushAuthControllerImpl controller, int statusCode, String response) {
		return controller.parsePinResponse(statusCode, response);
	}

	/** Parses a push request (validation) answer for the request helpers of this package. */
	static PushRequestResponse parseValidationResponse(PushAuthControllerImpl controller, String response) throws ASDKException {
		try {
			return controller.parsePushRequestResponse(response);
		} catch (JSONException e) {
			throw new SystemException.ParseException();
		}
	}

	/** Parses a push status update answer for the request helpers of this package. */
	static PushStatusResponse parseUpdateResponse(PushAuthControllerImpl controller, String response) throws ASDKException {
		try {
			return controller.parseStatusResponse(response);
		} catch (JSONException e) {
			throw new SystemException.ParseException();
		}
	}

	/** The push request id last taken from a push payload. */
	static String getRequestId(PushAuthControllerImpl controller) {
		return controller.requestId;
	}

	static void setRequestId(PushAuthControllerImpl controller, String requestId) {
		controller.requestId = requestId;
	}

	/** The PIN validation URL, for the request helpers of this package. */
	static String getPinValidationUrl(PushAuthControllerImpl controller) throws ASDKException {
		return controller.getPinValidationUrl();
	}

	/** The push request validation URL (with the stored request id), for the request helpers. */
	static String getValidationUrl(PushAuthControllerImpl controller) throws ASDKException {
		return controller.getRequestIdUrl();
	}

	/** The push status update URL, for the request helpers of this package. */
	static String getUpdateUrl(PushAuthControllerImpl controller) throws ASDKException {
		return controller.getPushStatusUrl();
	}

	/** Signed POST headers for the given body, for the request helpers of this package. */
	static Map<String, String> buildHeaders(PushAuthControllerImpl controller, String json, String accessToken) {
		return controller.getHeaders(json, accessToken);
	}

	/** Signed GET headers for the given URL, for the request helpers of this package. */
	static Map<String, String> buildValidationHeaders(PushAuthControllerImpl controller, String url, String accessToken) {
		return controller.getRequestAPIHeaders(url, accessToken);
	}

	/** The PIN validation body, for the request helpers of this package. */
	static String buildPinBody(PushAuthControllerImpl controller, String pin, String transId, String uid) throws ASDKException {
		try {
			return controller.convertToPinJson(pin, transId, uid);
		} catch (JSONException e) {
			throw new SystemException.ParseException();
		}
	}

	/** The push status update body, for the request helpers of this package. */
	static String buildUpdateBody(PushAuthControllerImpl controller, String status, String requestId, String transId, String auth) throws ASDKException {
		try {
			return controller.convertToPushJson(status, requestId, transId, auth);
		} catch (JSONException e) {
			throw new SystemException.ParseException();
		}
	}

	/** The application context of the given controller, for REM reports of the request helpers. */
	static Context getReportContext(PushAuthControllerImpl controller) {
		return controller.context;
	}

	/**
	 * Push pin json conversion
	 * @param pin pin
	 * @param transID transaction id
	 * @param uid uuid
	 * @throws JSONException if any exception occurred
	 * 
	 */
	private String convertToPinJson(String pin, String transID, String uid)
			throws JSONException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("pin", pin);
		jsonObject.put("trans_id", transID);
		jsonObject.put("uuid", uid);

		return jsonObject.toString();
	}

	/**
	 * Push notification status json conversion
	 * @param status status information
	 * @param requestId push request id
	 * @param transId transaction id
	 * @param auth auth code
	 * @throws JSONException if any exception occurred
	 * 
	 */
	private String convertToPushJson(String status, String requestId,
			String transId, String auth) throws JSONException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("status", status);
		jsonObject.put("requestId", requestId);
		jsonObject.put("trans_id", transId);
		jsonObject.put("authcode", auth);

		return jsonObject.toString();
	}

	/**
	 * get the pin key validation API.
	 * @throws ASDKException if any exception occurred
	 * 
	 * */
	private String getPinValidationUrl() throws ASDKException {
		return EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(getEnvironment(),"API_NATIVE_PIN_VALIDATION");
	}

	/**
	 * get the push notification validate API
	 * @throws ASDKException if any exception occurred
	 * */
	private String getRequestIdUrl() throws ASDKException {
		// Rejects a null or empty requestId before it is appended below.
		if (requestId == null || TextUtils.isEmpty(requestId)) {
			ExceptionHandler.getInstance().handleCustomException(
					ExceptionCode.MISSING_INPUT,
					"requestId cannot be null or empty");
		}
		return EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(getEnvironment(),"API_REQUESTID_VALID") + requestId;
	}

	/**
	 * get the push notification status update API
	 * @throws ASDKException if any exception occurred
	 * */
	private String getPushStatusUrl() throws ASDKException {
		return EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(getEnvironment(),"API_PUSH_MESSAGE_ACTION_UPDATE");
	}

	/**
	 * Get the environment
	 * @return the environment
	 */
	private String getEnvironment(){
		return RunTimeVariables.getInstance().getEnvironment();
	}

	/**
	 * to get the headers of the push pin validate request.
	 * @param accessToken accessToken
	 * @param json json
	 * @return the headers
	 * 
	 * */
	private Map<String, String> getHeaders(String json, String accessToken) {

		Map<String, String> headers = new HashMap<>();
		headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
		headers.put("content-type", "application/json; charset=utf-8");
		// The POP token signs the header map as it stands here. Headers added later, such as
		// x-authorization, are not covered by it.
		headers.put("authorization", accessToken);
		headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));

		// The token is computed from the JSON body, so the body that is sent must match this json
		// exactly.
		String authToken = getPostWithPopToken(headers, json);
		headers.put("x-authorization", authToken);

		return headers;
	}

	/**
	 * to get the headers of a GET request
	 * @param url url
	 * @param accessToken accessToken
	 * @return headers
	 * 
	 * */
	private Map<String, String> getRequestAPIHeaders(String url,
			String accessToken) {

		Map<String, String> headers = new HashMap<>();
		headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
		headers.put("authorization",
				accessToken);
		headers.put("content-type", "application/json; charset=utf-8");

		// Signs the URL with the headers set above. Headers added after this are not signed.
		String authToken = getWithPopToken(url, headers);
		headers.put("x-authorization", authToken);

		return headers;
	}

	/**
	 * Get the POP Token
	 * @param headers headers
	 * @param json post body
	 * @return pop token 
	 * 
	 * */
	private String getPostWithPopToken(Map<String, String> headers, String json ) {
		try {
			// A new PopImpl is built on each call so that the current TTL from RunTimeVariables is
			// used.
			long popTokenTTL = RunTimeVariables.getInstance().getPopTokenTTL();
			PopImpl popAgent = new PopImpl(popTokenTTL);
			return popAgent.signPostWithPop(headers, json);

		} catch (Exception ex) {
			// Wraps any signing failure in an unchecked SecurityException, so callers see no
			// checked exception.
			throw new SecurityException(ex);
		}
	}

	/**
	 * Get the POP Token
	 * @param requestUrl url of the call
	 * @param headers headers
	 * @return pop token
	 *
	 * */
	private String getWithPopToken(String requestUrl, Map<String, String> headers) {
		try {
			long popTokenTTL = RunTimeVariables.getInstance().getPopTokenTTL();
			PopImpl popAgent = new PopImpl(popTokenTTL);
			return popAgent.signGetWithPop(requestUrl, headers);

		} catch (Exception ex) {
			throw new SecurityException(ex);
		}
	}

	/**
	 * Parse the pin validation response
	 * @param statusCode http status code
	 * @param response response body
	 * @return the pin response
	 */
	private PinResponse parsePinResponse(int statusCode, String response) {
		AsdkLog.v(Strings2.concat("PinResponse, $s", response));
		PinResponse pinResponse = new PinResponse();
		// Only a 400 response keeps the body as the error. Other non-200 codes keep just the
		// status.
		if (statusCode == HttpURLConnection.HTTP_OK) {
			pinResponse.setStatusCode(HttpURLConnection.HTTP_OK);
		} else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			pinResponse.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			pinResponse.setError(response);
		} else {
			pinResponse.setStatusCode(statusCode);
		}
		return pinResponse;
	}

	/**
	 * Parse the push request response
	 * @param response response body
	 * @return the push request response
	 * @throws JSONException if the response is not valid JSON
	 */
	private PushRequestResponse parsePushRequestResponse(String response) throws JSONException {
		AsdkLog.v(Strings2.concat("PushRequestResponse : ", response));
		JSONObject jsonObject = new JSONObject(response);
		PushRequestResponse pushRequestResponse = new PushRequestResponse();
		if (jsonObject.has("result")) {
			JSONObject result = jsonObject.getJSONObject("result");
			// getJSONObject never returns null; a non-object "result" throws JSONException
			// instead.
			if (result != null) {
				// status, isExpired, statusDescription and contextSessionId are required and throw
				// if absent. expiresIn and createdAt are optional.
				pushRequestResponse.setStatus(result.getString("status"));
				pushRequestResponse.setIsExpired(result.getBoolean("isExpired"));
				if (result.has("expiresIn")) {
					pushRequestResponse.setExpiresIn(result.getString("expiresIn"));
				}
				if (result.has("createdAt")) {
					pushRequestResponse.setCreatedAt(result.getString("createdAt"));
				}
				pushRequestResponse.setStatusDescription(result.getString("statusDescription"));
				pushRequestResponse.setContextSessionId(result.getString("contextSessionId"));
			}
		}
		return pushRequestResponse;
	}

	/**
	 * Parse the push status update response
	 * @param response response body
	 * @return the push status response
	 * @throws JSONException if the response is not valid JSON
	 */
	private PushStatusResponse parseStatusResponse(String response) throws JSONException {
		AsdkLog.v(Strings2.concat("PushStatusResponse, $s", response));
		JSONObject jsonObject = new JSONObject(response);
		JSONObject result;
		if (jsonObject.has("result")) {
			result = jsonObject.getJSONObject("result");
		} else {
			result = null;
		}
		PushStatusResponse pushStatusResponse = new PushStatusResponse();
		if (result != null) {
			pushStatusResponse.setStatus(result.getString("status"));
			pushStatusResponse.setRequestId(result.getString("requestId"));
		}
		return pushStatusResponse;
	}

    /**
     Get the request id value from the url
     @param url api url
     @param key exact key in the param
     @return  corresponding value in url else an empty string
     */
	public String getRequestIdValue(String url, String key) {
		// Parses the query by hand without URL decoding. For example, "a=1&b=x%20y" gives b as
		// "x%20y". A repeated key keeps its last value.
		Map<String, String> queryParams = new LinkedHashMap<>();
		String query = "";
		try {
			query = new URL(url).getQuery();
		} catch (MalformedURLException e) {
			AsdkLog.e(e);
		}
		// A malformed URL leaves query as "" rather than null. That still falls through to the
		// lookup and returns "".
		if(query == null){
			return "";
		}
		String[] arrParameters = query.split("&");
		for (String tempParameter : arrParameters) {
			int position = tempParameter.indexOf("=");
			// Parameters with no '=' are skipped. Values may themselves contain '='.
			if (position != -1) {
				queryParams.put(tempParameter.substring(0, position),
						tempParameter.substring(position + 1));
			}
		}

		if (queryParams.containsKey(key)) {
			return queryParams.get(key);
		} else {
			return "";
		}
	}

	/**
	 * Get the SSO session TTL of the current user
	 * @return the SSO session TTL, or null if it can't be read
	 */
	public String getSsoSessionTTL() {
		UserInfo userInfo = null;
		try {
			userInfo = UserInfo.getInstance(context);
			return userInfo.getCurrentAccessToken().getSsoSessionTtl();
		} catch (ASDKException e) {
			// The ASDKException came from getInstance itself, so there is no user to fall back on.
			if (userInfo == null) {
				return null;
			}
			try {
				// fall back to the auth code if the access token can't be read
				return userInfo.getCurrentAuthCode().getSsoSessionTtl();
			} catch (ASDKException ex) {
				return null;
			}
		}
	}


	/**
	 * The same as PushHandlerAgentImpl.getAuthenticationOrder. When authentication_order is
	 * missing or empty it returns two null entries.
	 */
	private String[] getAuthenticationStringArray(JSONObject jsonObject) {

		String[] authenticationOrder = new String[2];

		try {
			AsdkLog.d("bio push authentication order:" + jsonObject.toString());
			JSONArray authenticationArray = jsonObject.getJSONArray("authentication_order");

			int len = authenticationArray.length();
			if (len > 0) {
				authenticationOrder = new String[len];
				for (int i = 0; i < len; i++) {
					authenticationOrder[i] = authenticationArray.getString(i);
				}
			}

		} catch (JSONException e) {
			AsdkLog.e("bio push authentication order:" + e.toString());
			e.printStackTrace();
		}

		return authenticationOrder;
	}

	/**
	 * Invoke this method for parsing a pending push notification and start the bio activity.
	 *
	 * @param activity activity
	 * @param remoteMessage the notification
	 * @param dataMap deep link params map
	 * @param authToken auth access token
	 * @param isFromLogin whether the pending notification comes from the login flow
	 * @return An instance of AsdkOperation that wraps {@link PendingNotificationsResult}
	 * @throws ASDKException SDK exception
	 */
	public AsdkOperation handlePendingNotifications(Activity activity, String remoteMessage,
													Map<String, String> dataMap, String authToken,
													Boolean isFromLogin) throws ASDKException {
		AsdkLog.d("handlePendingNotifications remoteMessage : %s", remoteMessage);

		// A missing message or a missing dataMap is reported as an argument error.
		if(remoteMessage == null || TextUtils.isEmpty(remoteMessage) || dataMap == null
				|| dataMap.isEmpty()) {
			ExceptionHandler.getInstance().handleCustomException(ExceptionCode
					.INVALID_ARGUMENTS, "remoteMessage or dat params is missing");
		}

		// Marks the run-time state before parsing. It is not reset if parsing fails.
		RunTimeVariables.getInstance().setFromNal(true);

		try {
			JSONObject object = new JSONObject(remoteMessage);

			if (object.has("push_requestor_id")) {
				Intent intent = new Intent(activity, BioActivity.class);
				intent.putExtra("PUSH_REQUESTER", object.optString("push_requestor_id"));
				intent.putExtra("2fa_flow", !object.get("push_requestor_id").equals("FAST"));
				intent.putExtra("notification_url", object.optString("deeplink_url"));
				intent.putExtra("notification_title", object.optString("title"));
				intent.putExtra("notification_body", object.optString("body"));
				intent.putExtra("location", object.optString("location"));
				intent.putExtra("notification_authentication_order",
						getAuthenticationStringArray(object));
				intent.putExtra("notification_request_id", object.optString("request_id"));
				intent.putExtra("skipVerifyRequestorId", object.optBoolean(
						"skipVerifyRequestorId"));
				intent.putExtra("PUSH_EXPIRY_TIME", object.optString(
						"expiresIn"));
                intent.putExtra("is_from_pending_notification_from_login", isFromLogin);
				// The cast throws ClassCastException unless dataMap is a HashMap.
				intent.putExtra("oauthParam", (HashMap<String, String>) dataMap);
				// The activity starts only when the returned operation runs, not when this method
				// returns.
				return AsdkOperation.create(callback -> {
					BioActivity.startBioActivity(activity, intent, callback);
				});
			}
		} catch (JSONException e) {
			AsdkLog.e("Pending notification object"+e.toString());
			e.printStackTrace();
			throw new SystemException.ParseException();
		}
		// Reached only when the payload parses but has no push_requestor_id. The result is a
		// 400-coded failure, not an exception.
		return AsdkOperation.fromCallable(() -> new PendingNotificationsResult.Failure(String.valueOf(400),
				"push_requestor_idmissing from request object"));

	}

	/**
	 * Runs the first pending push of a pending-notifications answer as a push message is run
	 * ({@link #handlePendingNotifications}, the notification as its JSON payload, the request's OAuth
	 * parameters) and waits for the approval screen's result.
	 */
	public PendingNotificationsResult runTaskResult(PendingNotificationsResponse.Success response,
													ProcessPendingNotificationsTask task) throws ASDKException {
		NotificationResponse first = response.getPendingPushNotifications().get(0);
		PendingNotificationRequest request = task.getPendingNotificationRequest();
		return (PendingNotificationsResult) handlePendingNotifications(request.getActivity(), new Gson().toJson(first),
				request.getOAuthParams(), task.getDatToken(), Boolean.FALSE).toObservable().blockingFirst();
	}

	/**
	 * Push pin validate API request and response mapper
	 * @param sso sso access token
	 * @param xToken auth access token
	 * @param trnxID transaction id
	 * @param trnxType transaction type
	 * @return AsdkOperation
	 * 
	 * */
	@Override
	public AsdkOperation validatePushPin(String sso, String xToken, String trnxID, String trnxType) {
		SessionAction.Builder builder = new SessionAction.Builder();
		// The request runs inside the operation. The shared builder gathers session tracking data
		// for the start, map and error stages.
		return AsdkOperation.create(new PushPinRequestEmitter(this,
				sso,
				xToken,
				trnxID,
				trnxType))
				.doOnNext(new PushPinStartTracker(this, builder))
				.flatMap(new PushPinRequestMapper(this, builder))
				.doOnError(new PushValidateErrorHandler(this, builder));
	}
    
    /**
     * Push request context API request and response mapper
     * @param transactionId transactionId
     * @param ssoToken auth access token
     * 
     * */
	@Override
	public AsdkOperation validatePushRequestId(String transactionId, String ssoToken) {
		SessionAction.Builder builder = new SessionAction.Builder();
		// Error handling here uses PushUpdateErrorHandler.
		return AsdkOperation.create(new PushValidateRequestEmitter(this, ssoToken, transactionId))
				.doOnNext(new PushValidateStartTracker(this, builder))
				.flatMap(new PushValidateRequestMapper(this, builder))
				.doOnError(new PushUpdateErrorHandler(this, builder));
	}
    
    /**
     * Push status update API request and response mapper
     * @param pushToken push token
     * @param requestId push request id
     * @param status status
     * @param transactionType transaction type
     * @param accessToken auth access token
     * @throws ASDKException if any exception occurred
     * @return AsdkOperation
     * 
     * */

	@Override
	public AsdkOperation updatePushStatus(String pushToken, String requestId, String status, String transactionType, String accessToken) throws ASDKException {
		SessionAction.Builder builder = new SessionAction.Builder();
		// Error handling here uses PushPinErrorHandler.
		return AsdkOperation.create(new PushUpdateRequestEmitter(this, requestId, status, pushToken, transactionType, accessToken))
				.doOnNext(new PushUpdateStartTracker(this, builder))
				.flatMap(new PushUpdateRequestMapper(this, builder))
				.doOnError(new PushPinErrorHandler(this, builder));
	}

	/**
	 * Bio authentication validation is not provided here.
	 * @throws ASDKException if any exception occurred
	 * @return always null
	 */
	public AsdkOperation validateBioAuthentication() throws ASDKException {
		// Callers must check for null before chaining on the result.
		return null;
	}

}
