/*
 * Holds a flat table of int identifiers, one public static final field per string entry, with no
 * methods and no instance state; the class is abstract, so it cannot be instantiated directly.
 * Values rise strictly in declaration order, including the six fields left blank above and filled
 * by the static block at the end, so every value in the class is distinct. Most fields are
 * compile-time constants that javac copies into any class reading them, while the six blank finals
 * are set only when this class initializes, and reading one of them is what triggers that
 * initialization.
 */
package app.resources;

/**
 * Wrapper class for string resource identifiers
 */
public abstract class StringResources {
    /**
     * Lowest value in the class: every later declaration, and every assignment in the static
     * block, holds a larger number, so the whole range runs from 2131951619 here to 2131952391 at
     * the last field. Because the initializer is a constant expression, javac inlines 2131951619
     * into each class that names this field instead of emitting a field read, so a changed value
     * reaches those classes only when they are recompiled.
     */
    public static final int abc_action_bar_home_description = 2131951619;

    /**
     * Exactly one above the field before it (2131951619 + 1 = 2131951620); the run of single steps
     * continues through 2131951646, so the twenty-eight fields from the top down to the
     * fingerprint help-area field occupy every number in that stretch with no holes.
     */
    public static final int abc_action_bar_up_description = 2131951620;

    public static final int abc_action_menu_overflow_description = 2131951621;

    public static final int abc_action_mode_done = 2131951622;

    public static final int abc_activity_chooser_view_see_all = 2131951623;

    public static final int abc_activitychooserview_choose_application = 2131951624;

    public static final int abc_capital_off = 2131951625;

    public static final int abc_capital_on = 2131951626;

    public static final int abc_menu_alt_shortcut_label = 2131951627;

    public static final int abc_menu_ctrl_shortcut_label = 2131951628;

    public static final int abc_menu_delete_shortcut_label = 2131951629;

    public static final int abc_menu_enter_shortcut_label = 2131951630;

    public static final int abc_menu_function_shortcut_label = 2131951631;

    public static final int abc_menu_meta_shortcut_label = 2131951632;

    public static final int abc_menu_shift_shortcut_label = 2131951633;

    public static final int abc_menu_space_shortcut_label = 2131951634;

    public static final int abc_menu_sym_shortcut_label = 2131951635;

    public static final int abc_prepend_shortcut_label = 2131951636;

    public static final int abc_search_hint = 2131951637;

    public static final int abc_searchview_description_clear = 2131951638;

    public static final int abc_searchview_description_query = 2131951639;

    public static final int abc_searchview_description_search = 2131951640;

    public static final int abc_searchview_description_submit = 2131951641;

    public static final int abc_searchview_description_voice = 2131951642;

    public static final int abc_shareactionprovider_share_with = 2131951643;

    public static final int abc_shareactionprovider_share_with_application = 2131951644;

    public static final int abc_toolbar_collapse_description = 2131951645;

    /**
     * Last field of the unbroken opening run; the next field jumps to 2131951656, so no field in
     * this class holds any of the nine values 2131951647 through 2131951655.
     */
    public static final int accessibility_fingerprint_dialog_help_area = 2131951646;

    public static final int activation_error_retryable = 2131951656;

    public static final int activation_failed = 2131951657;

    public static final int add_security = 2131951658;

    /**
     * One number, 2131951659, is skipped between add_security (2131951658) and this field, so the
     * ascending order survives the hole.
     */
    public static final int all = 2131951660;

    public static final int androidx_startup = 2131951661;

    public static final int aoid = 2131951662;

    public static final int app_name = 2131951663;

    /**
     * Jumps from app_name at 2131951663 to 2131951695, leaving the thirty-one values 2131951664 to
     * 2131951694 unheld by any field here; the four fields starting here then step by one again up
     * to 2131951698.
     */
    public static final int auto_secure_disable_cancel = 2131951695;

    public static final int auto_secure_disable_description = 2131951696;

