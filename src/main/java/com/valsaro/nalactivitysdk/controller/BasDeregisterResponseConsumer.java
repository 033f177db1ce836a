package com.valsaro.nalactivitysdk.controller;

import com.valsaro.bassdk.models.BasDeregisterResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import com.velledex.cacheengine.app.main.base.Consumer2;
/**
 * BasDeregisterResponseConsumer class implements Response consumer for handling the response from API.
 */
public final class BasDeregisterResponseConsumer implements Consumer2<BasDeregisterResponse> {

	/**
	 * Logs the deregistration result; the response is passed on unchanged to subscribers of the
	 * operation.
	 */
	@Override
	public void accept(BasDeregisterResponse basDeregisterResponse) {
        AsdkLog.d("bio basDeregisterResponse : " + basDeregisterResponse);
	}
}
