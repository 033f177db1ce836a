/*
 * Decides whether the current SIM may run the service by checking an IMSI against an allowed MCC
 * and MNC and a carrier name against a regex. It also carries the retry timing and the user
 * notification text. isAllowed(imsi, carrierName) combines the private IMSI check with
 * isCarrierNameAllowed, and hasRestriction reports whether any of the three limits is set.
 * validate only requires a title whenever a body or category identifier is present.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.logging.MoboLogger;

import java.util.regex.Pattern;

import org.slf4j.Logger;

public class SimRestrictionConfig implements MoboConfigBase {
  protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimRestrictionConfig.class.getSimpleName());
  /**
   * Treated by both isCarrierNameAllowed and hasRestriction as no carrier name limit, the same as
   * a null or empty regex.
   */
  public static final String DEFAULTMATCH_ALL_REGEX = ".*";
  
  /**
   * A null MCC or MNC means that part of the IMSI is not checked.
   */
  private String allowedMCC = null;
  private String allowedMNC = null;
  private String allowedCarrierNameRegex = DEFAULTMATCH_ALL_REGEX; 

  private boolean delayStartOnError = true;
  /**
   * Defaults are 10,000 ms for the retry interval and 300,000 ms, five minutes, for its ceiling.
   */
  private long retryIntervalMillis = 10 * 1000;
  private long maxRetryIntervalMillis = 5 * 60 * 1000;
  
  private String userNotificationTitle = "SIM Restriction";
  private String userNotificationBody = "This service is not enabled for the current SIM.";
  private String userNotificationCategoryIdentifier = null; 

  /**
   * @param carrierName
   * @return true if no regex or the match-all default is configured or the name matches the allowed regex;
   *         false for a null or empty carrier name when a narrower regex is configured
   */
  private boolean isCarrierNameAllowed(String carrierName)  {
    boolean isAllowed = true;
    // The regex is recompiled on every call, and a null, empty or match-all default regex skips the
    // carrier name check entirely.
    if (null != allowedCarrierNameRegex && !allowedCarrierNameRegex.isEmpty()
        && !DEFAULTMATCH_ALL_REGEX.equals(allowedCarrierNameRegex)) {
      if (null == carrierName || carrierName.isEmpty()) {
        isAllowed = false;
      } 
      else {
        // matches() needs the whole name to fit, so regex "Car" rejects "Carrier One" while
        // "Car.*" accepts it; an invalid regex throws PatternSyntaxException here, since validate
        // does not compile it.
        isAllowed = Pattern.compile(allowedCarrierNameRegex)
            .matcher(carrierName)
            .matches();
      }
    }
    return isAllowed;
    
  }
  public String getAllowedCarrierNameRegex() {
    return allowedCarrierNameRegex;
  }
  
  public String getAllowedMCC() {
    return allowedMCC;
  }
  
  public String getAllowedMNC() {
    return allowedMNC;
  }
  
  public long getMaxRetryIntervalMillis() {
    return maxRetryIntervalMillis;
  }
  
  public long getRetryIntervalMillis() {
    return retryIntervalMillis;
  }
  
  public String getUserNotificationBody() {
    return userNotificationBody;
  }
  
  public String getUserNotificationCategoryIdentifier() {
    return userNotificationCategoryIdentifier;
  }

  public String getUserNotificationTitle() {
    return userNotificationTitle;
  }
  
  public boolean hasRestriction() {
    // Blank MCC or MNC, or a blank or match-all regex, does not count as a restriction.
    return !StringUtils.isBlank(allowedMCC) 
        || !StringUtils.isBlank(allowedMNC) 
        || (!StringUtils.isBlank(allowedCarrierNameRegex) && !DEFAULTMATCH_ALL_REGEX.equals(allowedCarrierNameRegex));
  }
  
  public boolean isAllowed(String imsi, String carrierName) {
    // The && short-circuits, so the carrier name is not checked once the IMSI check fails.
    return isAllowed(imsi) && isCarrierNameAllowed(carrierName);
  }
 
  public boolean isDelayStartOnError() {
    return delayStartOnError;
  }
  
  public void setAllowedCarrierNameRegex(String allowedCarrierNameRegex) {
    this.allowedCarrierNameRegex = allowedCarrierNameRegex;
  }
  
  public void setAllowedMCC(String mcc) {
    this.allowedMCC = mcc;
  }
  
  public void setAllowedMNC(String mnc) {
    this.allowedMNC = mnc;
  }
  
  public void setDelayStartOnError(boolean delay) {
    this.delayStartOnError = delay;
  }
  
  public void setMaxRetryIntervalMillis(long max) {
    this.maxRetryIntervalMillis = max;
  }
  
  public void setRetryIntervalMillis(long millis) {
    this.retryIntervalMillis = millis;
  }
  
  public void setUserNotificationBody(String body) {
    this.userNotificationBody = body;
  }
  
  public void setUserNotificationCategoryIdentifier(String categoryIdentifier) {
    this.userNotificationCategoryIdentifier = categoryIdentifier;
  }
  
  public void setUserNotificationTitle(String title) {
    this.userNotificationTitle = title;
  }
  
  @Override
  public String toString() {
    return "SimRestrictionConfig{" +
        "allowedMCC='" + allowedMCC + '\'' +
        ", allowedMNC='" + allowedMNC + '\'' +
        ", allowedCarrierNameRegex='" + allowedCarrierNameRegex + '\'' +
        ", delayStartOnError=" + delayStartOnError +
        ", retryIntervalMillis=" + retryIntervalMillis +
        ", maxRetryIntervalMillis=" + maxRetryIntervalMillis +
        ", userNotificationTitle='" + userNotificationTitle + '\'' +
        ", userNotificationBody='" + userNotificationBody + '\'' +
        ", userNotificationCategoryIdentifier='" + userNotificationCategoryIdentifier + '\'' +
        '}';
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // With the defaults the title is set, so this fails only after the title is set to null while
    // the body or category identifier is non-null; a null title with both of those null passes.
    if ((null != userNotificationBody || null != userNotificationCategoryIdentifier)
        && null == userNotificationTitle) {
      throw new IllegalArgumentException("Missing title for notification");
    }
  }
  
  private boolean isAllowed(String imsi) {
    // If no restriction on MCC or MNC, allow.
    if (null == allowedMCC && null == allowedMNC) {
      return true;
    }
    // Let's compute.
    boolean allowed;
    // Once either MCC or MNC is set, a null IMSI or one shorter than five characters is rejected.
    if (null != imsi && imsi.length() >= 5) {
      String mcc = imsi.substring(0, 3);  // MCC is 3 digits, always
      String mnc = imsi.substring(3); // MNC can be 2 or 3 digits; let's cover either case
      // Each configured part must equal the extracted part exactly; for IMSI "31041" the MCC is
      // "310" and the remainder "41", so allowedMCC "310" with a null allowedMNC passes.
      allowed = ((null == allowedMCC || allowedMCC.equals(mcc))
          && (null == allowedMNC || allowedMNC.equals(mnc)));      
    } else {
      allowed = false;  // no imsi, no joy
    }
    return allowed;
    
  }
}