    public static final int auto_secure_disable_ok = 2131951697;

    public static final int auto_secure_disable_title = 2131951698;

    public static final int auto_secure_wifi_detailed = 2131951699;

    public static final int auto_secure_wifi_network = 2131951700;

    public static final int auto_update_wifi_detailed = 2131951701;

    public static final int auto_update_wifi_network = 2131951702;

    /**
     * Resumes at 2131951707 after 2131951702, skipping the four values 2131951703 to 2131951706.
     */
    public static final int battery_saver_reenable_detailed = 2131951707;

    public static final int behind_captive_portal = 2131951708;

    public static final int behind_captive_portal_body = 2131951709;

    /**
     * Skips eight values (2131951710 to 2131951717) after behind_captive_portal_body, then steps
     * by one for the thirteen fields through boost_unlicensed_desc_override at 2131951730.
     */
    public static final int block_dialog_block_button = 2131951718;

    public static final int block_dialog_header = 2131951719;

    public static final int block_dialog_proceed_button = 2131951720;

    public static final int block_dialog_prompt = 2131951721;

    public static final int block_safe_dns_error_message = 2131951722;

    public static final int block_safe_dns_error_title = 2131951723;

    public static final int bond_feature_disable_body = 2131951724;

    public static final int bond_feature_disable_title = 2131951725;

    public static final int bond_feature_switch_desc = 2131951726;

    public static final int bond_feature_switch_title = 2131951727;

    public static final int bond_performance_increase = 2131951728;

    public static final int bonding_hot_key = 2131951729;

    public static final int boost_unlicensed_desc_override = 2131951730;

    /**
     * Leaves out 2131951731 to 2131951733 before this field and 2131951735 right after it, so
     * btn_submit lands on 2131951736 rather than one above this field.
     */
    public static final int btn_export_stats = 2131951734;

    public static final int btn_submit = 2131951736;

    public static final int btn_support_request = 2131951737;

    public static final int btn_vpn = 2131951738;

    public static final int call_notification_answer_action = 2131951739;

    public static final int call_notification_answer_video_action = 2131951740;

    public static final int call_notification_decline_action = 2131951741;

    public static final int call_notification_hang_up_action = 2131951742;

    public static final int call_notification_incoming_text = 2131951743;

    public static final int call_notification_ongoing_text = 2131951744;

    public static final int call_notification_screening_text = 2131951745;

    public static final int call_state = 2131951746;

    /**
     * Like the other fields given a literal, this is a constant variable, so it may serve as a
     * case label in a switch over an int or as an annotation element value; the six blank-final
     * fields below cannot be used in either place.
     */
    public static final int cancel = 2131951747;

    public static final int cancel_survey = 2131951748;

    public static final int cancel_underline = 2131951749;

    public static final int cancelled_subscription_is_valid = 2131951750;

    public static final int carrier_not_supported_body = 2131951751;

    public static final int carrier_not_supported_title = 2131951752;

    public static final int ccpa_btn_txt = 2131951753;

    public static final int ccpa_delete_radio_txt = 2131951754;

    public static final int ccpa_request_to_know_radio_txt = 2131951755;

    public static final int ccpa_request_toolbar_title = 2131951756;

    public static final int ccpa_sending = 2131951757;

    public static final int cell_signal_level = 2131951758;

    public static final int cell_state = 2131951759;

    public static final int cellular = 2131951760;

    public static final int cellular_blocked_unable_to_bond = 2131951761;

    public static final int cellular_data_used = 2131951762;

    public static final int cf_needs_permission = 2131951763;

    public static final int cf_private = 2131951764;

    public static final int cf_setup = 2131951765;

    /**
     * Skips seven values, 2131951764 to 2131951770, after cf_setup before this field at
     * 2131951771.
     */
    public static final int chk_attach_extra = 2131951771;

    public static final int chk_useglobal = 2131951772;

    public static final int clear_auth_dlg_title = 2131951773;

