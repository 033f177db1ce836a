/*
 * Holds the web addresses, do-not-sell setting values and per-platform post bodies, each with a
 * default that config can replace through its setter. The terms, privacy center, do-not-sell,
 * privacy policy and privacy notice url fields start from the SmfWebConnections enum, while the
 * other strings are plain literals. validate accepts any values, including null or empty ones.
 */
package com.velledex.common.config.smf;

import com.velledex.common.config.MoboConfigBase;

public class SSWFWebConfig implements MoboConfigBase {

  private String dnsSettingSell = "Sell";
  private String dnsSettingDoNotSell = "DoNotSell";
  /**
   * Returned unchanged by getDnsSettingKey; no method in this class combines it with the Sell or
   * DoNotSell values, so any substitution is up to the caller.
   */
  private String dnsSettingKey = "<dnsSetting>";
  /**
   * Android and iOS get separate bodies in ampersand-joined key=value form, each with its own
   * getter and setter, so one platform's body can be replaced without touching the other.
   */
  private String postDataAndroid =
      "Origin_URL=com.examplevendor.carrier.securewifi&Site=NoSell_App&Brand=Carrier";
  private String postDataIos =
      "Origin_URL=com.examplevendor.ios.Carrier-Secure-WiFi&Site=NoSell_App&Brand=Carrier";
  private String urlTestDnsPageUrl = "https://qlab02.carrier.example/dns";

  /**
   * Empty by default and not backed by an enum constant, unlike the five url fields below it.
   */
  private String urlUpgradeAppStore = "";
  /**
   * These defaults are copied from the enum when each config object is built; a setter call
   * changes only this instance, and the enum's url has no setter, so the constant keeps its value.
   */
  private String urlTermsAndCondition = SmfWebConnections.TERMS_AND_CONDITION.getUrl();
  private String urlPrivacyCenter = SmfWebConnections.PRIVACY_CENTER.getUrl();
  private String urlDoNotSell = SmfWebConnections.DO_NOT_SELL.getUrl();
  private String urlPrivacyPolicy = SmfWebConnections.PRIVACY_POLICY.getUrl();
  private String urlPrivacyNotice = SmfWebConnections.PRIVACY_NOTICE.getUrl();

  /**
   * Default addresses, one per constant, each stored at construction and returned by getUrl. FAQS
   * holds an empty string and no field default here reads it.
   */
  public enum SmfWebConnections {

    TERMS_AND_CONDITION( "https://s3.amazonaws.com/static-s3.examplevendor.example/Customers/Carrier/HTML/sswf_privacy_and_terms.html"),
    PRIVACY_CENTER( "https://www.carrier.example/privacy-center"),
    PRIVACY_NOTICE( "https://www.carrier.example/privacy-center/privacy-notices/carrier-privacy-notice"),
    DO_NOT_SELL("https://www.carrier.example/dns"),
    PRIVACY_POLICY( "https://www.carrier.example/privacy-center/our-practices/privacy-policy"),
    FAQS( "");

    private String url;

    SmfWebConnections( String url){
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }


  public String getDnsSettingDoNotSell() {
    return dnsSettingDoNotSell;
  }

  public String getDnsSettingKey() {
    return dnsSettingKey;
  }

  public String getDnsSettingSell() {
    return dnsSettingSell;
  }

  public String getPostDataAndroid() {
    return postDataAndroid;
  }

  public String getPostDataIos() {
    return postDataIos;
  }

  public String getUrlDoNotSell() {
    return urlDoNotSell;
  }

  public String getUrlPrivacyCenter() {
    return urlPrivacyCenter;
  }

  public String getUrlPrivacyNotice() {
    return urlPrivacyNotice;
  }


  public String getUrlPrivacyPolicy() {
    return urlPrivacyPolicy;
  }

  public String getUrlTermsAndCondition() {
    return urlTermsAndCondition;
  }

  public String getUrlTestDnsPageUrl() {
    return urlTestDnsPageUrl;
  }

  public String getUrlUpgradeAppStore() {
    return urlUpgradeAppStore;
  }

  public void setDnsSettingDoNotSell(String dnsSettingDoNotSell) {
    this.dnsSettingDoNotSell = dnsSettingDoNotSell;
  }

  public void setDnsSettingKey(String dnsSettingKey) {
    this.dnsSettingKey = dnsSettingKey;
  }

  public void setDnsSettingSell(String dnsSettingSell) {
    this.dnsSettingSell = dnsSettingSell;
  }

  public void setPostDataAndroid(String postDataAndroid) {
    this.postDataAndroid = postDataAndroid;
  }

  public void setPostDataIos(String postDataIos) {
    this.postDataIos = postDataIos;
  }

  public void setUrlDoNotSell(String urlDoNotSell) {
    this.urlDoNotSell = urlDoNotSell;
  }

  public void setUrlPrivacyCenter(String urlPrivacyCenter) {
    this.urlPrivacyCenter = urlPrivacyCenter;
  }

  public void setUrlPrivacyNotice(String urlPrivacyNotice) {
    this.urlPrivacyNotice = urlPrivacyNotice;
  }

  public void setUrlPrivacyPolicy(String urlPrivacyPolicy) {
    this.urlPrivacyPolicy = urlPrivacyPolicy;
  }

  public void setUrlTermsAndCondition(String urlTermsAndCondition) {
    this.urlTermsAndCondition = urlTermsAndCondition;
  }

  public void setUrlTestDnsPageUrl(String urlTestDnsPageUrl) {
    this.urlTestDnsPageUrl = urlTestDnsPageUrl;
  }

  public void setUrlUpgradeAppStore(String urlUpgradeAppStore) {
    this.urlUpgradeAppStore = urlUpgradeAppStore;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Nothing to validate.
  }
}
