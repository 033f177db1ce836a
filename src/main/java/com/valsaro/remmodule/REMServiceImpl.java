package com.valsaro.remmodule;

import android.content.Context;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.popsigning.PopImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts REM reports as JSON to the environment's REM endpoint (API_REM_PAYLOAD), PoP-signed, on
 * the I/O scheduler.
 */
public class REMServiceImpl implements REMService {
    private static final String API_REM_PAYLOAD = "API_REM_PAYLOAD";
    private static final String CONTENT_TYPE_VALUE = "application/json; charset=utf-8";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    @Override
    public Observable<REMHttpResponse> sendREMReport(final String report, final Context context, final String transactionId) {
        return Observable.fromCallable(() -> post(report, context, transactionId))
                .subscribeOn(Schedulers.io());
    }

    private REMHttpResponse post(String report, Context context, String transactionId) throws Exception {
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", CONTENT_TYPE_VALUE);
        headers.put("accept-language", AppLocale.getValue(runTimeVariables.getLanguage()));
        headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));
        if (transactionId != null) {
            headers.put("transaction-id", transactionId);
        }
        String popToken = new PopImpl(runTimeVariables.getPopTokenTTL()).signPostWithPop(headers, report);
        headers.put("x-authorization", popToken);

        String endPoint = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(runTimeVariables.getEnvironment(), API_REM_PAYLOAD);
        Request.Builder request = new Request.Builder()
                .url(endPoint)
                .post(RequestBody.create(report, MediaType.get(CONTENT_TYPE_VALUE)));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            return new REMHttpResponse(response.code(), body == null ? null : body.string());
        }
    }
}