    public static final int clear_auth_dlg_warning = 2131951774;

    public static final int clear_blocked_sites = 2131951775;

    public static final int clear_blocked_sites_warning = 2131951776;

    public static final int clear_cache_error = 2131951777;

    public static final int clear_cache_warning = 2131951778;

    public static final int clear_data = 2131951779;

    public static final int clear_max_kbps = 2131951780;

    public static final int clear_stats_error = 2131951781;

    /**
     * Skips 2131951782 to 2131951784 after clear_stats_error; the fifteen fields from here through
     * the wear update text then take consecutive values up to 2131951799.
     */
    public static final int common_google_play_services_enable_button = 2131951785;

    public static final int common_google_play_services_enable_text = 2131951786;

    public static final int common_google_play_services_enable_title = 2131951787;

    public static final int common_google_play_services_install_button = 2131951788;

    public static final int common_google_play_services_install_text = 2131951789;

    public static final int common_google_play_services_install_title = 2131951790;

    public static final int common_google_play_services_notification_channel_name = 2131951791;

    public static final int common_google_play_services_notification_ticker = 2131951792;

    public static final int common_google_play_services_unknown_issue = 2131951793;

    public static final int common_google_play_services_unsupported_text = 2131951794;

    public static final int common_google_play_services_update_button = 2131951795;

    public static final int common_google_play_services_update_text = 2131951796;

    public static final int common_google_play_services_update_title = 2131951797;

    public static final int common_google_play_services_updating_text = 2131951798;

    public static final int common_google_play_services_wear_update_text = 2131951799;

    public static final int common_open_on_phone = 2131951800;

    public static final int common_signin_button_text = 2131951801;

    public static final int common_signin_button_text_long = 2131951802;

    public static final int confirm_device_credential_password = 2131951803;

    /**
     * Sits at 2131951806, two above confirm_device_credential_password (2131951803), so 2131951804
     * and 2131951805 belong to no field here.
     */
    public static final int connection_state = 2131951806;

    public static final int copy_appdata_prompt = 2131951807;

    public static final int copy_toast_msg = 2131951808;

    public static final int data_activity = 2131951811;

    public static final int data_blocked_detailed = 2131951812;

    public static final int data_blocked_title = 2131951813;

    public static final int data_savings_level = 2131951814;

    public static final int data_savings_more_emails = 2131951815;

    public static final int data_savings_more_videos = 2131951816;

    public static final int data_savings_more_web_pages = 2131951817;

    public static final int data_savings_unit_saved = 2131951818;

    public static final int default_error_msg = 2131951819;

    public static final int default_safe_web_category = 2131951820;

    public static final int desciption_label = 2131951821;

    public static final int digit_zero = 2131951823;

    public static final int disconnect = 2131951824;

    public static final int dismiss = 2131951825;

    public static final int dlg_captiveportal_body = 2131951826;

    public static final int dlg_captiveportal_button1 = 2131951827;

    public static final int dlg_captiveportal_button2 = 2131951828;

    public static final int dlg_captiveportal_title = 2131951829;

    public static final int dns_checkbox_enable_label = 2131951830;

    public static final int dns_error_invalid_ip_address = 2131951831;

    public static final int dns_primary_ip_label = 2131951832;

    public static final int dns_secondary_ip_label = 2131951833;

    public static final int dns_select = 2131951834;

    public static final int do_not_sell_txt = 2131951835;

    public static final int do_not_warn_list = 2131951836;

    public static final int do_not_warn_list_detailed = 2131951837;

    public static final int do_not_warn_list_text = 2131951838;

    public static final int do_not_warn_title = 2131951839;

    public static final int done = 2131951840;

    public static final int dont_warn_me = 2131951841;

    public static final int email_label = 2131951843;

    public static final int enable_savings = 2131951844;

    public static final int enhanced_data_reporting = 2131951845;

    public static final int enhanded_data_reporting_description = 2131951846;

