/*
 * Builds the problem-report receiver URL and posts the report's form parameters through
 * MultipartProblemReportClient. buildBaseUrl takes the scheme, host and port from preferences and
 * global config. sendRequest adds owner guid, agent guid and query path parts before handing the
 * URL, parameters and an empty header map to a fresh client for each call.
 */
package app.problemreport;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;

import app.cache3.HttpResponse;
import app.cache3.MultipartProblemReportClient;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.core.TextUtils2;
import app.headers.HttpEngine;
import app.json.JsonParser;
import app.stats3.HttpTransport;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 *  This class deals with all HTTP operations, and invokes the MultipartProblemReportClient to do the real work.
 */
public class HttpSupportRequestSender implements ProblemReporterSubmitter {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(HttpSupportRequestSender.class.getName());
    public final UiHelper cacheManager;
    public final HttpEngine networkManager;
    public JsonParser settings;
    public HttpSupportRequestSender(
            final UiHelper cacheManager,
            final JsonParser settings,
            final HttpEngine networkManager) {

        this.cacheManager = cacheManager;
        this.settings = settings;
        this.networkManager = networkManager;

    }

    public static String buildBaseUrl(final PreferenceApi setStore) {
        StringBuilder sb = new StringBuilder();

        boolean encryptReport = setStore.getBooleanPref(PrefKey.PROBLEM_REPORT_SSL);

        if(encryptReport){
            sb.append("https://");
        }
        else{
            sb.append("http://");
        }


        sb.append(setStore.getStringPref(PrefKey.ADMIN_URL));

        if(encryptReport){
            sb.append(":");
            sb.append(MoboConfigInstance.get().getGlobal().getProblemReportServerPort());
        }
        sb.append(MoboConfigInstance.get().getGlobal().getProblemReportServerPostHandler());
        return sb.toString();
    }

    /**
     * Formats params with toString(); called only when debug logging is enabled, so the map is not
     * rendered otherwise.
     */
    public static void logRequest(final Map params, final String effectiveMcog, final String agentGuid) {
        String paramsStr = params.toString();
        logger.debug("Owner GUID: " + effectiveMcog + "  Agent GUID: " + agentGuid +
                "\n" +
                "  Form Params: " + paramsStr + "\n");
    }

    /**
     * Trigger an HTTP POST to the Admin Server, containing input parameters.
     *
     */
    @Override
    public HttpResponse sendRequest(final Map inputParams, String extraParam, String mcog, final String agentGuid,
                                  final PreferenceApi prefStore, final HttpTransport licenseManager,
                                  final SecureSockets.SocketPreparer socketPreparer, final boolean allowGzip,
                                  final SimpleCallbackAPI listener) {

        String receiverUrl = buildBaseUrl(prefStore);

        // Owner guid resolution: the passed mcog first, then the configured default when mcog is
        // null or empty.
        String ownerGuid = mcog;

        /**
         * If the device is not registered yet, the owner guid is null or empty;
         * fall back to the configured default owner guid.
         */
        if (TextUtils2.isEmpty2(ownerGuid)) {
            ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
            logger.warn("Device not yet registered, using default MCOG: {}", ownerGuid);
        }

        // Each path part is added only when non-empty. Example: base B, owner o1, agent a1 and
        // extraParam "x=1" give B + "/o1/a1?x=1". An empty agent guid gives B + "/o1?x=1".
        if (TextUtils2.isNotEmpty(ownerGuid)) {
            receiverUrl += "/" + ownerGuid;
        }
        if (TextUtils2.isNotEmpty(agentGuid)) {
            receiverUrl += "/" + agentGuid;
        }
        // extraParam is appended as given, without encoding, and is skipped only when null; an
        // empty string still adds a bare "?".
        if (extraParam != null) {
            receiverUrl += "?" + extraParam;
        }

        logger.warn("PR: prEmail: Sending support request to {}", receiverUrl);
        if (logger.isDebugEnabled()) {
            logRequest(inputParams, ownerGuid, agentGuid);
        }

        // No extra headers are set; the client receives an empty mutable map.
        final Map<String, String> headers = new HashMap<String, String>();
        final MultipartProblemReportClient sender = new MultipartProblemReportClient(settings, networkManager);
        return sender.sendProblemReport(receiverUrl, inputParams, headers, licenseManager, socketPreparer, listener, 1200000, allowGzip);

    }

}
