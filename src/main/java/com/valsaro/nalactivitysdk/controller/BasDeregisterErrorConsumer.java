package com.valsaro.nalactivitysdk.controller;

import app.auth.ErrorMessages;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;
/**
 * BasDeregisterErrorConsumer class implements Throwable consumer for handling the response from API.
 */
public final class BasDeregisterErrorConsumer implements Consumer<Throwable> {

	/**
	 * Only logs the deregistration failure; the error still reaches downstream subscribers through
	 * the operation it is attached to.
	 */
	@Override
	public void accept(Throwable e) {
        AsdkLog.d(ErrorMessages.appendErrorMessage(e, new StringBuilder("bio basDeregisterResponse error: ")));
	}
}
