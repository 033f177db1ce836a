package com.velledex.utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum listing all preference keys.
 */
public enum MelvinorPreference {
  /**
   * Keys mix naming styles, some with a "pref_" prefix, some camelCase and some snake_case. Each
   * is matched exactly as written, so a new constant must copy the stored spelling rather than
   * follow a pattern.
   */
  SAVE_TO_SDCARD("savetosd"),
  MMC_AGENT_GUID("mmc_agent_guid"),
  MMC_OWNER_GUID("mmc_owner_guid"),
  ALLOW_DISABLE("allowDisable"),
  ENABLE_ON_REBOOT("enable_on_reboot"),
  LOG_LEVEL("log_level"),
  /**
   * This Boolean preference is used to represent the enabled state of the feature or agent.
   */
  ENABLED("enabled"),
  PROXY_USE_GLOBALPROXY("useGlobalProxy"),
  /**
   * Short generic keys like "state", "ssid" and "partner" are global within the enum. Any new
   * constant reusing one of these strings would collide with them in the lookup table.
   */
  PROXY_STATE("state"),
  CACHE_CLEAR_FLAG("pref_clear_cache"),
  CACHE_PERCENT("pref_cache_percent"),
  DEVELOPER_MODE("pref_unlock_dev"),
  DEVMODE_ASSERT_CRASH("devmode_assert_crash"),
  WHITELIST_ALTERNATE("alternateWhitelist"),
  WHITELIST_CHECKBOX("pref_whitelist_checkbox"),
  /** Flag to keep track of if we showed user the whitelist */
  WHITELIST_SHOWN("pref_whitelist_shown"),
  EULA_NAVIGATED("navigated"),
  EULA_NOTIFICATION_SHOWN("eula_notification_shown"),
  EULA_STATE("eula_state"),
  EULA_SHOWN_TIME("eula_shown_time"),
  /**
   * Deprecated constants stay declared so their keys still resolve through fromKey. Removing one
   * would make fromKey return null for any value still saved under that key.
   */
  @Deprecated DEPRECATED_BYAPP("byApp"),
  @Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING("useChromeDCPForwarding"),
  @Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY("useChromeDCPForwardingCellularOnly"),
  CHROME_DCP_CACHING_ENABLE("enableChromeDCPCaching"),
  GUI_NOTIFICATION_ICON_SHOW("show_notification_bar"),
  GUI_PER_SITE_SHOWING("show_per_site"),
  /** Checked if MMC failure occurred previously */
  MMC_CLIENT_DISABLED("mmc_client_disabled"),
  SECURITY_DIALOG_SHOWN("security_dialog_shown"),
  STATS_MMC_APPROVED_DETAILED_STATS("mmc_approved_detailed_stats"),
  STATS_BY_APP("statsByApp"),
  STATS_POST_USAGE("send_usage_data"),
  STATS_MONTHLY_STATS_UPDATE("monthly_stats_update"),
  STATS_ENABLED("stats_enabled"),
  STATUSCHECK_TIME("pref_statuscheck_time"),
  SOFTWAREUPDATECHECK_TIME("pref_softwareupdatecheck_time"),
  CLIENTENABLEDCHECK_TIME("pref_clientenabledcheck_time"),
  AUTOUPDATE_ENABLED("pref_autoupdate_enabled"),
  LAST_SEEN_ENABLED_STATE("pref_last_seen_enabled_state"),
  PREVIOUS_APP_VERSION("previous_app_version"),
  APP_VERSION("app_version"),
  DCP_POLLING_ENABLED("dcp_polling"),
  DCP_SERVER_REGION("server_region"),
  DCP_SERVER_REGION_DEV("server_region_dev"),
  DCP_MAX_SERVER_QUOTA("max_server_quota"),
  SERVER_QUOTA_EXPIRATION_DATE("server_quota_expiration_date"),
  /** part of subscriber info */
  AOID("aoid"),
  /** part of subscriber info */
  PR_EMAIL("pr_email"),
  CCPA_EMAIL("ccpa_email"),
  PROBLEMREPORTCHECK_TIME("pref_problemreportcheck_time"),
  THROTTLING_WIFI_VIDEO("wifi_video_throttling"),
  @Deprecated THROTTLING_MAX_KBPS("maxkbps"),
  UNEXPECTED_INITIALIZATION_TIMES("pref_unexpected_initialization_times"),
  DISABLED_EXCESSIVE_RESTARTS("pref_disabled_excessive_restarts"),
  LAST_SHUTDOWN_TIMESTAMP("pref_last_shutdown_timestamp"),
  LAST_SHUTDOWN_PID("last_shutdown_pid"),
  SHUTDOWN_TIMES("shutdown_times"),
  NOT_RUNNING_SINCE_TIMESTAMP("pref_not_running_since_timestamp"),
  LAST_RESTART_TIMESTAMP("pref_last_restart_timestamp"),
  DEBUG_MODE("debug_mode"),
  LICENSE_ACTIVE("pref_license_active"),
  PRODUCT_UPDATE_TIME("pref_product_update_time"),
  LICENSE_UPDATE_TIME("pref_license_update_time"),
  INTRO_NEW_FEATURES("intro_new_features"),
  SHOW_WELCOME_DIALOG("show_welcome_screen"),
  TETHERING_DISALLOWED("pref_disallowed_tethering"),
  /** Whether to act on purchase-to-mmc flag.*/
  PURCHASE_TO_MMC_STATE_KNOWN("pref_purchase_to_mmc_state_known"),
  NETWORK_OPERATOR("network_operator"),
  PAUSE_APP("pausingApp"),
  DUPLICATE_RESPONSE("dup_response_detect"),
  /** Flag indicating the desired optimization level. */
  OPTIMIZATION_LEVEL("optimization_level"),
  OPTIMIZATION_ROAMING_ONLY("optimization_roaming_only"),
  /**
   * Flag indicating whether we should apply our universal list of app hosts to WiFi networks that
   * we haven't already applied a WiFi privacy list with this app
   */
  WIFI_PRIVACY("wifi_privacy"),
  /** Flag indicating whether to automatically set secure wifis */
  AUTO_SECURE_WIFIS("auto_secure_wifis"),
  /** Flag indicating whether ssids can be retrieved in manual mode */
  MANUAL_MODE_CAN_GET_SSIDS("manual_mode_can_get_ssids"),
  /**
   * Flag indicating whether to trigger SWF policies automatically on all visible networks.
   * SWF manual mode prompts the user to manually Replace network security & add to WFPP.
   */
  AUTO_SECURE_MODE("auto_secure_mode"),
  /** activation group that comes with purchase-to-mmc feature */
  STASHED_ACTIVATION_GROUP("activation_group"),
  DNS_SAFE_DNS_LEVEL("safe_dns_level"),
  DNS_USE_SAFE_DNS("use_safe_dns"),
  /** DNS explicit IPs */
  DNS_EXPLICIT("explicit_dns"),
  DNS_METHOD("dns_method"),
  DNS_PRIMARY_DNS_IP("primary_dns_ip"),
  DNS_SECONDARY_DNS_IP("secondary_dns_ip"),
  DNS_PRIMARY_DNS_IP6("primary_dns_ip6"),
  DNS_SECONDARY_DNS_IP6("secondary_dns_ip6"),
  HASVPN("hasVpn"),
  SECURE_WIFI_DOWN_ACTIVITY_SHOWN("secure_wifi_down_activity_shown"),
  ACTIVATE_SECURE_WIFI_PURCHASING("activate_secure_wifi_purchasing"),
  /** User-blocked top-level domains */
  USER_BLOCKED_DOMAINS("user_blocked_domains"),
  BLACKLIST_ENABLED("blacklist_enabled"),
  /** Last used level of domain blacklist protection */
  BLACKLIST_LEVEL("blacklist_protection_level"),
  WIFI_NETWORKS_TO_SECURE("networks_to_secure"),
  CACHE_PERCENTAGE_NEW("pref_cache_percent_new"),
  UPGRADE_TO_BLACKLIST("upgrade_to_blacklist"),
  DATA_SAVINGS_LEVEL_UI("data_savings_level_ui"),
  /** Whether user has indicated (on the UI) that they want to clear site-blocking database */
  CLEAR_BLOCKED_SITES("clear_blocked_sites"),
  /** Whether to copy app data if possible */
  COPY_APPDATA("copy_appdata"),
  /**
   * This key is the bare prefix "pref_". A lookup of exactly "pref_" resolves to this constant,
   * while longer strings starting with it do not.
   */
  @Deprecated BOKU_KEY("pref_"),
  LICENSES_SERVER_REACHABLE("pref_licenses_server_reachable"),
  LAST_REACHED_LICENSES_SERVER("pref_last_reached_licenses_server"),
  ALLOW_WIFI_COMPRESSION("pref_allow_wifi_compression"),
  DISPLAY_USER_ACTIVITY("pref_display_user_activity"),
  THROW_RUNTIME_EXCEPTION("pref_throw_runtime_exception"),
  /** This is a e-tag for the latest whitelist config file retrieved from the server. */
  DATA_WHITELIST_CONFIG_HASH("data_config_whitelist_hash"),
  CLEAR_MAX_KBPS("pref_clear_maxkbps"),
  TRACE_DUMP("trace_dump"),
  /**
   * The bitwise of all seen configuration types for the bandwidth management feature.
   */
  ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS("enabled_bandwidth_management_configs"),
  THROTTLING_MAX_KBPS_OVERRIDE("throttling_max_kbps_override"),
  READ_PHONE_STATE_PROMPTED("read_phone_state_prompted"),
  READ_PHONE_STATE_PERMISSION_PROMPT_MILLS("read_phone_state_permission_prompt_mills"),
  ACCESS_FINE_LOCATION_PROMPTED("access_fine_location_prompted"),
  ACCESS_COARSE_LOCATION_PROMPTED("access_coarse_location_prompted"),
  @Deprecated RESUBSCRIBE("pref_resubscribe"),
  /**
   * Stores the Firebase client registration token.
   */
  FCM_TOKEN("fcm_token"),
  VPN_REVOKED("vpn_revoked"),
  SSID("ssid"),
  @Deprecated LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED("pref_last_secure_wifi_single_expiration_checked"),
  @Deprecated LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED("pref_last_secure_wifi_sub_expiration_checked"),
  WIFI_BONDING_ENABLED("wifi_bonding_enabled"),
  WIFI_BONDING_PERCENT("wifi_bonding_percent"),
  WIFI_BONDING_AUTOSWITCH("wifi_bonding_autoswitch"),
  WIFI_LOADBAL_ENABLED("wifi_loadbal_enabled"),
  WIFI_LOADBAL_PERCENT("wifi_loadbal_percent"),
  WIFI_LOADBAL_WIFITHRESHOLD("wifi_loadbal_wifi_threshold"),
  WIFI_LOADBAL_ROAMING("wifi_loadbal_roaming"),
  WIFI_RSSI_AUTOSWITCH("wifi_rssi_autoswitch"),
  BOND_SWITCH_RESETHANDLERS("bond_switch_resethandlers"),
  /** Flag to specify whether the double-tap protection is enabled. */
  DOUBLE_TAP("double_tap"),
  DOUBLE_TAP_MINRSSI("doubletap_minrssi"),
  /**
   * The number of times in a row we've connected to a "WiFi we trust" where we also have good
   * cellular coverage.
   */
  DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD("doubletap_good_wifi_connections_threshold"),
  /**
   * How many cellular reads we should do on a "WiFi we trust" before we have a good profile on
   * how cellular is performing in that area.
   */
  DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD("doubletap_good_wifi_reads_threshold"),
  EVENT_NOTIFICATION_LISTENERS("event_notification_listeners"),
  BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS("blocked_traffic_pending_notifications"),
  PAUSED_DISALLOWED_SIM("paused_disallowed_sim"),
  /**
   * To remember whether we've requested some permission.
   * Permissions are prompted one at a time using this key's builder to construct a unique key.
   */
  PERM_PROMPTED("permission_prompted"),
  VPN_USER_CANCELLED("vpn_user_cancelled"),
  /**
   * This preference denotes the number of times a notification regarding availability of newer
   * version of client app has been shown to the user.
   */
  UPDATE_NOTIFICATION_DISMISS_TIMES("update_notification_shown_times"),
  /**
   * This preference denotes the time at which the update notification was last shown.
   */
  LAST_UPDATE_NOTIFICATION_SHOWN_TIME("last_update_notification_shown_time"),
  /**
   * This preference denotes the time interval between consecutive posting of update notification
   * for latest available version.
   */
  UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS("update_notification_interval_time_millis"),
  /**
   * This preference denotes the version code for latest version of client app available
   * for APK update.
   */
  LATEST_VERSION_AVAILABLE("latest_version_available"),
  @Deprecated FREE_PERIOD("free_period"),
  /** The general MMC URL. */
  MMC_ADDRESS("mmc_value"),
  /** Download url of apk package as advised by server */
  DOWNLOAD_URL("download_url"),
  ADMIN_URL("admin_url"),
  /** Tunable flag to enable or disable ssl for problem report */
  PROBLEM_REPORT_SSL("problem_report_ssl"),
  BILLING_METHOD("billing_method"),
  FORWARD_ALL_CELLULAR_TRAFFIC("forward_all_cellular_traffic"),
  RESTRICT_NETWORK_ENABLED("restrict_network_enabled"),
  FREE_PERIOD_DIALOG_SHOWN("free_period_dialog_shown"),
  FREE_PERIOD_EXPIRATION("free_period_expiration"),
  PROTECT_SECURE_WIFIS("protect_secure_wifis"),
  AUTO_WHITELIST_SECURE_WIFIS("auto_whitelist_secure_wifis"),
  SWF_TEMPORARILY_DISABLED_FOR_SSID("swf_temporarily_disabled_for_ssid"),
  /** Flag to note unexpected shutdown has occurred when checking health on considering if we
   * need to prompt user to report the issue.*/
  UNEXPECTED_SHUTDOWN_REASON("unexpected_shutdown_reason"),
  /**
   * For re-subscription Manager:
   *
   * The stored values is the package name list of the licenses that we need continuously
   * re-subscribe for until we first get OK/SubscriptionAlreadyResumed response or
   * non-SubscriptionNotFound failed response.
   *
   * The package names are joined by comma in one string to store in SharedPreferences.
   */
  LICENSES_TO_RESUBSCRIBE("licenses_to_resubscribe"),
  /**
   * For re-subscription Manager:
   *
   * This key is built with license_name. It represents the timestamp string of the time we can
   * issue re-subscription again for a certain license.
   */
  RESUBSCRIBE_TIME("resubscribe_time"),
  /**
   * For re-subscription Manager:
   *
   * This key is built with license_name. It represents the number of communication error we
   * received from the license server for repeated re-subscription attempts.
   */
  RESUBSCRIBE_COMM_ERROR("resubscribe_comm_error"),
  /**
   * Flag indicating whether we should apply our universal list of app hosts to wifi networks
   */
  WIFI_CACHING("wifi_caching"),
  /**
   * This setting has a string value like:
   * [background execution limit A1, no->yes->no], [background execution limit A2, no->yes->unknown]
   * It indicates whether the background execution limits are detected for network requests from
   * all cached apps.
   */
  BACKGROUND_EXECUTION_LIMITS_DETECTED("background_execution_limits_detected"),
  /**
   * Format is similar to that of BACKGROUND_EXECUTION_LIMITS_DETECTED:
   * [opted in reported, no->unknown]
   *
   * It indicates the background execution limit's opt-in state reported to the MMC, if it has been.
   */
  BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED("background_execution_limits_mmc_reported"),
  MMC_REQUEST_INTERVAL("mmc_request_interval"),
  MMC_REQUEST_INTERVAL_OVERRIDDEN("mmc_request_interval_overridden"),
  MMC_REQUEST_INTERVAL_STRING("mmc_request_interval_string"),
  NEVER_ASK_READ_PHONE_STATE_PERMISSION("never_ask_read_phone_state_permission"),
  PARTNER("partner"),
  /**
   * List of Licenses handled via BillingProvider
   * used to determine check frequency
   */
  BILLING_PROVIDER_INITIALIZED_LICENSES("billing_provider_initialized_licenses"),
  /** Save any crash debugging info */
  CRASH_DEBUG("crash_debug"),
  SMF_ISACTIVEUSER_TIMESTAMP("smf_isactiveuser_timestamp"),
  SMF_ISACTIVEUSER("smf_isactiveuser"),
  /**
   * Fields saved when SMF fails to return user/subscriber info, to be reported to MMC.
   */
  SMF_CLIENT_ERROR_REQUEST_CODE("smf_client_error_request_code"),
  SMF_CLIENT_ERROR_ERROR_CODE("smf_client_error_error_code"),
  SMF_CLIENT_TMO_NON_XP("smf_client_tmo_none_xp"),
  /**
   * Subscriber info fields returned by SMF:
   * SMF_SUBINFO_SUBID This is a String representing the subscriberId
   * SMF_SUBINFO_BRAND This is a String representing the brandId
   * SMF_SUBINFO_ACCT_STATUS This is a String representing the accountStatus
   * SMF_SUBINFO_STATUS This is a String representing the subscriberStatus
   * SMF_SUBINFO_ACCT_TYPE This is a String representing the accountType
   * SMF_SUBINFO_ACCT_SUB_TYPE This is a String representing the accountSubType
   * SMF_SUBINFO_XP_STATUS This is a String representing the xp enrolled status
   * SMF_SUBINFO_CACHED_ERROR_MESSAGE This is a JSON representation of the SMF response
   *            missing fields error.
   * SMF_SUBINFO_UPDATE_TIME_MILLS This is the last response timestamp from SMF
   */
  SMF_SUBINFO_SUBID("smf_subinfo_subid"),
  SMF_SUBINFO_BRAND("smf_subinfo_brand"),
  SMF_SUBINFO_ACCT_STATUS("smf_subinfo_acct_status"),
  SMF_SUBINFO_STATUS("smf_subinfo_status"),
  SMF_SUBINFO_ACCT_TYPE("smf_subinfo_acct_type"),
  SMF_SUBINFO_ACCT_SUB_TYPE("smf_subinfo_acct_sub_type"),
  SMF_SUBINFO_XP_STATUS("smf_subinfo_xp_status"),
  SMF_SUBINFO_CACHED_ERROR_MESSAGE("smf_subinfo_cached_error_message"),
  SMF_SUBINFO_UPDATE_TIME_MILLS("smf_subinfo_update_time_mills"),
  /** List of disabled Billing methods represented as json array */
  DISABLED_BILLING_METHODS("disabled_billing_methods"),
  DISH_SUBSCRIBER_ID("dish_subscriber_id"),
  DISH_SUBSCRIBER_LINE_ID("dish_subscriber_line_id"),
  DISH_CARRIER_STATUS("dish_carrier_status"),
  DISH_SUBSCRIBER_STATUS("dish_subscriber_status"),
  DISH_REFRESH_TIME("dish_refresh_time"),
  /**
   * Store the billing subscriber account number
   */
  MMC_BILLING_SUBSCRIBER_ID("mmc_billing_subscriber_id"),
  /**
   * Interval for the software update manager
   */
  SOFTWAREUPDATEMGR_INTERVAL("softwareupdatemgr_interval"),
  /**
   * MITM detection setting
   */
  MITM_DETECTION("mitm_detection"),
  MITM_SIMULATE("mitm_simulate"),
  @Deprecated SERVICE_PLAN_VERIFY_START_TIME("service_plan_verify_start_time"),
  @Deprecated SERVICE_PLAN_VERIFY_DATE("service_plan_verify_date"),
  /**
   * Refers to the last time we checked licenses.
   */
  LAST_LICENSE_CHECK_TIME("last_license_check_time"),
  /**
   * Will hold the last network type (e.g. WIFI or MOBILE) that we saw.
   */
  LAST_NETWORK_TYPE("last_network_type"),
  /**
   * Filename to use for the embedded yml file.
   */
  EMBEDDED_YML_FILENAME("embedded_yml_filename"),
  /**
   * WI-FI device ID (BSSID)
   */
  BSSID("bssid"),
  /**
   * Network Access Point ID (Cellular)
   */
  NETWORK_ACCESS_POINT_ID("network_access_point_id"),
  /**
   * Used for flagging when we've prompted a user for read phone state permission.
   */
  USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM("user_has_been_prompted_for_read_phone_state_perm"),
  /**
   * This records the time in milliseconds since epoch when we prompted user for permission.
   * Specifically, this is for throttling of prompting.
   */
  READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS("read_phone_state_last_prompt_at_millis"),
  /** Toggle for whether to trace packets or not */
  TRACE_PACKETS("trace_packets"),
  UPGRADE_SERVICE_PLAN_FIX("upgrade_service_plan_fix"),
  /**
   * Force showing a bandwidth indicator for testing purposes
   */
  SHOW_BANDWIDTH_OVERLAY("show_bandwidth_overlay"),
  CLEANED_SERVICE_PLANS("cleaned_service_plans"),
  /** SOC verification date. */
  SOC_VERIFY_DATE("boost_soc_verify_date"),
  SOC_FALLBACK_USED("boost_soc_fallback_used"),
  SOC_COMPLIMENTARY_END_DATE("boost_soc_complimentary_start_date"),
  TEST_OTHER_SOC_STATUS("test_other_soc_status"),
  TEST_INACTIVE_AGENT_STATUS("test_inactive_agent_status"),
  SIMULATE_SMF_GET_SUBSCRIBER_FAILURE("simulate_smf_get_subscriber_failure"),
  SIMULATE_SMF_GET_SUBSCRIBER_EXCEPTION("simulate_smf_get_subscriber_exception"),
  SIMULATE_SMF_GET_FEATURE_FAILURE("simulate_smf_get_feature_failure"),
  SIMULATE_SMF_GET_FEATURE_RETURN_EMPTY("simulate_smf_get_feature_return_empty"),
  SIMULATE_SMF_GET_SUB_DAT_TOKEN_EXPIRATION("simulate_smf_get_dat_token_expiration"),
  /** This key represents the unique name associated with this agent instance. **/
  AGENT_NAI("agent_nai"),
  /**
   * Indicates whether place-shifting should be initiated, rather than go through standard device
   * association flow.
   */
  PLACE_SHIFTING("place_shifting"),
  /** Indicated whether activation email has been sent to the user or not. */
  ACTIVATION_EMAIL_SENT("activation_email"),
  /**
   * Stores the result queues for uninstall actions so that if we had any previously unexecuted
   * uninstall actions, they can be executed when the client service runs next.
   */
  AGENT_UTIL_TASK_RESULT_QUEUE("agent_util_task_result_queue"),
  /** Indicates isWifi() should return true in SetupUtils.isWifiConnected -- for testing */
  SETUP_WIFI_STATE_IGNORED("setup_wifi_state_ignored"),
  /**
   * List of tasks the MMC is waiting to perform.
   */
  MMC_WAITING_FOR_REGISTRATION("mmc_waiting_for_registration"),
  UNAVAILABLE_SOCS("unavailable_socs"),
  /** True once successful query of billing providers has taken place */
  REDUCED_BILLING_PROVIDER_CHECK("reduced_billing_provider_check"),
  /** true once user had a free subscription via any brand */
  HAS_USED_FREE_TRIAL("has_used_free_trial"),
  /** list of user savers normally shown on the main page */
  UI_SHOW_SAVERS("ui_show_savers"),
  NOTIFY_OPEN_WIFI("notify_open_wifi"),
  BOOST_OPEN_WIFI_SSID("boost_open_wifi_ssid"),
  BOOST_OPEN_WIFI_NOTIFICATION_TIME("boost_open_wifi_notification_time"),
  LAST_PROTECTED_WIFI_SSID("last_protected_wifi_ssid"),
  LAST_PROTECTED_WIFI_TIME("last_protected_wifi_time"),
  /** Set of apps which should be excluded from future SWF auto installs */
  AUTO_EXCLUDED_APPS("auto_excluded_apps"),
  SSID_AUTO_SECURE_WHITELIST("ssid_auto_secure_list"),
  SSID_AUTO_SECURE_BLACKLIST("ssid_auto_secure_blacklist"),
  OPTIMIZE_OPTED_IN("optimize_opted_in"),
  /**
   * Stores the last problem report send result.
   * See ReportServerResult class for more info.
   */
  LAST_PR_RESULT("pr_send_result"),
  /**
   * Stores the device GUID.
   */
  DEVICE_GUID("device_guid"),
  WIFI_BONDING_POLICY("wifi_bonding_policy"),
  DISABLE_MMC_REPORTING("disable_mmc_reporting"),
  SIMULATE_VALIDATION_ERROR("simulate_validation_error"),
  /**
   * Records the currently selected DeviceGUIDType via SelectDeviceIdentifierActivity.
   * This is stored on disk so that we can update server with its status on application start.
   */
  DEVICE_GUID_TYPE("device_guid_type"),
  /**
   * This is for testing as there is no way to simulate this error with legacy iTunes store.
   */
  SIMULATE_PROVIDER_SUBSCRIPTION_RETRY("simulate_provider_subscription_retry"),
  LAST_NETWORK_CHANGE_TIME("last_network_change_time"),
  LAST_LICENSE_RESTORE_ATTEMPT_TIME("last_license_restore_attempt_time"),
  BP_QUERY_INTERVAL("bp_query_interval"),
  BP_QUERY_INTERVAL_OVERRIDDEN("bp_query_interval_overridden"),
  BP_QUERY_INTERVAL_STRING("bp_query_interval_string"),
  BILLING_SUB_GRACE_PERIOD_MS("billing_sub_grace_period_ms"),
  BILLING_SUB_GRACE_PERIOD_MS_STRING("billing_sub_grace_period_ms_string"),
  SIMULATE_TOO_MANY_UNEXPECTEDINITS("pref_simulate_too_many_unexpectedinits"),
  /**
   * When its restored value is set, it defines the grace period in milliseconds within which we
   * would silently resubscribe iTunes IAP.
   */
  ITUNES_SUB_GRACE_PERIOD_MS("itunes_sub_grace_period_ms"),
  GRACE_PERIOD_OVERRIDDEN("grace_period_overridden"),
  SERVICE_MANAGER_STATE_INITIALIZED("svc_mgr_state_initialized"),
  BILLING_SIMULATE_SOC("billing_simulate_soc"),
  FINE_LOCATION_PERMISSION_DENIED("fine_location_permission_denied"),
  COARSE_LOCATION_PERMISSION_DENIED("coarse_location_permission_denied"),
  /**
   * This key is used by UnlicensedProductPromotionService
   */
  LAST_UNLICENSED_PROMPT_MILLS("last_unlicensed_prompt_mills"),
  /**
   * For testing purpose - accelerate the
   * UnlicensedProductPromotion scheduling interval and release.
   */
  UNLICENSED_PROMPT_TEST("unlicensed_prompt_test"),
  LAST_LOCATION_PERMISSION_PROMPT_MILLS("last_location_permission_prompt_mills"),
  FORCE_UPDATE_LICENSE("force_update_license"),
  NETWORK_TRAFFIC_REDIRECTING_STATE("network_traffic_redirecting_state"),
  DISABLE_PORT_BLOCKING("disable_port_blocking"),
  /**
   * Its value represents the latest scheduled survey alert notification ID
   */
  SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID("scheduled_survey_reminders_notification_id"),
  /**
   * Its value represents the latest scheduled survey alert notification alarm type ID -
   * distinguishes between 3-day, 15-day, etc. reminder.
   */
  SCHEDULED_SURVEY_REMINDERS_ID("scheduled_survey_reminders_id"),
  /**
   * Its value represents the latest scheduled upsell alarm type ID (3-day, 5-day)
   */
  SCHEDULED_UPGRADE_REMINDERS_ID("scheduled_upgrade_reminders_id"),
  /**
   * Its value represents the latest scheduled upsell alert notification ID
   */
  SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID("scheduled_upgrade_reminders_notification_id"),
  /** Flag indicating completion of a survey. if set, survey reminder will not be seen by user.*/
  SURVEY_COMPLETED("survey_completed"),
  /**
   * Array of integers where the ith in the list represents the day interval for the ith survey
   */
  OVERRIDE_SURVEY_REMINDER_SCHEDULES("override_survey_reminder_schedules"),
  /**
   * Array of integers where the ith in the list represents the day interval for the ith
   * upgrade notification
   */
  OVERRIDE_UPGRADE_REMINDER_SCHEDULES("override_upgrade_reminder_schedules"),
  /**
   * Array of integers where the ith in the list represents the day interval for the ith
   * generic notification
   */
  OVERRIDE_GENERIC_REMINDER_SCHEDULES("override_generic_reminder_schedules"),
  /**
   * Its value represents the latest scheduled generic notification IDs (any notification type)
   */
  SCHEDULED_GENERIC_REMINDERS_ID("scheduled_generic_reminders_id"),
  /**
   * Its value represents the latest scheduled generic notification IDs (any notification type)
   */
  SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS("scheduled_generic_reminders_notification_id"),
  /**
   * Its value represents number of minutes after which to re-activate licenses that have expired.
   */
  ACTIVATE_ALL_LICENSES_MINS("activate_all_licenses_mins"),
  /**
   * INTEGER pref indicating which application Network interface should be
   * used internally for PolicyWatcher and MMC in case there is VPN
   * activated on the device.
   */
  SET_UNDERLYING_NETWORK("set_underlying_network"),
  /**
   * Test Feature to override Secure Wi-Fi setup status.
   */
  FEATURE_OVERRIDE_SECURE("feature_override_secure"),
  FEATURE_OVERRIDE_OPTIMIZE("feature_override_optimize"),
  FEATURE_OVERRIDE_BOND("feature_override_bond"),
  FEATURE_OVERRIDE_BLOCK("feature_override_block"),
  SETUP_WIZARD_STEPS_COMPLETED("setup_wizard_prefrences_completed"),
  SETUP_WIZARD_SHOWN("setup_wizard_shown"),
  MAIN_UI_SHOWN_WITH_LICENSE("main_ui_shown_with_license"),
  UPGRADE_NOTIFICATIONS_SCHEDULED("upgrade_notifications_scheduled"),
  ACTIVE_LICENSE_SOURCE("active_license_source"),
  IN_APP_LICENSE_ACTIVATION("in_app_license_activation"),
  SURVEY_REMINDER_SCHEDULER_SETUP_DATE("survey_reminder_scheduler_setup_date"),
  /**
   * Cached user details.
   * Name - shown to the user in the problem report and feedback form
   * Email - pre-populated in the problem report and feedback form.
   */
  USERS_FULL_NAME("users_full_name"),
  USERS_EMAIL("users_email"),
  /** After successful signup, need to report the problem report failure to MMC */
  SETUP_WIZARD_NEEDS_PROBLEM_REPORT("setup_wizard_needs_problem_report"),
  /** Tunable preference to configure MTU of tun device */
  VPN_MTU("vpn_mtu"),
  /** Tunable preference to change alarm interval of ConnectivityPoller service */
  CONNPOLLER_ALARM_INTERVAL("connpoller_alarm_interval"),
  /** CSV list of licenses that have been cancelled in the past, but still appear in the DB */
  CANCELLED_LICENSES("cancelled_licenses"),
  /**
   * When true, ignore IAP for subscription status and display unsubscribed message
   */
  SIMULATE_UNSUBSCRIBE("simulate_unsubscribe"),

