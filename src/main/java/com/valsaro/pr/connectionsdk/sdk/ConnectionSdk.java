/*
 * Holds the connection SDK's process-wide state in static fields: the app context, auth token, dat
 * string, trace id, app metadata and debug flags. initializeSdk stores the context and any valid
 * tokens, then starts IOManager and the EventCollector. The signing methods turn a connection's
 * request headers into a map and pass it to the shared PopImpl. Token checks decode a JWT and test
 * its expiry, skipping the test when the device's automatic date and time is off. Token and
 * environment access is guarded by the ConnectionSdk.class lock, and setLaunchId must run before
 * getTraceId.
 */
package com.valsaro.pr.connectionsdk.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.pr.androidcommon.jwt.JwtDecoder;
import com.valsaro.pr.androidcommon.jwt.model.Jwt;
import com.valsaro.pr.connectionsdk.debug.model.TransactionRepository;
import com.valsaro.pr.connectionsdk.sdk.util.OnewayBus;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.history.EventCollectorHistory;
import com.valsaro.pr.eventcollector.utils.CsdkLog;
import com.valsaro.pr.eventcollector.utils.DeviceSettings;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


public class ConnectionSdk {

  /**
   * Reset to zero by every setLaunchId call.
   */
  public static long postCounter = 0;
  public static int applicationVersionCode = 0;
  /**
   * Set once by initializeSdk and returned by every later call to it.
   */
  public static ConnectionSdk instance;
  public static Context context;
  public static PristineEnvironment pristineEnvironment = null;
  public static boolean droppingEvents = false;

  /**
   * Stored from the launch id passed in using {@link #setLaunchId(String)}
   */
  public static String traceId;

  /**
   * Current auth token as {@link String} token or null
   */
  public static String authToken;

  /**
   * Current dat string as {@link String} or null
   */
  public static String datString;

  /**
   * Placeholder text until the matching setter is called.
   */
  public static String applicationVersionName = "Set to app version name";
  public static String applicationPackageId = "Set to app package id";
  /**
   * Taken from the default locale when the class loads; setApplicationLanguage replaces it.
   */
  public static String applicationLanguage = Locale.getDefault().toString();

  public static OnewayBus debugBus;
  /**
   * One signer shared by all four sign methods.
   */
  public static PopImpl popImpl = new PopImpl();


  public ConnectionSdk() {
    // Fails any direct construction once initializeSdk has set instance; initializeSdk constructs
    // only while instance is null, so its own call never throws.
    synchronized (this) {
      if (instance != null) {
        throw new RuntimeException("Use initializeSdk() only to create instance of ConnectionSdk.");
      }
    }
  }


  /**
   * Initializes the ConnectionSdk library. A valid app {@link Context} must be provided.
   *
   * @param appContext Current app {@link Context}; its application context is stored.
   */
  public static ConnectionSdk initializeSdk(Context appContext) throws IllegalStateException {
    if (appContext == null) {
      throw new IllegalStateException("A valid context must be provided for CSDK to operate properly.");
    }
    return initializeSdk(appContext, null, null);
  }

  /**
   * Initializes the ConnectionSdk library. A valid app {@link Context} must be provided.
   *
   * @param appContext Current app {@link Context}; its application context is stored.
   * @param datString  A dat string as {@link String} (optional).
   */
  public static ConnectionSdk initializeSdk(Context appContext, String datString) {
    return initializeSdk(appContext, null, datString);
  }

  /**
   * Initializes the ConnectionSdk library. A valid app {@link Context} must be provided; the other parameters are
   * optional.
   *
   * @param appContext     Current app {@link Context}; its application context is stored.
   * @param authTokenValue An auth token as {@link String} (optional).
   * @param datString      A dat string as {@link String} (optional).
   */
  public static synchronized ConnectionSdk initializeSdk(Context appContext, String authTokenValue, String datString) {
    if (appContext == null || ((Object) appContext instanceof String && TextUtils.isEmpty((String) (Object) appContext))) {
      throw new IllegalStateException("A valid context must be provided for CSDK to operate properly.");
    }

    if (instance == null) {
      instance = new ConnectionSdk();
    }

    // The application context replaces any earlier one on each call, so later calls may pass a
    // different context.
    ConnectionSdk.context = appContext.getApplicationContext();

    // The token is replaced only when it is non-empty and passes validAuthorizationToken; a null,
    // empty or expired value keeps the previous token.
    if (validAuthorizationToken(authTokenValue)) {
      authToken = authTokenValue;
    }

    // A null or empty dat keeps the stored one.
    if (datString != null && !datString.isEmpty()) {
      String tempDat = ConnectionSdk.datString;
      ConnectionSdk.datString = datString;

      // Resumes analytics only in the background when a previous dat is replaced by a different
      // one; for example, an old dat "a" replaced by "b" while backgrounded resumes sending, but a
      // first dat (old value null) does not.
      if (!appInForeground() && tempDat != null && !tempDat.equals(datString)) {
        //Call resumeSendingAnalytics
        EventCollector.resumeSendingAnalytics();
      }
    }
    // Initialize IOManager at library instantiation.
    IOManager.getInstance();
    // Uses the given context, not the stored application context.
    EventCollector.getEventCollector(appContext);


    return instance;
  }