    /**
     * Rises from 2131951846 to 2131951853, leaving six values between them untaken by this class.
     */
    public static final int error_placeholder = 2131951853;

    public static final int error_toast_message = 2131951856;

    public static final int exit_button = 2131951857;

    public static final int exp_date_format = 2131951858;

    public static final int export_stats_warning = 2131951860;

    public static final int fallback_menu_item_copy_link = 2131951864;

    public static final int fallback_menu_item_open_in_browser = 2131951865;

    public static final int fallback_menu_item_share_link = 2131951866;

    public static final int faqs_txt = 2131951867;

    public static final int fcm_fallback_notification_channel_label = 2131951868;

    public static final int feature_not_supported_in_version = 2131951869;

    public static final int feedback_dialog_btn_no = 2131951870;

    public static final int feedback_dialog_btn_yes = 2131951871;

    public static final int fingerprint_dialog_touch_sensor = 2131951872;

    public static final int fingerprint_error_hw_not_available = 2131951873;

    public static final int fingerprint_error_hw_not_present = 2131951874;

    public static final int fingerprint_error_lockout = 2131951875;

    public static final int fingerprint_error_no_fingerprints = 2131951876;

    public static final int fingerprint_error_user_canceled = 2131951877;

    public static final int fingerprint_not_recognized = 2131951878;

    public static final int forget = 2131951879;

    public static final int free_trial = 2131951882;

    public static final int free_trial_message = 2131951883;

    public static final int future_savings = 2131951884;

    public static final int gcm_fallback_notification_channel_label = 2131951885;

    public static final int generic_error_user_canceled = 2131951886;

    public static final int go_back = 2131951888;

    public static final int gotit = 2131951889;

    public static final int hint_problem_desc = 2131951900;

    public static final int hint_problem_email = 2131951901;

    public static final int hint_problem_more_info = 2131951902;

    public static final int hint_problem_name = 2131951903;

    public static final int home_hot_key = 2131951906;

    public static final int hotspot_is_active_body = 2131951907;

    public static final int hotspot_is_active_title = 2131951908;

    public static final int hotspots_protected = 2131951909;

    public static final int in_last_30_days = 2131951912;

    public static final int in_the_last_30_days = 2131951913;

    public static final int include_with_service_plan = 2131951914;

    public static final int incompatibility_text = 2131951915;

    public static final int init = 2131951917;

    public static final int insufficient_funds_message = 2131951918;

    public static final int last_30_days = 2131951922;

    public static final int launcher_name = 2131951924;

    public static final int learn_more = 2131951925;

    public static final int learn_more_optimize = 2131951926;

    public static final int learn_more_vpn = 2131951927;

    public static final int level_maximum = 2131951928;

    public static final int level_minimum = 2131951929;

    public static final int level_none = 2131951930;

    public static final int level_standard = 2131951931;

    public static final int license_load_timeout = 2131951932;

    public static final int license_loading_dialog = 2131951933;

    public static final int license_privacy_policy = 2131951934;

    public static final int license_service_id = 2131951935;

    public static final int license_terms_conditions = 2131951936;

    public static final int license_terms_conditions_policy = 2131951937;

    public static final int license_type = 2131951938;

    public static final int loading = 2131951939;

    public static final int loading_please_wait = 2131951940;

    public static final int location = 2131951941;

    public static final int location_permission_dialog_always_allow_message = 2131951942;

    public static final int location_permission_dialog_message = 2131951943;

    /**
     * After location_permission_dialog_message at 2131951943 the values jump by twenty-eight to
     * 2131951971, so 2131951944 through 2131951970, twenty-seven numbers, belong to no field here.
     */
    public static final int main_switch_updating_dialog = 2131951971;

    public static final int malware = 2131951972;

    public static final int malware_category = 2131951973;

    public static final int manage_subscription = 2131951976;

    public static final int mbs_saved = 2131951997;

