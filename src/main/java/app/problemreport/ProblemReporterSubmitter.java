package app.problemreport;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.web.net.SecureSockets;

import java.util.Map;

import app.cache3.HttpResponse;
import app.core.PreferenceApi;
import app.stats3.HttpTransport;

/**
 * Sends a problem report (its form parameters) to the report server for the given owner and agent.
 */
public interface ProblemReporterSubmitter {

    /**
     * @param inputParams    the report's form parameters
     * @param extraParam     URL-encoded query appended to the report URL, or null
     * @param mcog           owner guid (the configured default owner when empty)
     * @param agentGuid      agent guid, or null
     * @param allowGzip      whether the report body may be gzipped
     * @param listener       called with the result when the send ran asynchronously, or null
     * @return the result of the send
     */
    HttpResponse sendRequest(Map inputParams, String extraParam, String mcog, String agentGuid,
                             PreferenceApi prefStore, HttpTransport licenseManager,
                             SecureSockets.SocketPreparer socketPreparer, boolean allowGzip,
                             SimpleCallbackAPI listener);

    default HttpResponse submit(Map inputParams, String extraParam, String mcog, String agentGuid,
                                PreferenceApi prefStore, HttpTransport licenseManager,
                                SecureSockets.SocketPreparer socketPreparer, boolean allowGzip,
                                SimpleCallbackAPI listener) {
        return sendRequest(inputParams, extraParam, mcog, agentGuid, prefStore, licenseManager, socketPreparer,
                allowGzip, listener);
    }
}
