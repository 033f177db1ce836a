/*
 * RxJava Function that maps any Throwable to Boolean.FALSE and ignores its content; a
 * non-Throwable argument fails the cast.
 */
package com.valsaro.nalactivitysdk.controller;

import io.reactivex.functions.Function;

public final class ThrowableToFalseFunction implements Function {

    @Override
    public final Object apply(Object obj) {
        Throwable th = (Throwable) obj;
        return Boolean.FALSE;
    }
}
