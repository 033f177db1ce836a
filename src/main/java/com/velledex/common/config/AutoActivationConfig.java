package com.velledex.common.config;

import app.core.TextUtils2;
import app.core.XorCodec;
import app.stats3.ManagementConsoleManager;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Settings for fetching an activation link from activationRetrievalUrl and extracting it with a
 * regex.
 */
public class AutoActivationConfig implements MoboConfigBase {
  private String activationLinkMatcher;
  private String activationRetrievalHeaders = "eRYRCSs2XA0IHDgWLApoBzM/ATB4KA5pCCJFCDtVX2EpNyEqPy0QMhYrQkdIZHxnUA==";
  private Pattern activationLinkPattern;
  private String activationRetrievalUrl;
  private long timeoutMS = TimeUnit.SECONDS.toMillis(30);

  public String getActivationLinkMatcher() {
    return activationLinkMatcher;
  }

  /**
   * Compiled lazily once and cached; later setActivationLinkMatcher calls do not reset the cached
   * pattern, and a null matcher makes this throw.
   */
  public synchronized Pattern getActivationLinkPattern() {
    if (this.activationLinkPattern == null) {
      this.activationLinkPattern = Pattern.compile(activationLinkMatcher);
    }
    return activationLinkPattern;
  }

  /** Do not use directly. The headers field is supposed to be "encoded", see
   * {@link #getActivationRetrievalHeadersOrNull()}. */
  public String getActivationRetrievalHeaders() {
    return activationRetrievalHeaders;
  }

  public String getActivationRetrievalHeadersOrNull() {
    if (activationRetrievalHeaders == null) {
      return null;
    }
    // Decodes with the second task name as key, so getTaskNames must return at least two entries.
    String[] names = ManagementConsoleManager.getTaskNames();
    return XorCodec.decode(activationRetrievalHeaders, names[1]);
  }

  public String getActivationRetrievalUrl() {
    return this.activationRetrievalUrl;
  }

  public long getTimeoutMS() {
    return timeoutMS;
  }

  public void setActivationLinkMatcher(String activationLinkMatcher) {
    this.activationLinkMatcher = activationLinkMatcher;
  }

  public void setActivationRetrievalHeaders(String activationRetrievalHeaders) {
    this.activationRetrievalHeaders = activationRetrievalHeaders;
  }

  public void setActivationRetrievalUrl(String url) {
    this.activationRetrievalUrl = url;
  }

  public void setTimeoutMS(long timeoutMS) {
    this.timeoutMS = timeoutMS;
  }

  @Override
  public void validate() throws IllegalArgumentException {

    // A retrieval URL is useless without a matcher to pull the link out of the response.
    if (TextUtils2.isNotEmpty(activationRetrievalUrl) && TextUtils2.isEmpty2(activationLinkMatcher)) {
      throw new IllegalArgumentException("Missing activationLinkMatcher");
    }

  }

}
