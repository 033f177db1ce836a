package lib.core.http.message;

import com.velledex.web.http.HttpResponse;

/** Told while a response is read incrementally (HttpResponse.addIncrementalData). */
public interface ResponseListener {

    void onHeadersComplete(HttpResponse response);

    /** The body is complete; data is what the body reader attached to it. */
    void onBodyComplete(HttpResponse response, Object data);
}
