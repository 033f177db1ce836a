/*
 * Builds the header map and endpoint path for two billing API actions and leaves the extra
 * authorization value to subclasses through buildAuthorization. The staging flag in settings
 * chooses between the test and production path sets in the global billing config. The flag is read
 * again on every call, so a change to it takes effect on the next request. A caller builds headers
 * with buildHeaders and then passes the same map to addAuthHeader. Any action other than the two
 * defined ones is rejected with IllegalArgumentException.
 */
package billing3;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.headers.Headers2.HeaderName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import billing2.WrappedException;

import org.slf4j.Logger;

import app.tmo.vasp.VaspResponseParser;

import app.core.PrefKey;
import app.core.PreferenceApi;

public abstract class BillingRequest {
  public static final Logger logger =
      MoboLogger.INSTANCE.getLogger(BillingRequest.class.getSimpleName());
  public Map pendingHeaders = new HashMap();
  public final PreferenceApi settings;
  public final UiHelper cacheManager;

  public BillingRequest(final PreferenceApi settings, final UiHelper cacheManager) {
    super();
    this.settings = settings;
    this.cacheManager = cacheManager;
  }

  /**
   * Keys keep insertion order: uri, Authorization, http-method, then content type. apiPath runs
   * first, so an unsupported action fails there before the method is looked up. For example,
   * GET_FEATURES yields http-method GET and no content-type entry.
   */
  public LinkedHashMap buildHeaders(final String token, final BillingAction apiAction) {

    final String uri = apiPath(apiAction).toString();

    final String method = httpMethod(apiAction);

    final LinkedHashMap headers = new LinkedHashMap();
    headers.put("uri", uri);
    headers.put(HeaderName.AUTHORIZATION.toString(), "Bearer " + token);
    headers.put("http-method", method);
    if (method.equals("POST")) {
      if (!headers.containsKey("body")) {
        headers.put(HeaderName.CONTENT_TYPE.toString(), "application/json");
      }
    }
    return headers;
  }

  public abstract String buildAuthorization(String token, BillingAction apiAction)
      throws WrappedException;

  /**
   * The mapping is GET_SUBSCRIBER_INFO to POST and GET_FEATURES to GET. Only POST gets a JSON
   * content type in buildHeaders.
   */
  public String httpMethod(BillingAction apiAction) {
    if (apiAction == BillingAction.GET_SUBSCRIBER_INFO) {
      return "POST";
    }
    if (apiAction != BillingAction.GET_FEATURES) {
      throw new IllegalArgumentException("Unsupported API action: " + apiAction);
    }
    return "GET";
  }

  /**
   * Each action reads its own getter on either the test or the production block, depending on the
   * staging flag.
   */
  public final String apiPath(BillingAction apiAction) {
    final boolean isStaging = settings.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);
    final String path;
    switch (apiAction) {
      case GET_SUBSCRIBER_INFO:
        path =
            isStaging
                ? MoboConfigInstance.get().getGlobal().getTmoBilling().getTest().getApiPathSubscriber()
                : MoboConfigInstance.get().getGlobal().getTmoBilling().getProd().getApiPathSubscriber();
        break;
      case GET_FEATURES:
        path =
            isStaging
                ? MoboConfigInstance.get().getGlobal().getTmoBilling().getTest().getApiPathFeatures()
                : MoboConfigInstance.get().getGlobal().getTmoBilling().getProd().getApiPathFeatures();
        break;
      default:
        throw new IllegalArgumentException("Unsupported API action: " + apiAction);
    }
    return path;
  }

  public String baseUrl() {
    return VaspResponseParser.computeSignature(settings);
  }

  /**
   * The same map is changed and returned. If buildAuthorization throws, nothing is added to it.
   */
  public LinkedHashMap addAuthHeader(
      String token, LinkedHashMap headers, BillingAction apiAction) throws WrappedException {
    headers.put("X-Authorization", buildAuthorization(token, apiAction));
    return headers;
  }

  /**
   * toString returns apiName, so string concatenation shows values such as "getFeatures" rather
   * than the constant name.
   */
  public enum BillingAction {
    GET_SUBSCRIBER_INFO("getSubscriberInfo"),
    GET_FEATURES("getFeatures");

    public final String apiName;

    private BillingAction(String apiName) {
      this.apiName = apiName;
    }

    @Override
    public String toString() {
      return apiName;
    }

    /**
     * Returns a new array on each call, so a caller may change it without affecting other callers.
     */
    public static BillingAction[] all() {
      return new BillingAction[] {
        GET_SUBSCRIBER_INFO, GET_FEATURES
      };
    }
  }
}