  public static String signDeleteWithPopBase64(HttpURLConnection urlConnection, String body) throws Exception {
    // With a body, the signer gets the headers and body; with a null or empty body it gets the URL
    // string and headers instead.
    if (body != null && !body.isEmpty()) {
      Map<String, String> headers = new HashMap<>(buildRequestHeaders(urlConnection));
      // Runs the signing task and waits for its result.
      return popImpl.signDeleteWithPopWithBase64(headers, body, true);
    } else {
      String baseUrl = urlConnection.getURL().toString();
      Map<String, String> headers = new HashMap<>(buildRequestHeaders(urlConnection));
      return popImpl.signDeleteWithPopWithBase64(baseUrl, headers, true);
    }
  }

  public static String signGetWithPopBase64(HttpURLConnection urlConnection) throws Exception {
    return popImpl.signGetWithPopWithBase64(urlConnection, true);
  }

  public static String signPostWithPopBase64(HttpURLConnection urlConnection, String body) throws Exception {
    return popImpl.signPostWithPopWithBase64(urlConnection, body, true);
  }

  /**
   * The body is passed unchanged, even when null or empty.
   */
  public static String signPutWithPopBase64(HttpURLConnection urlConnection, String body) throws Exception {
    Map<String, String> headers = new HashMap<>(buildRequestHeaders(urlConnection));
    return popImpl.signPutWithPopWithBase64(headers, body, true);
  }

  /**
   * Static synchronized, so it shares the ConnectionSdk.class lock with the token getters and
   * clearTokens.
   */
  public static synchronized boolean validAuthorizationToken(String token) {
    Jwt decodedJwt = null;
    boolean valid = false;

    if (token != null && token.length() != 0) {
      decodedJwt = JwtDecoder.decode(token);
    } else {
      return valid;
    }

    // The token is still decoded before this check, but its expiry is ignored whenever a context
    // is stored and automatic date and time is off.
    if (context != null && DeviceSettings.isAutoDateTimeSettingsDisabled(context)) {
      CsdkLog.d("AutoDateTimeSetting is disabled, bypassing JWT expiry validation");
      return true;
    }

    // Valid while the token has not expired.
    valid = !decodedJwt.isExpired(0L);

    return valid;
  }

  /**
   * Returns the current auth token string.
   */
  public static String getAuthTokenString() {
    // Read under the class lock so it pairs with clearTokens and initializeSdk writes.
    synchronized (ConnectionSdk.class) {
      return authToken;
    }
  }

  public static String getApplicationPackageId() {
    return applicationPackageId;
  }

  public static String getApplicationVersionName() {
    return applicationVersionName;
  }

  /**
   * The int code is returned as text, so zero (the default) becomes "0".
   */
  public static String getApplicationVersionCode() {
    return String.valueOf(applicationVersionCode);
  }

  public static Context getContext() {
    return context;
  }

  public static String getDatString() {
    synchronized (ConnectionSdk.class) {
      return datString;
    }
  }

  public static boolean getDebug() {
    return TransactionRepository.isDebugEnabled();
  }

  public static OnewayBus getDebugBus() {
    // Created on the first call and reused afterwards.
    if (debugBus == null) {
      debugBus = new OnewayBus();
    }

    return debugBus;
  }

  /**
   * Always false, whatever the inject-error percentage is.
   */
  public static boolean getInjectError() {
    return false;
  }

  public static int getInjectErrorPercent() {
    return NetworkCallable.getInjectErrorPercentage();
  }

  public static PristineEnvironment getPristineEnvironment() {
    synchronized (ConnectionSdk.class) {
      return pristineEnvironment;
    }
  }

  public static boolean getToggleInjectError() {
    return false;
  }

  /**
   * Throws until setLaunchId has stored an id, and again after clearTraceId.
   */
  public static String getTraceId() throws IllegalStateException {
    if (traceId == null) {
      throw new IllegalStateException("Ensure setLaunchId() is called before ConnectionSDK usage.");
    }
    return traceId;
  }

  public static boolean hasValidDat() {
    synchronized (ConnectionSdk.class) {
      boolean valid = false;
      Jwt decodedJwt = null;

      // Only null is rejected here; an empty dat string still goes to the decoder.
      if (getDatString() != null) {
        decodedJwt = JwtDecoder.decode(getDatString());
      } else {
        return valid;
      }

      // As in validAuthorizationToken, expiry is skipped when automatic date and time is off.
      if (context != null && DeviceSettings.isAutoDateTimeSettingsDisabled(context)) {
        CsdkLog.d("AutoDateTimeSetting is disabled, bypassing JWT expiry validation");
        return true;
      }

      valid = !decodedJwt.isExpired(0L);

      return valid;
    }
  }