    /**
     * Crosses from 2131951997 to 2131952012, so fourteen numbers (2131951998 to 2131952011) fall
     * between mbs_saved and this field.
     */
    public static final int menu_connection_monitor = 2131952012;

    public static final int menu_debug = 2131952013;

    public static final int menu_help = 2131952014;

    public static final int menu_settings = 2131952015;

    public static final int missing_data = 2131952017;

    public static final int monthly = 2131952018;

    public static final int more_info = 2131952019;

    public static final int more_info_label = 2131952020;

    /**
     * Jumps thirty-nine from more_info_label at 2131952020, so the thirty-eight values 2131952021
     * to 2131952058 are held by no field in the class.
     */
    public static final int name_field_label = 2131952059;

    public static final int native_body = 2131952060;

    public static final int native_headline = 2131952061;

    public static final int native_media_view = 2131952062;

    public static final int need_read_phone_state_permission = 2131952065;

    public static final int network = 2131952066;

    public static final int networkStats = 2131952067;

    public static final int network_type = 2131952068;

    public static final int next = 2131952070;

    public static final int no_internet_toast_message = 2131952077;

    public static final int no_network_error = 2131952081;

    public static final int no_services_available_message = 2131952084;

    public static final int none = 2131952088;

    public static final int none_category = 2131952089;

    public static final int not_authorized_for_purchase_business_acct_body = 2131952091;

    public static final int not_authorized_for_purchase_consumer_acct_body = 2131952092;

    public static final int not_authorized_for_purchase_title = 2131952093;

    public static final int not_available_body = 2131952094;

    public static final int not_available_btn = 2131952095;

    public static final int not_available_title = 2131952096;

    public static final int not_supported_body = 2131952097;

    public static final int not_supported_btn = 2131952098;

    public static final int not_supported_title = 2131952099;

    public static final int notif_captiveportal_body = 2131952100;

    public static final int notif_captiveportal_negative_action = 2131952101;

    public static final int notif_captiveportal_positive_action = 2131952102;

    public static final int notif_captiveportal_title = 2131952103;

    /**
     * Declared without an initializer, so it is a blank final rather than a constant expression:
     * readers fetch it from the field at run time, it cannot be a switch case label or annotation
     * value, and Java requires the static block to assign it exactly once, which it does with
     * 2131952104, a value that falls between its neighbors 2131952103 and 2131952105.
     */
    public static final int notification_cache_content;

    public static final int notification_cache_disabled_header = 2131952105;

    /**
     * Another blank final; the static block gives it 2131952106, one past the disabled-header
     * field above it, and removing that assignment or adding a second one makes the class fail to
     * compile.
     */
    public static final int notification_cache_header;

    /**
     * Picks up at 2131952109, skipping 2131952107 and 2131952108 after the value assigned to
     * notification_cache_header.
     */
    public static final int notifications_permission_confirm = 2131952109;

    public static final int notifications_permission_decline = 2131952110;

    public static final int notifications_permission_title = 2131952111;

    public static final int off = 2131952113;

    public static final int offline_notification_text = 2131952114;

    public static final int offline_notification_title = 2131952115;

    public static final int offline_opt_in_confirm = 2131952116;

    public static final int offline_opt_in_confirmation = 2131952117;

    public static final int offline_opt_in_decline = 2131952118;

    public static final int offline_opt_in_message = 2131952119;

    public static final int offline_opt_in_title = 2131952120;

    /**
     * A class that reads this field compiles 2131952121 straight into its own code, so editing
     * only this line leaves stale copies in already-built callers until those callers are
     * recompiled too.
     */
    public static final int ok = 2131952121;

    /**
     * One number, 2131952122, is skipped between ok and this field.
     */
    public static final int on = 2131952123;

    public static final int open_browser = 2131952124;

    public static final int optimize_feature_disable_body = 2131952125;

    public static final int optimize_feature_disable_title = 2131952126;

    public static final int optimize_feature_switch_desc = 2131952127;

