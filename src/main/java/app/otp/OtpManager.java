/*
 * Runs the two one-time-code exchanges with the server: asking for a code to be sent, and
 * verifying a code. Each exchange is a chain of steps. A public entry method hands a loading
 * callback to the StatusListener. When that callback fires, it schedules a task that builds a JSON
 * ClientMessage, compresses it and passes it to ControlMessageFactory. The task then hands a
 * result callback to the StatusListener, and that callback reports true or false to the caller and
 * shows a localized error. Stored preferences supply the address, agent GUID, phone number and
 * code, and a preference can replace the server result with a simulated one.
 */
package app.otp;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.OtpRequestFromClient;
import com.velledex.agent.messaging.model.OtpRequestResult;
import com.velledex.agent.messaging.model.OtpVerifyFromClient;
import com.velledex.agent.messaging.model.OtpVerifyResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.RequestHeaders;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.json.JsonParser;
import app.notification.StatusListener;

public class OtpManager {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(ActivationController.class.getSimpleName());
	
	public final ControlMessageFactory context;
	public final UiHelper appInfo;
	
	public final PreferenceApi settings;
	public final StatusListener uiController;
	public final JsonParser jsonCodec;

	/**
	 * Maps each result to the name of a customizable string, which getErrorMessage resolves
	 * through LocalizedTextConfig. SUCCESSFUL holds an empty key, and a result with no entry gives
	 * a null key.
	 */
	public static Map errorMessages = new HashMap()
	{{
		this.put(ClientResult.SUCCESSFUL, "");
		this.put(ClientResult.INVALID_ACCOUNT, LocalizedTextConfig.CustomizableStrings.otpErrorMessageInvalideAccount.name());
		this.put(ClientResult.AGENT_OTP_ERROR, LocalizedTextConfig.CustomizableStrings.otpErrorMessageAgentOtpError.name());
		this.put(ClientResult.NOT_FOUND, LocalizedTextConfig.CustomizableStrings.otpErrorMessageNotFound.name());
		this.put(ClientResult.TOO_MANY_REQUESTS_EXCEPTION, LocalizedTextConfig.CustomizableStrings.otpErrorMessageTooManyRequestsException.name());
		this.put(ClientResult.EXPIRED_CODE, LocalizedTextConfig.CustomizableStrings.otpErrorMessageExpiredCode.name());
		this.put(ClientResult.INTERNAL_SERVER_ERROR, LocalizedTextConfig.CustomizableStrings.otpErrorMessageInternalServerError.name());
		this.put(ClientResult.SEND_OTP_MESSAGE_FAILED, LocalizedTextConfig.CustomizableStrings.otpErrorMessageSendOtpMessageFailed.name());
		this.put(ClientResult.MISSING_BILLING_METHOD, LocalizedTextConfig.CustomizableStrings.otpErrorMessageMissingBillingMethod.name());
	}};

	/**
	 * The four OTP wizard actions in insertion order: subscriber check, phone number, code entry
	 * and resend.
	 */
	public static ArrayList otpSetupSteps = new ArrayList()
	{{
		this.add(SetupStepConfig.SetupWizardStepAction.OTP_VERIFICATION_IS_SUBSCRIBER);
		this.add(SetupStepConfig.SetupWizardStepAction.OTP_VERIFICATION_MSISDN);
		this.add(SetupStepConfig.SetupWizardStepAction.OTP_VERIFICATION_CODE);
		this.add(SetupStepConfig.SetupWizardStepAction.OTP_VERIFICATION_RESEND);
	}};

	/**
	 * Wall-clock time of the latest sendOtpRequestMessage call on this instance. Zero means no
	 * request has been stamped yet, and requestOtpWithCooldown measures the resend gap from this
	 * value.
	 */
	public long sendOtpRequestDateMillis = 0;

	public OtpManager(ControlMessageFactory context, PreferenceApi settings, StatusListener uiController,
			JsonParser jsonCodec, UiHelper appInfo) {
		this.context = context;
		this.settings = settings;
		this.uiController = uiController;
		this.jsonCodec = jsonCodec;
		this.appInfo = appInfo;
	}