  /**
   * Simulates DNS blocking for testing.
   */
  SIMULATE_DNS_BLOCKING("simulate_dns_blocking"),
  /**
   * Temporary set of ssids we will ignore until we disconnect.
   */
  SSID_IGNORE_SET("ssid_ignore_set"),
  LAST_CONNECTED_WIFI_SSID("last_connected_ssid"),
  LAST_CONNECTED_WIFI_TIME("last_connected_wifi_time"),
  SUBSCRIPTION_PERIOD_MINUTES("subscription_period"),
  SUBSCRIPTION_PERIOD_MINUTES_STRING("subscription_period_string"),
  DO_NOT_SELL("do_not_sell"),
  TEST_DO_NOT_SELL_URL("test_dns_url"),
  OVERRIDE_UPDATE_CHECK_INTERVAL("override_update_check_interval"),
  /*
   * Used to flag whether client-side development options should be available to the user.
   */
   ENABLE_CLIENT_DEV_OPTIONS("enable_client_dev_options"),
  /** Flag to force reset Product License database on upgrade */
  RESET_PRODUCT_LICENSE_DB_ON_UPGRADE("clear_product_license_db_on_upgrade"),
  /**
   * Whether the user has been prompted for the post notification permission.
   */
  POST_NOTIFICATION_PERM_PROMPTED("post_notification_permission_prompted"),