    public static final int optimize_feature_switch_title = 2131952128;

    public static final int optimize_hot_key = 2131952129;

    public static final int other_vpn_active_dialog_body = 2131952130;

    public static final int other_vpn_active_dialog_title = 2131952131;

    /**
     * Skips eight values, 2131952132 to 2131952139, after other_vpn_active_dialog_title.
     */
    public static final int permission_dialog_title = 2131952140;

    public static final int phishing = 2131952141;

    public static final int phishing_category = 2131952142;

    /**
     * Another gap of eight after phishing_category (2131952143 to 2131952150), then a single
     * skipped value, 2131952152, before porn_category.
     */
    public static final int please_purchase_first = 2131952151;

    public static final int porn_category = 2131952153;

    public static final int pref_cache_body = 2131952154;

    public static final int pref_cache_title = 2131952155;

    public static final int pref_cat_about = 2131952156;

    public static final int pref_cat_cache = 2131952157;

    public static final int pref_cat_dev = 2131952158;

    public static final int pref_cat_support = 2131952159;

    public static final int pref_clear_cache = 2131952160;

    public static final int pref_clear_maxkbps = 2131952161;

    public static final int pref_developer_settings = 2131952162;

    public static final int pref_dns_protection = 2131952163;

    public static final int pref_faq = 2131952164;

    public static final int pref_licenses = 2131952165;

    public static final int pref_melvinor = 2131952166;

    public static final int pref_optimization_level = 2131952167;

    public static final int pref_privacy = 2131952168;

    public static final int pref_report = 2131952169;

    public static final int pref_restart_service = 2131952170;

    public static final int pref_restart_vpn = 2131952171;

    public static final int pref_restore_purchases = 2131952172;

    public static final int pref_support = 2131952173;

    public static final int pref_terms = 2131952174;

    public static final int pref_version = 2131952175;

    public static final int privacy_center_txt = 2131952176;

    public static final int problem_desc_error = 2131952177;

    public static final int problem_email_error_empty = 2131952178;

    public static final int problem_email_error_invalid = 2131952179;

    public static final int problem_more_info_error = 2131952180;

    public static final int problem_name_error = 2131952181;

    public static final int proceed = 2131952182;

    public static final int proceed_without = 2131952183;

    public static final int projected_savings = 2131952184;

    public static final int protection_level = 2131952185;

    public static final int protection_report = 2131952186;

    public static final int proxy_address = 2131952187;

    public static final int proxy_port = 2131952188;

    public static final int purchase_boolean = 2131952189;

    public static final int purchase_failed = 2131952190;

    public static final int purchase_successful = 2131952191;

    public static final int purchase_timed_out = 2131952192;

    public static final int purchase_timeout = 2131952193;

    /**
     * Skips three values (2131952194 to 2131952196) after purchase_timeout.
     */
    public static final int re_subscribe_btn = 2131952197;

    public static final int re_subscribe_btn_exp = 2131952198;

    public static final int registration_progress_dialog = 2131952201;

    public static final int registration_progress_dialog_email = 2131952202;

    public static final int registration_progress_dialog_trial_survey = 2131952203;

    public static final int retry_button = 2131952204;

    public static final int rps_permission_dialog_text = 2131952207;

    /**
     * s1 through s7 take the seven consecutive values 2131952208 to 2131952214, continuing
     * directly from rps_permission_dialog_text at 2131952207.
     */
    public static final int s1 = 2131952208;

    public static final int s2 = 2131952209;

    public static final int s3 = 2131952210;

    public static final int s4 = 2131952211;

    public static final int s5 = 2131952212;

    public static final int s6 = 2131952213;

    public static final int s7 = 2131952214;

    public static final int safe_web_category_malware = 2131952215;

    public static final int safe_web_category_phishing = 2131952216;

    public static final int safe_web_category_porn = 2131952217;

    public static final int safe_web_hot_key = 2131952218;

    public static final int saved = 2131952221;

