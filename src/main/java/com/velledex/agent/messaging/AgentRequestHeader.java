/*
 * Lists the named headers an agent request may carry, each tied to the token string that names it.
 * parseValue turns a raw header string into a typed value: by default it returns the string
 * unchanged, and AGENT_VERSION, CONTENT_LENGTH and IS_ENABLED override it to give Integer or
 * Boolean values. A static block indexes every constant by its token in TOKEN_MAP once the
 * constants exist, so callers can go from a received token to its constant.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentRequestHeader {
    AGENT_GUID("agentGuid"),
    IP_ADDRESS("ipAddress"),
    OWNER_GUID("ownerGuid"),
    OWNER_NAME("ownerName"),
    PARENT_GUID("parentGuid"),
    HOST_NAME("hostName"),
    FORCE_UPDATE("forceUpdate"),
    APPLICATION_NAME("appName"),
    AGENT_BUILD("agentBuild"),
    AGENT_VERSION("agentVersion") {
            @Override
            public Object parseValue(String value) {
                // An empty string is read as 0, e.g. "" gives 0 and "12" gives 12; other
                // non-numeric text throws NumberFormatException and null throws
                // NullPointerException.
                return Integer.parseInt(value.equals("") ? "0" : value);
            }
        },
        AGENT_LICENSE_INFO("agentLicenseInfo"),
        CONTENT_LENGTH("contentLength") {
            @Override
            public Object parseValue(String value) {
                // Unlike AGENT_VERSION there is no empty-string default, so "" throws
                // NumberFormatException.
                return Integer.valueOf(value);
            }
        },
        CONTENT_TYPE("contentType"),
        SERVER_PROPERTY_HASH("serverPropertyHash"),
        UPDATED("updated"),
        PHONE_NUMBER("phoneNumber"),
        DEVICE_GUID("deviceGuid"),
        CONNECTION_TYPE("connectionType"),
        AUTO_DISABLED("autoDisabled"),
        PRODUCT_CATEGORY("productCategory"),
        SPRINT_NAI("sprintNai"),
        PRODUCT_ID("productId"),
        LICENSE_ID("licenseId"),
        LICENSE_EXPIRATION_DATE("licenseExpirationDate"),
        VERIFICATION_TOKEN("verificationToken"),
        BLACKLIST_VERSION("blacklistVersion"),
        MSISDN("msisdn"),
        BOKU_KEY("bokuKey"),
        AGENT_OID("agentOid"),
        BILLING_SUBSCRIBER_ID("billingSubscriberId"),
        BILLING_SUBSCRIBER_BILLING_METHOD("billingSubscriberBillingMethod"),
        SUPPORTED_BILLING_METHODS("supportedBillingMethods"),
        SPRINT_CLIENT_ID("sprintClientId"),
        SPRINT_CLIENT_SECRET("sprintClientSecret"),
        FCM_TOKEN("fcmToken"),
        RESULT_CODE("resultCode"),
        SYSTEM_CODE("systemCode"),
        RESULT_MESSAGE("resultMessage"),
        PACKAGE_NAME("packageName"),
        PRODUCT_BRAND("productBrand"),
        PARTNER("partner"),
        CONTENT_FORMAT("contentFormat"),
        PURCHASE_DATE("purchaseDate"),
        BLACKLIST_CATEGORIES("blacklistCategories"),
        DELETE_ACTIVE_LICENSES_BY_TOKEN("deleteByToken"),
        INCLUDE_INVISIBLE_LICENSE("includeInvisibleLicenses"),
        IS_ENABLED("isEnabled") {
            @Override
            public Object parseValue(String value) {
                // Only a case-insensitive "true" gives TRUE, e.g. "TRUE" is true while "yes" or
                // "1" is false; null throws NullPointerException.
                return !value.isEmpty() && value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE;
            }
        },
        OPTIMIZATION_LEVEL("optimizationLevel"),
        WIFI_PRIVACY("wifiPrivacy"),
        PROTECT_SECURE_WIFIS("protectSecureWifis"),
        SAFE_WEB_ENABLED("safeWebEnabled"),
        SAFE_WEB_LEVEL("safeWebLevel"),
        WIFI_BONDING_ENABLED("wifiBondingEnabled"),
        NUMBER_OF_AGENTS_TO_RETURN("numberOfAgentsToReturn"),
        FCM_DRY_RUN("fcmDryRun"),
        FCM_TOKEN_STATE("fcmTokenState"),
        DCP_ROLLOVER_REALM("dcpRolloverRealm"),
        REPORT_ONLY("reportOnly"),
        ADMIN_NOTES("adminNotes"),
        INCLUDE_RUNNING_TASKS("includeRunningTasks"),
        DISH_CLIENT_ID("dishClientId"),
        DISH_CLIENT_SECRET("dishClientSecret"),
        IS_PARTNER_TEST_ENVIRONMENT("isPartnerTestEnvironment"),
        SYNC_WITH_BILLING_PROVIDER("syncWithBillingProvider"),
        BILLABLE_EVENT_1("billableEvent1"),
        LICENSE_PERIOD_OVERRIDE_SECONDS("licensePeriodOverrideSeconds"),
        MINIMUM_REQUIRED_VERSION("minimumRequiredVersion"),
        RESOURCE_GROUP_PROPERTY("resourceGroupProperty"),
        ;
    
    public static final Map<String, AgentRequestHeader> TOKEN_MAP;
    
    private final String token;
    
    static {
        Map<String, AgentRequestHeader> map = new HashMap<>();
        for (AgentRequestHeader header : values()) {
            // Map.put returns the previous mapping, so a non-null result means two constants share
            // a token; throwing inside the static initializer makes the enum fail to load with
            // ExceptionInInitializerError rather than letting one constant shadow another.
            if (map.put(header.getToken(), header) != null) {
                throw new IllegalArgumentException("Duplicate token value: " + header.getToken());
            }
        }
        // The wrapper makes the shared lookup read-only; any put through TOKEN_MAP throws
        // UnsupportedOperationException.
        TOKEN_MAP = Collections.unmodifiableMap(map);
    }
    
    AgentRequestHeader(String token) {
        this.token = token;
    }
    
    public String getToken() {
        return token;
    }
    
    /**
     * Default for constants without their own body: the raw string is returned as is.
     */
    public Object parseValue(String value) {
        return value;
    }
}
