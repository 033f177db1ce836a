package app.auth;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import auth.PushAuthController;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.datsdk.DatSdkAgent;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pushhandlersdk.model.PinResponse;
import com.valsaro.remmodule.PrimaryAppParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * State of the push PIN screen (PinActivity): the push request is validated with a DAT, then the
 * PIN the user types is checked by the push controller. Results go out through the live data the
 * screen observes; {@code loading} drives the progress bars of the binding.
 */
public final class PinViewModel extends ViewModel {
    public final Context context;
    public final PushAuthController authController;
    /** The DAT agent of the push's OAuth parameters (trans_id and environment filled in when absent). */
    public DatSdkAgent datProvider;
    public String notificationUrl;

    public final ObservableBoolean loading = new ObservableBoolean(false);
    public final PrimaryAppParams.Builder eventBuilder = new PrimaryAppParams.Builder();
    public final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /** A PIN accepted by the server. */
    public final MutableLiveData<PinResponse> pinResult = new MutableLiveData<>();
    /** A message for the error dialog; "invalid_request" for a wrong PIN with tries left. */
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /** True when the push approval failed for good (tries used up, server error, expired request). */
    public final MutableLiveData<Boolean> failure = new MutableLiveData<>();

    public int errorCode;
    public int retryCount;

    public PinViewModel(Context context, PushAuthController authController, Map params) {
        this.context = context;
        this.authController = authController;
        Map<String, String> datParams = new HashMap<>();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                datParams.put(String.valueOf(key), value == null ? null : String.valueOf(value));
            }
        }
        if (!datParams.containsKey("trans_id")) {
            datParams.put("trans_id", UUID.randomUUID().toString());
        }
        if (!datParams.containsKey("environment")) {
            datParams.put("environment", Environment.PROD.name());
        }
        RunTimeVariables.getInstance().setOauthParams(datParams);
        try {
            datProvider = DatSdkAgentImpl.getInstance(datParams.get("environment"), datParams.get("client_id"),
                    datParams.get("trans_id"));
        } catch (Exception e) {
            // Without a DAT agent the screen cannot validate anything; verifyPin reports it.
            AsdkLog.e(e);
        }
    }

    /**
     * Checks the typed PIN for the push request: with a fresh DAT, the controller's PIN validation
     * (PIN, transaction id, push request id). The answer is handled by BioPushResponseConsumer,
     * failures by BioPushErrorHandler.
     */
    public void verifyPin(String pin) throws ASDKException {
        if (datProvider == null) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NULL_VALUE, "no DAT agent for the push PIN");
        }
        loading.set(true);
        String transId = RunTimeVariables.getInstance().getTransId();
        String requestId = notificationUrl == null ? "" : requestIdOf(notificationUrl);
        compositeDisposable.add(datProvider.getDatForASDK()
                .take(1)
                .map(new PinFilterPredicate())
                .flatMap(dat -> authController.validatePushPin(pin, transId, requestId, (String) dat))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .subscribe(new BioPushResponseConsumer(this), new BioPushErrorHandler(this)));
    }

    private static String requestIdOf(String url) {
        int start = url.indexOf("requestId=");
        if (start < 0) {
            return "";
        }
        int end = url.indexOf('&', start);
        return url.substring(start + "requestId=".length(), end < 0 ? url.length() : end);
    }

    @Override
    protected void onCleared() {
        compositeDisposable.dispose();
    }
}
