/*
 * Checks device connectivity as a task step: runTask asks NetworkUtils whether a network is
 * available and wraps the answer in a Result, either Success carrying true or an ExceptionError
 * built from the NO_NETWORK code and its description.
 */
package com.valsaro.commonssdk.tasks;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.Result;
import com.valsaro.commonssdk.Task;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;

import java.util.HashMap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.Boxing;

@Keep
public final class CheckNetworkTask extends Task {

    public CheckNetworkTask() {
        super(null, null);
    }

    @Override
    public Object runTask(HashMap<String, Object> hashMap, Result<?> result, Continuation<Object> continuation) {
        Result exceptionError;
        if (!NetworkUtils.INSTANCE.isNetworkAvailable()) {
            ASDKException exception = ExceptionHandler.Companion.getInstance().getCustomException(ExceptionCode.NO_NETWORK,
                    ExceptionCode.NO_NETWORK.getErrorDescription());
            exceptionError = new Result.ExceptionError(exception);
        } else {
            exceptionError = new Result.Success(Boxing.boxBoolean(true));
        }
        return exceptionError;
    }
}