  public static boolean isDroppingEvents() {
    return droppingEvents;
  }

  public static boolean isMainThread() {
    // API 23 and above ask the main Looper directly; older versions compare the current thread
    // with the Looper's thread.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Looper.getMainLooper().isCurrentThread();
    }
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }

  public static void preventStorageOfEvents() {
    // Only sets the flag that isDroppingEvents reports.
    droppingEvents = true;
  }

  public static void resumeStorageOfEvents() {
    droppingEvents = false;
  }

  public static void setApplicationLanguage(String language) {
    applicationLanguage = language;
  }

  public static String getApplicationLanguage() {
    return applicationLanguage;
  }

  public static void setApplicationPackageId(String applicationPackageId) {
    ConnectionSdk.applicationPackageId = applicationPackageId;
  }

  public static void setApplicationVersionCode(int applicationVersionCode) {
    ConnectionSdk.applicationVersionCode = applicationVersionCode;
  }

  public static void setApplicationVersionName(String applicationVersionName) {
    ConnectionSdk.applicationVersionName = applicationVersionName;
  }

  /**
   * Returns the application package id.
   */
  @Deprecated
  public static String getAppName() {
    return applicationPackageId;
  }

  /**
   * Returns the application version name.
   */
  @Deprecated
  public static String getAppVersionCode() {
    return applicationVersionName;
  }

  /**
   * Sets the application package id.
   */
  @Deprecated
  public static void setAppName(String name) {
    setApplicationPackageId(name);
  }

  /**
   * Sets the application version name.
   */
  @Deprecated
  public static void setAppVersionCode(String versionCode) {
    setApplicationVersionName(versionCode);
  }

  /**
   * One flag drives both the transaction and event-history debug records.
   */
  public static void setDebug(boolean debug) {
    TransactionRepository.setIsDebugEnabled(debug);
    EventCollectorHistory.setIsDebugEnabled(debug);
  }

  public static void setInjectErrorPercentage(int percentage) {
    NetworkCallable.setInjectErrorPercentage(percentage);
  }

  /**
   * Stores the launch id as the trace id, if none is set yet, and resets the post counter.
   */
  public static void setLaunchId(String launchId) {
    // The first launch id sticks; later ids are ignored until clearTraceId, while the post counter
    // is reset every time.
    if (traceId == null) {
      traceId = launchId;
    }
    postCounter = 0;
  }


  public static void setPristineEnvironment(PristineEnvironment pristineEnvironment) {
    synchronized (ConnectionSdk.class) {
      ConnectionSdk.pristineEnvironment = pristineEnvironment;
    }
  }

  public static boolean toggleInjectError() {
    return false;
  }

  public static boolean validAuthorizationToken() {
    return validAuthorizationToken(authToken);
  }

  public static void clearAuthToken() {
    authToken = null;
  }

  public static void clearTokens() {
    // Clears both tokens in one locked step.
    synchronized (ConnectionSdk.class) {
      authToken = null;
      datString = null;
    }
  }

  public static void clearTraceId() {
    traceId = null;
  }

  public static boolean csdkBusy() {
    return IOManager.getIOManagerBusy();
  }

  public static void deleteAndPreventStorageOfEvents() {
    // The flag is set before deletion begins.
    preventStorageOfEvents();
    deleteExistingEvents();
  }

  public static void deleteExistingEvents() {
    // Uses the context stored by initializeSdk.
    EventCollector.getEventCollector(getContext()).deleteAllEventsInDatabase();
  }

  public static boolean appInForeground() {
    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
    // Fills the info for the calling process; only the exact foreground importance counts, so
    // visible or service states return false.
    ActivityManager.getMyMemoryState(appProcessInfo);
    return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
  }


  /**
   * A null connection gives an empty map; getRequestProperties throws IllegalStateException once
   * the connection is open, so this must run before connecting.
   */
  public static HashMap<String, String> buildRequestHeaders(HttpURLConnection urlConnection) throws Exception {
    HashMap<String, String> headers = new HashMap<>();

    if (urlConnection != null) {
      Map<String, List<String>> requestProperties;
      requestProperties = urlConnection.getRequestProperties();
      for (Map.Entry<String, List<String>> header : requestProperties.entrySet()) {
        for (String value : header.getValue()) {
          String tempValue = headers.get(header.getKey());
          if (tempValue == null) {
            headers.put(header.getKey(), value);
          } else {
            // Repeated header values are joined with ", ", so two values "a" and "b" for one key
            // become "a, b".
            headers.put(header.getKey(), tempValue + ',' + ' ' + value);
          }
        }
      }
    }

    return headers;
  }
}