    public static final int savings = 2131952223;

    public static final int savings_in_progress = 2131952224;

    /**
     * Jumps thirty-five from savings_in_progress at 2131952224 to 2131952259, leaving thirty-four
     * values unheld by any field here; the next thirteen fields then step by one up to 2131952272.
     */
    public static final int search = 2131952259;

    public static final int search_menu_title = 2131952260;

    public static final int secure_server_location = 2131952261;

    public static final int secure_wifi_cant_protect_site = 2131952262;

    public static final int secure_wifi_down_dlg_msg = 2131952263;

    public static final int secure_wifi_hot_key = 2131952264;

    public static final int secure_wifi_protection = 2131952265;

    public static final int secure_wifi_title = 2131952266;

    public static final int secure_wifi_turned_off_body = 2131952267;

    public static final int secure_wifi_turned_off_title = 2131952268;

    public static final int secure_wifi_unable_to_process_text = 2131952269;

    public static final int secure_wifi_warning = 2131952270;

    public static final int secure_wifi_warning_detailed = 2131952271;

    public static final int security = 2131952272;

    public static final int sending_problem_report = 2131952274;

    public static final int server_auto_select_name = 2131952275;

    public static final int service_state = 2131952276;

    /**
     * Resumes at 2131952281 after service_state at 2131952276, skipping four values; the seven
     * fields from here take 2131952281 to 2131952287 in order.
     */
    public static final int setup_wiz_cancel_negative = 2131952281;

    public static final int setup_wiz_cancel_positive = 2131952282;

    public static final int setup_wiz_cancel_title = 2131952283;

    public static final int setup_wiz_cancel_wifi_message = 2131952284;

    public static final int setup_wiz_cancel_wifi_negative = 2131952285;

    public static final int setup_wiz_cancel_wifi_position = 2131952286;

    public static final int setup_wiz_cancel_wifi_title = 2131952287;

    /**
     * Skips four values (2131952288 to 2131952291) before this field and five more (2131952293 to
     * 2131952297) before skip, the field after it.
     */
    public static final int showAgain = 2131952292;

    public static final int skip = 2131952298;

    public static final int speed = 2131952299;

    public static final int speed_comparison = 2131952300;

    public static final int speed_improvement = 2131952301;

    public static final int stats_speed_avg_objects = 2131952303;

    public static final int stats_speed_net_thruput = 2131952304;

    public static final int stats_speed_thruput_increase = 2131952305;

    public static final int stats_speed_total_thruput = 2131952306;

    public static final int status_bar_notification_info_overflow = 2131952307;

    public static final int status_disabled = 2131952308;

    public static final int status_enabled = 2131952309;

    public static final int subscription_license_not_found_message = 2131952310;

    public static final int subscription_license_not_found_title = 2131952311;

    public static final int subscription_success = 2131952312;

    public static final int support_request_label = 2131952314;

    public static final int these_savings = 2131952316;

    /**
     * Resumes at 2131952321 after these_savings at 2131952316, skipping four values.
     */
    public static final int title_activity_simple_cache_front = 2131952321;

    public static final int title_activity_simple_data_saver = 2131952322;

    public static final int title_activity_simple_safe_web = 2131952323;

    public static final int title_activity_simple_secure_wifi = 2131952324;

    public static final int title_bytes_saved = 2131952325;

    public static final int title_bytes_total = 2131952326;

    public static final int title_cache_to_sd = 2131952327;

    public static final int title_copy_appdata = 2131952329;

    public static final int title_no_data = 2131952330;

    public static final int title_requests_saved = 2131952331;

    public static final int title_requests_total = 2131952332;

    public static final int title_time_series = 2131952333;

    public static final int toggle_no = 2131952335;

    public static final int toggle_option_bonded = 2131952336;

    public static final int toggle_option_protected = 2131952337;

    public static final int toggle_yes = 2131952338;

    public static final int total_savings = 2131952339;

    public static final int transaction_error_heading = 2131952340;

