/*
 * Consumer that ignores the value it receives and marks the captured UserInfo as bio-registered by
 * calling isBioRegistered(true).
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.UserInfo;

import io.reactivex.functions.Consumer;

public final class BioRegisteredConsumer implements Consumer {
    public final UserInfo userInfo;

    public BioRegisteredConsumer(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        this.userInfo.isBioRegistered(true);
    }
}
