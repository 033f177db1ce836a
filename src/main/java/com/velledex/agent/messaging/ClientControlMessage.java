/*
 * Extends the common control message with typed accessors for client-specific headers, each
 * reading from or writing into the inherited recognizedHeaders map under an AgentRequestHeader
 * key. Setters store plain values, comma-joined lists or the literal strings TRUE and FALSE.
 * Getters parse these back: lists are split on commas and trimmed, flags pass a case-insensitive
 * TRUE test, and numbers and the purchase date are parsed from their string forms. The static
 * messageClasses table pairs method-name constants with the class a body is read as, so the body
 * type can be chosen from the method name alone. The table is built once in the static block and
 * cannot be changed afterwards.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.agent.messaging.model.AgentFromMmc;
import com.velledex.agent.messaging.model.BillingProviderSubscriptionStatusForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DeadZoneResult;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.FcmV1RequestForClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.OtpRequestResult;
import com.velledex.agent.messaging.model.OtpVerifyResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header attributes of client "control" messages.
 */
public class ClientControlMessage extends CommonControlMessage {

    public static final  String    CONTENT_TYPE_APPLICATION_JSON                          = "application/json";

    public static final  String    CONTENT_TYPE_APPLICATION_ZIP                           = "application/zip";

    public static final  String    CONTENT_TYPE_TEXT_XML                                  = "text/xml";

    /**
     * Method-name strings; the ones listed in messageClasses also fix the class of the message
     * body for that method.
     */
    public static final  String    METHOD_AGENTS_FROM_MMC                                 = "agentsFromMmc";

    public static final  String    METHOD_BILLING_PROVIDER_SUBSCRIPTION_STATUS            = "bpSubscriptionStatus";

    public static final  String    METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST               = "blacklistCategoryAvailableList";

    public static final  String    METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION          = "blacklistCategoryDeleteSubscription";

    public static final  String    METHOD_BLACKLIST_CATEGORY_REFRESH                      = "blacklistCategoryRefresh";

    public static final  String    METHOD_BLACKLIST_CATEGORY_SUBSCRIBE                    = "blacklistCategorySubscribe";

    public static final  String    METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST              = "blacklistCategorySubscribedList";

    public static final  String    METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE                  = "blacklistCategoryUnsubscribe";

    public static final  String    METHOD_DELETE_ACTIVE_LICENSE                           = "deleteActiveLicense";

    public static final  String    METHOD_DELETE_ALL_ACTIVE_LICENSES                      = "deleteAllActiveLicenses";

    public static final  String    METHOD_DELETE_AGENTS_IN_GROUP                          = "deleteAgentsInGroup";

    public static final  String    METHOD_POST_NETWORK_ACCESS_POINTS                      = "postNetworkAccessPoints";

    public static final  String    METHOD_POST_WIFI_SESSIONS                              = "postWifiSessions";

    public static final  String    METHOD_GET_ACTIVE_LICENSE                              = "getActiveLicense";

    public static final  String    METHOD_GET_PRODUCTS                                    = "getProducts";

    public static final  String    METHOD_CHANGE_EXPIRATION_DATE                          = "changeExpDate";

    public static final  String    METHOD_CANCEL_PRODUCT                                  = "cancelProduct";

    public static final  String    METHOD_FCM_TOKEN                                       = "fcmToken";

    /**
     * Not entered in messageClasses, so messageClasses.get with this name returns null.
     */
    public static final  String    METHOD_FCM_TOPIC_TRANSACTION                           = "fcmTopicTransaction";

    public static final  String    METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS               = "fcmTopicTransactionsToProcess";

    /**
     * Also absent from messageClasses, so a lookup with this name returns null.
     */
    public static final  String    METHOD_MINIMUM_REQUIRED_VERSION                        = "minimumRequiredVersion";

    public static final  String    METHOD_POST_DEAD_ZONES                                 = "postDeadZones";

    public static final  String    METHOD_PURCHASE_PRODUCT                                = "purchaseProduct";

    public static final  String    METHOD_REPORT_PURCHASES                                = "reportPurchases";