    public static final int true_client_ip_error = 2131952341;

    public static final int turn_off_confirmation = 2131952343;

    public static final int txt_copyright = 2131952345;

    public static final int txt_patents = 2131952346;

    public static final int unable_to_retrieve = 2131952347;

    public static final int unknown_wifi = 2131952349;

    public static final int unsecured_only = 2131952351;

    public static final int unsecured_title = 2131952352;

    public static final int unsecured_wifi = 2131952353;

    public static final int unsecured_wifi_warning = 2131952354;

    public static final int unsecured_wifi_warning_detailed = 2131952355;

    public static final int unsubscribe_detailed = 2131952356;

    public static final int unsubscribed_sucessfully_message = 2131952357;

    public static final int usage_stats_image = 2131952358;

    public static final int used = 2131952360;

    public static final int userActivity = 2131952361;

    /**
     * Skips 2131952362 to 2131952364 after userActivity, then two more (2131952366 and 2131952367)
     * before version.
     */
    public static final int validation_error_text = 2131952365;

    public static final int version = 2131952368;

    public static final int vpn_desc1 = 2131952369;

    public static final int vpn_desc2 = 2131952370;

    public static final int warning = 2131952371;

    public static final int warning_disabled = 2131952372;

    public static final int warning_disabled_detailed = 2131952373;

    public static final int warning_options = 2131952374;

    public static final int warning_unsecured_network = 2131952375;

    public static final int watermark_label_prefix = 2131952376;

    public static final int weekly = 2131952377;

    public static final int wifi_boost_boost_by_cellular = 2131952378;

    public static final int wifi_boost_performance_increase = 2131952379;

    public static final int wifi_boost_unsupported_message = 2131952380;

    public static final int wifi_boost_unsupported_title = 2131952381;

    /**
     * First of four consecutive blank finals; the static block fills them with 2131952382 through
     * 2131952385, which lie exactly between 2131952381 above and 2131952386 below, so ascending
     * order and distinctness hold once initialization completes.
     */
    public static final int wifi_privacy_notification_content_dcp_accessible;

    public static final int wifi_privacy_notification_content_dcp_not_accessible;

    public static final int wifi_privacy_notification_content_with_ssid;

    public static final int wifi_privacy_notification_header;

    /**
     * Returns to compile-time constants at 2131952386, the number right after the last value the
     * static block assigns.
     */
    public static final int wifi_sessions_enhanced = 2131952386;

    public static final int wifi_sessions_enhanced_single_line = 2131952387;

    public static final int wifi_signal_level = 2131952388;

    public static final int wifi_state = 2131952389;

    /**
     * Highest value in the class, 2131952391; it skips 2131952390 after wifi_state, and none of
     * the static block's assignments goes above it.
     */
    public static final int ztna_hot_key = 2131952391;

    static {
        // Runs once, when the class is initialized, after the field initializers above; a read of
        // any of these six fields from another class triggers that initialization, while reading a
        // constant field such as ok does not, because its value is already compiled into the
        // reader. No other static code in this class reads the six fields, so outside readers see
        // the assigned values rather than the default zero.
        notification_cache_content = 2131952104;
        // 2131952106 lies one past notification_cache_disabled_header (2131952105), so the three
        // notification-cache fields together fill the unbroken run 2131952104 to 2131952106.
        notification_cache_header = 2131952106;
        // Each assignment here names its own field, so swapping the order of these lines changes
        // no result; only the literal values decide where each field falls in the ascending
        // sequence.
        wifi_privacy_notification_content_dcp_accessible = 2131952382;
        wifi_privacy_notification_content_dcp_not_accessible = 2131952383;
        wifi_privacy_notification_content_with_ssid = 2131952384;
        // Ends the block at 2131952385, one below wifi_sessions_enhanced, so no number lies unheld
        // between the block's values and the constant fields that follow them.
        wifi_privacy_notification_header = 2131952385;
    }

}