	/**
	 * Refuses a new request within 60 seconds of the last one. In that case it shows the localized
	 * notice and reports false to the callback, and no request is started.
	 */
	public void requestOtpWithCooldown(final SimpleCallbackAPI loadingResultCallback, final String billingMethod){
		// Requires an earlier sendOtpRequestMessage on this instance, because zero would make the
		// gap the whole time since the epoch.
		Preconditions2.checkState(sendOtpRequestDateMillis != 0, "sendOtpRequestDateMillis not set");
		// Integer division truncates, so 59,999 ms elapsed gives 59 s and is still blocked, while
		// 60,000 ms gives 60 s and lets the request through.
		long timeSinceLastOtpRequestSeconds = (System.currentTimeMillis() - sendOtpRequestDateMillis) / 1000 ;
		if (timeSinceLastOtpRequestSeconds < 60){
			// Each occurrence of the %%s%% placeholder in the localized text is replaced with the
			// 60-second wait.
			String OtpResendTimeTooSoonMessage = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otpVerificationResendTooSoonMessage.name()).replaceAll("%%s%%", String.valueOf(60));
			uiController.showMessage(null, OtpResendTimeTooSoonMessage);
			loadingResultCallback.callback(false);
			return;
		}
		sendOtpRequest(loadingResultCallback, billingMethod);
	}

	/**
	 * Only registers the loading callback. The server call happens later, when the StatusListener
	 * invokes that callback and it schedules a RequestTask.
	 */
	public void sendOtpRequest(final SimpleCallbackAPI loadingResultCallback, final String billingMethod){
		log.warn("sendOtpVerification sendOtpRequest");
		uiController.setOkCallback(new RequestLoadingCallback(this, billingMethod, loadingResultCallback));
	}

	/**
	 * First step of the request chain. It carries the billing method and the caller's callback
	 * forward to the task and to the result callback.
	 */
	static class RequestLoadingCallback implements SimpleCallbackAPI {
		private final OtpManager manager;
		private final String billingMethod;
		private final SimpleCallbackAPI callback;
		public RequestLoadingCallback(OtpManager manager, String billingMethod, SimpleCallbackAPI callback){
			this.manager = manager;
			this.billingMethod = billingMethod;
			this.callback = callback;
		}
		public void onRequestLoadingShown(Void unused) {
			TaskScheduler.INSTANCE.scheduleNow(new RequestTask(this));
		}

		@Override
		public void callback(Object o) {
			onRequestLoadingShown((Void) o);
		}
	}

	/**
	 * Calls sendOtpRequestMessage wherever TaskScheduler runs it, then wraps the result in a
	 * RequestResultCallback, so the result is reported only when the StatusListener invokes that
	 * callback.
	 */
	static class RequestTask implements Runnable{
		private final RequestLoadingCallback loadingCallback;

		public RequestTask(RequestLoadingCallback loadingCallback) {
			this.loadingCallback = loadingCallback;
		}

		@Override
		public void run() {
			ClientResult result = requestOtpFor(loadingCallback.manager, loadingCallback.billingMethod);
			getUiController(loadingCallback.manager).setCancelCallback(new RequestResultCallback(this, result));
		}
	}

	/**
	 * Last step of the request chain: reports true only for SUCCESSFUL and false for every other
	 * result, then shows a localized error if one resolves.
	 */
	static class RequestResultCallback implements SimpleCallbackAPI {

		private final RequestTask owner;
		private final ClientResult result;

		public RequestResultCallback(RequestTask owner, ClientResult result) {
			this.owner = owner;
			this.result = result;
		}

		public void onRequestComplete(Void unused) {
			switch (result) {
				case SUCCESSFUL:
					owner.loadingCallback.callback.callback(true);
					break;
				default:
					owner.loadingCallback.callback.callback(false);
					log.warn("OtpRequest !SUCCESSFUL: {}", result.name());
					break;
			}

			// Runs after the callback for every result. A null or empty message shows nothing,
			// which covers results with no map entry.
			String errorMessage = getErrorMessage(result);
			if (!StringUtils.isEmpty(errorMessage)) {
				getUiController(owner.loadingCallback.manager).showMessage(null, errorMessage);
			}
		}

		@Override
		public void callback(Object o) {
			onRequestComplete((Void) o);
		}
	}

	/**
	 * Same chain as sendOtpRequest but for verification, and with no cooldown. The otpCode
	 * argument travels through VerifyLoadingCallback and VerifyTask into sendOtpVerifyMessage.
	 */
	public void sendOtpVerificationWithLoading(final SimpleCallbackAPI loadingResultCallback, String otpCode){
		log.warn("sendOtpVerification showLoading");
		uiController.setOkCallback(new VerifyLoadingCallback(this, otpCode, loadingResultCallback));
	}

	static class VerifyLoadingCallback implements SimpleCallbackAPI {
		private final OtpManager manager;
		private final String otp;
		private final SimpleCallbackAPI callback;
		public VerifyLoadingCallback(OtpManager manager, String otp, SimpleCallbackAPI callback){
			this.manager = manager;
			this.otp = otp;
			this.callback = callback;
		}
		public void onLoadingShown(Void unused) {
			TaskScheduler.INSTANCE.scheduleNow(new VerifyTask(this));
		}

		@Override
		public void callback(Object o) {
			onLoadingShown((Void) o);
		}
	}

	static class VerifyTask implements Runnable {
		private final VerifyLoadingCallback loadingCallback;

		public VerifyTask(VerifyLoadingCallback loadingCallback) {
			this.loadingCallback = loadingCallback;
		}

		@Override
		public void run() {
			ClientResult result = verifyOtpFor(loadingCallback.manager, loadingCallback.otp);
			log.warn("OtpVerification hideLoadingWithCallback");
			getUiController(loadingCallback.manager).setCancelCallback(new VerifyResultCallback(this, result));
		}
	}

	/**
	 * Mirror of RequestResultCallback for verification: true for SUCCESSFUL, false with a warning
	 * otherwise, then the localized error if there is one.
	 */
	static class VerifyResultCallback implements SimpleCallbackAPI {
		private final VerifyTask owner;
		private final ClientResult result;

		public VerifyResultCallback(VerifyTask owner, ClientResult result) {
			this.owner = owner;
			this.result = result;
		}

		public void onVerifyComplete(Void unused) {
			switch (result) {
				case SUCCESSFUL:
					owner.loadingCallback.callback.callback(true);
					break;
				default:
					owner.loadingCallback.callback.callback(false);
					log.warn("OtpVerification !SUCCESSFUL: {}", result.name());
					break;
			}

			String errorMessage = getErrorMessage(result);
			if (!StringUtils.isEmpty(errorMessage)) {
				getUiController(owner.loadingCallback.manager).showMessage(null, errorMessage);
			}
		}

		@Override
		public void callback(Object o) {
			onVerifyComplete((Void) o);
		}
	}

	/**
	 * These static bridges let the static nested tasks call the instance send methods through the
	 * stored manager reference.
	 */
	private static ClientResult verifyOtpFor(OtpManager manager, String otp){
		return manager.sendOtpVerifyMessage(otp);
	}

	private static ClientResult requestOtpFor(OtpManager manager, String billingMethod){
		return manager.sendOtpRequestMessage(billingMethod);
	}

	/**
	 * Returns a ClientResult instead of throwing when encoding or transport fails. Each such
	 * failure is logged and becomes INTERNAL_SERVER_ERROR.
	 */
	public final ClientResult sendOtpVerifyMessage(String otp){
		// a configured simulated response short-circuits the server round trip
		if(getSimulatedVerifyResult() != null) {
			try {
				// Delays the simulated answer by 3 seconds. An interrupt ends the wait early and
				// the result is still returned. The preference is read again afterwards, so a
				// change made during the wait changes the value returned.
				Thread.sleep(3000);
			} catch (InterruptedException e) { }
			return getSimulatedVerifyResult();
		}
		byte[] encodedOtpResult = null;
		String mmcRemoteGuid = settings.getString(PrefKey.MMC_AGENT_GUID);
		// A one-item list, which the encoder places inside a single OtpVerifyResult in the
		// ClientMessage.
		List<OtpVerifyFromClient> otpFromClientList = new ArrayList();
		OtpVerifyFromClient otpFromClient = new OtpVerifyFromClient();
		otpFromClient.setOtp(settings.getString(PrefKey.ACTIVATION_OTP_CODE));
		otpFromClientList.add(otpFromClient);
		try {
			encodedOtpResult = encodeOtpVerify(otpFromClientList, mmcRemoteGuid, new Date(), jsonCodec);
		} catch (RuntimeException ex) {
			log.error("sendOtpVerificationClientMessage encodedOtpResult exception={}", ex.getMessage());
		}
		if (encodedOtpResult == null) {
			log.error("sendOtpVerificationClientMessage encodedOtpResult is null");
			return ClientResult.INTERNAL_SERVER_ERROR;
		}
		// contentLength is the size of the compressed bytes, not of the JSON text.
		Map headers = RequestHeaders.create(mmcRemoteGuid);
		headers.put("contentType", "application/zip");
		headers.put("contentLength", String.valueOf(encodedOtpResult.length));

		ClientControlMessage clientControlMessage = null;
		try {
			// An IO, message or timeout failure is logged and leaves the message null, and a null
			// message is reported as INTERNAL_SERVER_ERROR.
			clientControlMessage = (ClientControlMessage) context.buildMessageNow(
					"verifyOtp", settings.getString(PrefKey.MMC_ADDRESS), headers, encodedOtpResult, true,
					new ClientControlMessage(), settings);
		} catch (IOException | MessageException | TimeoutException ex) {
			log.error("sendOtpVerificationClientMessage sendMessage exception={}", ex.getMessage());
		}

		if (clientControlMessage == null) {
			log.error("sendOtpVerificationClientMessage clientControlMessage is null");
			return ClientResult.INTERNAL_SERVER_ERROR;
		} else {
			String responseCode = clientControlMessage.getResponseCode();
			// A missing response code is treated as empty, so the comparison below cannot throw.
			if (responseCode == null) {
				responseCode = "";
			}
			// A non-200 code is only logged. The result still comes from the response body, and an
			// empty body gives INTERNAL_SERVER_ERROR.
			if (!responseCode.equals("200")) {
				log.error("sendOtpVerificationClientMessage - Exception on server side error code:{}", responseCode);
			}
			ClientResult otpVerificationResult = parseClientResult(clientControlMessage.getContentText(), this.jsonCodec);
			log.warn("otpVerificationResult: {}", otpVerificationResult);
			return otpVerificationResult;
		}
	}

	/**
	 * Same pattern as sendOtpVerifyMessage, except that it sends the stored phone number with the
	 * billing method and adds an application name header.
	 */
	public final ClientResult sendOtpRequestMessage(String billingMethod){
		// Stamped before anything else, so simulated, failed and exception-throwing requests all
		// start the resend cooldown.
		sendOtpRequestDateMillis = System.currentTimeMillis();

		// a configured simulated response short-circuits the server round trip
		if(getSimulatedRequestResult() != null) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) { }
			return getSimulatedRequestResult();
		}
		byte[] encodedOtpResult = null;
		String mmcRemoteGuid = settings.getString(PrefKey.MMC_AGENT_GUID);
		List<OtpRequestFromClient> otpFromClientList = new ArrayList();
		OtpRequestFromClient otpFromClient = new OtpRequestFromClient();
		otpFromClient.setPhoneNumber(settings.getString(PrefKey.MSISDN));
		// Enum valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null. This happens outside both try blocks, so the exception
		// reaches the caller.
		otpFromClient.setProductBillingMethod(ProductBillingMethod.valueOf(billingMethod));
		otpFromClientList.add(otpFromClient);
		try {
			encodedOtpResult = encodeOtpRequest(otpFromClientList, mmcRemoteGuid, new Date(), jsonCodec);
		} catch (RuntimeException ex) {
			log.error("sendOtpRequestClientMessage encodedOtpResult failed. message={}", ex.getMessage());
		}
		if (encodedOtpResult == null) {
			log.error("sendOtpRequestClientMessage encodedOtpResult is null");
			return ClientResult.INTERNAL_SERVER_ERROR;
		}
		Map headers = RequestHeaders.create(mmcRemoteGuid);
		headers.put("contentType", "application/zip");
		headers.put("contentLength", String.valueOf(encodedOtpResult.length));
		headers.put(AgentRequestHeader.APPLICATION_NAME.getToken(), this.appInfo.getApplicationName());

		ClientControlMessage clientControlMessage = null;
		try {
			clientControlMessage = (ClientControlMessage) context.buildMessageNow(
					"requestOtp", settings.getString(PrefKey.MMC_ADDRESS), headers, encodedOtpResult, true,
					new ClientControlMessage(), settings);
		} catch (IOException | MessageException | TimeoutException ex) {
			log.error("sendOtpClientMessage exception: {}", ex.getMessage());
		}

		if (clientControlMessage == null) {
			log.error("sendOtpRequestClientMessage clientControlMessage is null");
			return ClientResult.INTERNAL_SERVER_ERROR;
		} else {
			String responseCode = clientControlMessage.getResponseCode();
			if (responseCode == null) {
				responseCode = "";
			}
			if (!responseCode.equals("200")) {
				log.error("sendOtpRequestClientMessage - Exception on server side error code:{}", responseCode);
			}
			return parseClientResult(clientControlMessage.getContentText(), this.jsonCodec);
		}
	}

	/**
	 * Wraps the list in one OtpRequestResult, using the given date in epoch milliseconds as its
	 * server time, then serializes it to JSON and compresses it. Returns null only when the codec
	 * produces null JSON.
	 */
	public static byte[] encodeOtpRequest(List<OtpRequestFromClient> otpRequestFromClientList, String mmcRemoteGuid, Date dateTimeClient, JsonParser jsonCodec) {
		ClientMessage clientMessage = new ClientMessage<>();
		List itemList = new ArrayList<>();
		OtpRequestResult result = new OtpRequestResult();
		// A null list becomes one empty OtpRequestFromClient, so the payload always holds an item.
		if(otpRequestFromClientList == null) {
			otpRequestFromClientList = new ArrayList<>();
			otpRequestFromClientList.add(new OtpRequestFromClient());
		}
		result.setOtpList(otpRequestFromClientList);
		result.setAgentGuid(mmcRemoteGuid);
		result.setServerDateTimeMillis(dateTimeClient.getTime());
		itemList.add(result);
		clientMessage.setItemList(itemList);
		String json = jsonCodec.toJson(clientMessage);
		log.debug("encodeOtpRequestOrNull JSON={}", json);
		if (json != null) {
			return ZipUtils.compress(json);
		}
		return null;
	}

	/**
	 * Builds the same structure as encodeOtpRequest but with verify items, and a null list is
	 * handled the same way. Only the JSON length is logged.
	 */
	public static byte[] encodeOtpVerify(List<OtpVerifyFromClient> otpVerifyFromClientList, String mmcRemoteGuid, Date dateTimeClient, JsonParser jsonCodec) {

		ClientMessage clientMessage = new ClientMessage<>();
		List itemList = new ArrayList<>();
		OtpVerifyResult result = new OtpVerifyResult();
		if(otpVerifyFromClientList == null) {
			otpVerifyFromClientList = new ArrayList<>();
			otpVerifyFromClientList.add(new OtpVerifyFromClient());
		}
		result.setOtpList(otpVerifyFromClientList);
		result.setAgentGuid(mmcRemoteGuid);
		result.setServerDateTimeMillis(dateTimeClient.getTime());
		itemList.add(result);
		clientMessage.setItemList(itemList);
		String json = jsonCodec.toJson(clientMessage);
		// the payload carries the one-time code, so only its size is logged
		log.debug("encodeOtpVerifyOrNull JSON length={}", json != null ? json.length() : 0);
		if (json != null) {
			return ZipUtils.compress(json);
		}
		return null;
	}

	/**
	 * Resolves the result's string key through LocalizedTextConfig. Returns null when TextUtils2
	 * rejects the key, for example the empty key of SUCCESSFUL or the null key of a result with no
	 * map entry.
	 */
	public static String getErrorMessage(ClientResult clientResult){
		String key = (String) errorMessages.get(clientResult);
		if (TextUtils2.isNotEmpty(key)){
			return LocalizedTextConfig.get(key);
		}
		else {
			return null;
		}
	}

	/**
	 * Turns a response body into its ClientResult. An empty body, or one that fails JSON parsing,
	 * gives INTERNAL_SERVER_ERROR; otherwise the value comes from the decoded ClientMessage.
	 */
	public static ClientResult parseClientResult(String ccmContentText, JsonParser jsonCodec) {
		if (StringUtils.isEmpty(ccmContentText)) {
			return ClientResult.INTERNAL_SERVER_ERROR;
		}
		try {
			ClientMessage clientMessage = (ClientMessage)jsonCodec.fromJson(ccmContentText, ClientMessage.class);
			// fails with JSONException when the content is not well-formed JSON
			JSONObject jsonObject = new JSONObject(ccmContentText);
			return clientMessage.getClientResult();
		}
		catch (JSONException ex) {
			log.error("Failed to parse ccmContentText: {}", ccmContentText);
			return ClientResult.INTERNAL_SERVER_ERROR;
		}
	}

	private static StatusListener getUiController(OtpManager manager){
		return manager.uiController;
	}

	/**
	 * Treats -1 as no value and returns null. Any other number is used as an ordinal into
	 * ClientResult.values(), so 0 gives the first declared constant.
	 */
	public final ClientResult toClientResult(int value) {
		return (value != -1)? ClientResult.values()[value] : null;
	}

	/**
	 * A non-null value makes sendOtpRequestMessage skip the server and return this result after
	 * the delay.
	 */
	public final ClientResult getSimulatedRequestResult() {
		return this.toClientResult(this.settings.getInt(PrefKey.SIMULATE_OTP_REQUEST_RESPONSE));
	}

	/**
	 * A non-null value makes sendOtpVerifyMessage skip the server and return this result after the
	 * delay.
	 */
	public final ClientResult getSimulatedVerifyResult() {
		return this.toClientResult(this.settings.getInt(PrefKey.SIMULATE_OTP_VERIFICATION_RESPONSE));
	}
}
