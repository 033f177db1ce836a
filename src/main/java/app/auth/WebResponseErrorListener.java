/*
 * Response listener that adds an error callback carrying an error code, a description and the
 * failing URL.
 */
package app.auth;

import com.valsaro.ras.web.ResponseListener;

public interface WebResponseErrorListener extends ResponseListener {
    void onError(int errorCode, String description, String failingUrl);
}
