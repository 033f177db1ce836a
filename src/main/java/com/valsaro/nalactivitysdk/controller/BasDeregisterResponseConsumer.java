package com.valsaro.nalactivitysdk.controller;

import com.valsaro.bassdk.models.BasDeregisterResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;
/**
 * BasDeregisterResponseConsumer class implements Response consumer for handling the response from API.
 */
public final class BasDeregisterResponseConsumer implements Consumer<BasDeregisterResponse> {

	/**
	 * Logs the deregistration result; the response is passed on unchanged to subscribers of the
	 * operation.
	 */
	@Override
	public void accept(BasDeregisterResponse basDeregisterResponse) {
        AsdkLog.d("bio basDeregisterResponse : " + basDeregisterResponse);
	}
}