    public static final  String    METHOD_POST_STATS                                      = "postStats";

    public static final   String    METHOD_SEND_FCM_YAML                                   = "sendFcmYaml";

    public static final  String    METHOD_ROLLOVER_DCP_KEY                                = "rolloverDcpKey";

    public static final  String    METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF                  = "clientForwardMessageToSelf";

    public static final  String    METHOD_VERIFY_GROUP                                    = "verifyGroupGuid";

    public static final  String    METHOD_REQUEST_PROBLEM_REPORT                           = "requestProblemReport";

    public static final  String    METHOD_PUBLISH_DOMAIN_STATS                            = "publishDomainStats";

    public static final  String    METHOD_REQUEST_OTP                                     = "requestOtp";

    public static final  String    METHOD_VERIFY_OTP                                      = "verifyOtp";

    /*
     * Maps each method name to the class of its message body.
     */
    public static final Map<String, Class<?>> messageClasses;

    static {
        // The entries go into a local map that is wrapped only after it is complete, so the public
        // field is never seen half filled; a put on messageClasses throws
        // UnsupportedOperationException.
        Map<String, Class<?>> map = new HashMap<>();
        map.put(METHOD_GET_PRODUCTS, ProductForClient.class);
        // Six license methods share ProductLicenseForClient, and other body classes are shared
        // too, so the body class alone does not tell which method was sent.
        map.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
        map.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
        map.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
        map.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
        map.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);
        map.put(METHOD_POST_STATS, DomainStatisticResult.class);
        map.put(METHOD_FCM_TOKEN, FcmFromClient.class);
        map.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
        map.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);
        map.put(METHOD_REPORT_PURCHASES, Purchase.class);
        map.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
        map.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);
        map.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
        map.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
        map.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE,BlacklistCategoryRefreshForClient.class);
        map.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);
        map.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);
        map.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);
        map.put(METHOD_AGENTS_FROM_MMC, AgentFromMmc.class);
        // Long and String entries mean the body is a single bare value rather than a model object.
        map.put(METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS, Long.class);
        map.put(METHOD_ROLLOVER_DCP_KEY, AgentAuthForClient.class);
        map.put(METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF, FcmV1RequestForClient.class);
        map.put(METHOD_DELETE_AGENTS_IN_GROUP, Long.class);
        map.put(METHOD_VERIFY_GROUP, String.class);
        map.put(METHOD_REQUEST_PROBLEM_REPORT, String.class);
        map.put(METHOD_PUBLISH_DOMAIN_STATS, String.class);
        map.put(METHOD_POST_DEAD_ZONES, DeadZoneResult.class);
        map.put(METHOD_BILLING_PROVIDER_SUBSCRIPTION_STATUS, BillingProviderSubscriptionStatusForClient.class);
        map.put(METHOD_REQUEST_OTP, OtpRequestResult.class);
        map.put(METHOD_VERIFY_OTP, OtpVerifyResult.class);
        messageClasses = Collections.unmodifiableMap(map);
    }

    /**
     * Month/day/year with 24-hour time to the second, used by both getPurchaseDate and
     * setPurchaseDate so the stored text parses back; SimpleDateFormat applies the JVM default
     * time zone here.
     */
    public final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * Simple getters like this return the stored value cast to String, or null when the header was
     * never put.
     */
    public String getAdminNotes() {
        return (String) recognizedHeaders.get(AgentRequestHeader.ADMIN_NOTES);
    }

    /**
     * Splits the comma-separated header into trimmed names, so "a, b,c" gives [a, b, c]. A missing
     * or empty header returns null, not an empty list. String.split drops trailing empty pieces,
     * so "a,b," gives [a, b], while "a,,b" keeps an empty middle entry. The contains test only
     * picks out the single-name case, which split would handle the same way.
     */
    public List<String> getBlacklistCategories() {
        String blacklistCats = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);
        List<String> blacklistCatsList = null;

        if (blacklistCats == null || blacklistCats.isEmpty()) {
            return null;
        }
        blacklistCatsList = new ArrayList<>();
        if (blacklistCats.contains(",")) {
            String[] splittedValue = blacklistCats.split(",");
            for (String attribute : splittedValue) {
                blacklistCatsList.add(attribute.trim());
            }
        } else {
            blacklistCatsList.add(blacklistCats.trim());
        }
        return blacklistCatsList;
    }

    public String getBokuKey() {
        return (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
    }

    public String getFcmTokenState() {
        return (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN_STATE);
    }

    public Long getLicenseExpirationDate() {
        String licenseExpDate = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);
        // A missing header reads as 0L; a present one must be a decimal long string, or
        // Long.parseLong throws NumberFormatException.
        return (licenseExpDate == null) ? 0L : Long.parseLong(licenseExpDate);
    }

    public String getMinimumRequiredVersion() {
        return (String) recognizedHeaders.get(AgentRequestHeader.MINIMUM_REQUIRED_VERSION);
    }

    public String getMsisdn() {
        return (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
    }

    public int getNumberOfAgentsToReturn() {
        String agentCount = (String) recognizedHeaders.get(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN);
         // Missing reads as 0; a non-numeric value makes Integer.parseInt throw
         // NumberFormatException.
         return (agentCount != null) ? Integer.parseInt(agentCount) : 0;
    }

    public String getPartner() {
        String partner = (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
        // Both branches return the header value unchanged, so the result is the stored string or
        // null when absent.
        return (partner == null) ? null : partner;
    }

    public String getProductCategory() {
        String productCategory = (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
        return (productCategory == null) ? null : productCategory;
    }

    /**
     * Returns null for a missing or empty header and also when df cannot parse the text, so a
     * malformed date and an absent one look the same to the caller.
     */
    public Date getPurchaseDate() {
        String purchDateString = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);
        if (purchDateString == null || purchDateString.isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient unless told otherwise, so an out-of-range field such as
            // month 13 rolls into January of the next year instead of failing.
            Date purchDate = df.parse(purchDateString);
            return purchDate;
        } catch (ParseException pe) {
            return null;
        }
    }

    public int getResultCode() {
        String resultCode = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);
        // Missing reads as 0, the same value returned for an explicit result code of 0.
        return (resultCode != null) ? Integer.parseInt(resultCode) : 0;
    }

    public String getResultMessage() {
        return (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
    }

    public String getSprintClientId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
    }

    public String getSprintClientSecret() {
        return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
    }

    /**
     * Same split-and-trim rules as getBlacklistCategories, but each piece becomes a
     * ProductBillingMethod through valueOf on the constant name. The match is case-sensitive, and
     * an unknown or empty piece, such as the middle one in "X,,Y", throws
     * IllegalArgumentException.
     */
    public List<ProductBillingMethod> getSupportedBillingMethods() {
        String supportedBillingMethodsString = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);
        List<ProductBillingMethod> supportedBillingMethodsList = null;
        if (supportedBillingMethodsString == null || supportedBillingMethodsString.isEmpty()) {
            return null;
        }
        supportedBillingMethodsList = new ArrayList<>();
        if (supportedBillingMethodsString.contains(",")) {
            String[] splittedValue = supportedBillingMethodsString.split(",");
            for (String attribute : splittedValue) {
                supportedBillingMethodsList.add(ProductBillingMethod.valueOf(attribute.trim()));
            }
        } else {
            supportedBillingMethodsList.add(ProductBillingMethod.valueOf(supportedBillingMethodsString.trim()));
        }
        return supportedBillingMethodsList;
    }

    public String getSystemCode() {
        return (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
    }

    public String getVerificationToken() {
        return (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
    }

    public boolean isDeleteByToken() {
        String deleteByToken = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);
        // True only for TRUE in any letter case; null, "yes" or "1" all read as false.
        return ((deleteByToken != null) && deleteByToken.equalsIgnoreCase("TRUE"));
    }

    public boolean isIncludeInvisibleLicenses() {
        String includeInvisibleLicenses = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);
        // Same case-insensitive TRUE test as isDeleteByToken.
        return ((includeInvisibleLicenses != null) && includeInvisibleLicenses.equalsIgnoreCase("TRUE"));
    }

    public boolean isReportOnly() {
        String reportOnly = (String) recognizedHeaders.get(AgentRequestHeader.REPORT_ONLY);
        return ((reportOnly != null) && reportOnly.equalsIgnoreCase("TRUE"));
    }

    public void setAdminNotes(String adminNotes) {
        recognizedHeaders.put(AgentRequestHeader.ADMIN_NOTES, adminNotes);
    }

    /**
     * Joins the names with commas and no spaces, so [a, b] becomes "a,b"; names are not trimmed
     * here, and getBlacklistCategories trims them on read. A null or empty list returns early and
     * leaves any earlier header value in place rather than clearing it.
     */
    public void setBlacklistCategories(List<String> categoryList) {
        if (categoryList == null || categoryList.isEmpty()) {
            return;
        }
        String blacklistCatList = "";
        for (String value : categoryList) {
            // The length check puts a comma before every name except the first.
            if (blacklistCatList.length() > 0) {
                blacklistCatList = new StringBuilder(blacklistCatList).append(",").toString();
            }
            blacklistCatList = blacklistCatList + value;
        }
        recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, blacklistCatList);
    }

    public void setBokuKey(String bokuKey) {
        recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
    }

    /**
     * Writes exactly the strings isDeleteByToken tests for, so true reads back as true and false
     * as false.
     */
    public void setDeleteByToken(boolean deleteByToken) {
        if (deleteByToken) {
            recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
        }
    }

    public void setFcmTokenState(String fcmTokenState) {
        recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN_STATE, fcmTokenState);
    }

    /**
     * Same TRUE/FALSE encoding as setDeleteByToken, matched by isIncludeInvisibleLicenses.
     */
    public void setIncludeInvisibleLicenses(boolean includeInvisibleLicenses) {
        if (includeInvisibleLicenses) {
            recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
        }
    }

    public void setLicenseExpirationDate(Long licenseExpDate) {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, licenseExpDate);
    }

    public void setMinimumRequiredVersion(String minimumRequiredVersion) {
        recognizedHeaders.put(AgentRequestHeader.MINIMUM_REQUIRED_VERSION, minimumRequiredVersion );
    }

    public void setMsisdn(String msisdn) {
        recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
    }

    public void setNumberOfAgentsToReturn(int  numberOfAgentsToReturn ) {
        recognizedHeaders.put(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN, numberOfAgentsToReturn );
    }

    public void setPartner(String partner) {
        recognizedHeaders.put(AgentRequestHeader.PARTNER, partner);
    }

    public void setProductCategory(String productCategory) {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory);
    }

    public void setPurchaseDate(Date purchDate) {
        // Stores the text form made by df; since the pattern stops at seconds, milliseconds are
        // lost when getPurchaseDate reads it back.
        recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, (df.format(purchDate)));
    }

    public void setResultCode(int resultCode) {
        recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, resultCode);
    }

    public void setResultMessage(String resultMessage) {
        recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
    }

    public void setSprintClientId(String sprintClientId) {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
    }

    public void setSprintClientSecret(String sprintClientSecret) {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
    }

    /**
     * Writes enum constant names joined by commas, so two methods X and Y become "X,Y", which
     * getSupportedBillingMethods splits and maps back with valueOf. A null or empty list returns
     * early and leaves the header untouched.
     */
    public void setSupportedBillingMethods(List<ProductBillingMethod> supportedBillingMethods) {
        if (supportedBillingMethods == null || supportedBillingMethods.isEmpty()){
            return;
        }
        String supportedBillingMethodsString = "";
        for (ProductBillingMethod method : supportedBillingMethods) {
            if (supportedBillingMethodsString.length() > 0) {
                supportedBillingMethodsString= new StringBuilder(supportedBillingMethodsString).append(",").toString();
            }
            supportedBillingMethodsString += method.name();
        }
        recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, supportedBillingMethodsString);
    }

    public void setSystemCode(String systemCode) {
        recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
    }

    public void setVerificationToken(String verificationToken) {
        recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
    }
}
