/*
 * Names each flow the reporting code can tag, pairing every constant with a fixed string code that
 * getFlowType returns, while getEntries exposes all constants as a Kotlin EnumEntries list built
 * once when the class loads.
 */
package com.valsaro.remreporting;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum FlowTypes {

    BIO_PUSH_FLOW("bio_push"),

    AUTH_CODE_FLOW("auth_code"),

    SSO_AUTH_CODE_FLOW("sso_code"),

    UPDATE_PUSH_DB_FLOW("update_push_db"),

    NSE_EMAIL_FLOW("nse_email"),

    ACCESS_TOKEN_FLOW("access_token"),

    LOGOUT_ACTION_FLOW("logout"),

    USER_PROFILE_FLOW("user_profile"),

    FIRST_NAME_FLOW("first_name"),

    CONFIG_SERVICE_FLOW("config_service"),

    DAT_TOKEN_FLOW("dat_token"),

    NETWORK_AUTH_FLOW("network_auth_token"),

    SILENT_LOGIN_FLOW("Silent Login"),

    SET_BIO_ENABLED_FLOW("set_bio_enabled"),

    LINK_LINE_FLOW("link_line"),

    TEST_DEBUG_FLOW("test_debug"),

    GET_PENDING_NOTIFICATIONS_FLOW("get_pending_notifications");

    /**
     * Set only by the constructor, so each constant's code stays fixed for the life of the
     * process.
     */
    private final java.lang.String flowType;

    // Read-only view over all constants, built once from values()
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private FlowTypes(java.lang.String flowType) {
        this.flowType = flowType;
    }

    public final java.lang.String getFlowType() {
        return flowType;
    }

    /**
     * Returns the same shared list on every call, holding the constants in declaration order.
     */
    public static EnumEntries getEntries() {
        return entries;
    }
}