  /**
   * This preference is the user-entered test MSISDN
   */
  BILLING_TEST_MSISDN("billing_test_msisdn"),

  /**
   * The timestamp of the last VPN run.
   */
  LAST_VPN_RUN_TIME("last_vpn_run_time");

  /** Static map for faster key lookup */
  private static final Map<String, MelvinorPreference> KEY_MAP;

  static{
    // Enum constants are constructed before any other static field is set, so the constructor
    // cannot register itself in this map. The lookup table has to be filled here, after every
    // constant already exists.
    Map<String, MelvinorPreference> keyMap = new HashMap<>();
    // Each constant's key string goes in once. If two constants ever shared a key, the later one
    // in declaration order would silently replace the earlier one, and fromKey would never return
    // the first.
    for (MelvinorPreference value : values())
      keyMap.put(value.getKey(), value);
    // The wrapper makes the table read-only after class initialization, so callers of fromKey
    // cannot add or remove entries. The backing map is only reachable through this wrapper.
    KEY_MAP = Collections.unmodifiableMap(keyMap);
  }

  /**
   * This is the string actually stored and read back. The constant's Java name can be renamed
   * freely, but changing this value makes previously saved data unreachable under the new key.
   */
  private final String key;

  /**
   * Every constant passes its key here, and the key never changes afterwards. That fixed value is
   * what makes the static lookup table in the initializer above stay valid.
   */
  MelvinorPreference(String key) {
    this.key = key;
  }

  /**
   * Retrieves {@link MelvinorPreference} for given key.
   * @param key - valid preference key
   * @return {@link MelvinorPreference} or null if not found
   */
  public static MelvinorPreference fromKey(String key){
    // This returns null for any string that no constant declares, including a null key, since the
    // map never holds a null key. Callers must handle null rather than expect an exception.
    // Matching is exact and case-sensitive, so "Enabled" does not find ENABLED.
    return KEY_MAP.get(key);
  }

  /**
   * The returned string is the same value used as the lookup key, so fromKey(p.getKey()) returns p
   * for every constant p.
   */
  public String getKey() {
    return key;
  }
}
