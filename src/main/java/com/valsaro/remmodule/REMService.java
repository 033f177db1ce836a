package com.valsaro.remmodule;

import android.content.Context;

import io.reactivex.Observable;

/**
 * Sends a finished REM report to the reporting service.
 */
public interface REMService {
    /** Posts the report; emits the service's HTTP answer once, or an error if the call failed. */
    Observable<REMHttpResponse> sendREMReport(String report, Context context, String transactionId);
}
