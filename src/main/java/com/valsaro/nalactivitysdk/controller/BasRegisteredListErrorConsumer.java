package com.valsaro.nalactivitysdk.controller;

import app.auth.ErrorMessages;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;
/**
 * BasRegisteredListErrorConsumer class implements consumer for handling the response from API.
 */
public final class BasRegisteredListErrorConsumer implements Consumer<Throwable> {

	/**
	 * Only logs the failure of the registered-list request; this consumer does not handle or
	 * swallow the error itself.
	 */
	@Override
	public void accept(Throwable e) {
        AsdkLog.d(ErrorMessages.appendErrorMessage(e, new StringBuilder("bio basListResponse error: ")));
	}
}
