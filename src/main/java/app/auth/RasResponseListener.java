/*
 * Extends ResponseListener with an error callback that carries a code, a description and a URL.
 */
package app.auth;

import com.valsaro.ras.web.ResponseListener;

/**
 * ras response listener
 */
public interface RasResponseListener extends ResponseListener {
    void onError(int errorCode, String errorDiscription, String errorUrl);
}
