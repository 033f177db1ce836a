/*
 * Logs each received Throwable as an error; the cast fails on any other type.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import com.velledex.cacheengine.app.main.base.Consumer2;
public final class ErrorLogger implements Consumer2 {

    @Override
    public void accept(Object obj) {
        AsdkLog.e((Throwable) obj);
    }
}
