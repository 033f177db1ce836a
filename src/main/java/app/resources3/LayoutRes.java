package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds layout ids as int constants, one per name, the way {@link MenuIds} holds menu ids. Each value is the
 * generated {@code R.layout} constant of the layout file of the same name.
 */
public abstract class LayoutRes {
    public static final int activity_back = R.layout.activity_back;
    public static final int add_security_dialog_title = R.layout.add_security_dialog_title;
    public static final int battery_saver_disabled_dialog = R.layout.battery_saver_disabled_dialog;
    public static final int captive_portal_handler_activity = R.layout.captive_portal_handler_activity;
    public static final int mitm_warning_activity = R.layout.mitm_warning_activity;
    public static final int mitm_warning_dialog = R.layout.mitm_warning_dialog;
    public static final int mitm_warning_dialog_title = R.layout.mitm_warning_dialog_title;
    public static final int activity_home = R.layout.activity_home;
    public static final int activity_splash_simple = R.layout.activity_splash_simple;
    public static final int activity_title_and_fragment = R.layout.activity_title_and_fragment;
    public static final int activity_webview_mobo = R.layout.activity_webview_mobo;
    public static final int permission_request_dialog = R.layout.permission_request_dialog;
    public static final int vpn_prompt_activity = R.layout.vpn_prompt_activity;
    public static final int incompatability_dialog = R.layout.incompatability_dialog;
    public static final int activity_settings_main = R.layout.activity_settings_main;
    public static final int item_setting_main = R.layout.item_setting_main;
    public static final int item_setting_global = R.layout.item_setting_global;
    public static final int setup_wizard = R.layout.setup_wizard;
    public static final int setup_wizard_button = R.layout.setup_wizard_button;
    public static final int setup_wizard_input_field = R.layout.setup_wizard_input_field;
    public static final int activity_simple_icon_text = R.layout.activity_simple_icon_text;
    public static final int activity_support_request = R.layout.activity_support_request;
    public static final int add_security_dialog = R.layout.add_security_dialog;
    public static final int settings = R.layout.settings;
    public static final int simple_data_saver_activity = R.layout.simple_data_saver_activity;
    public static final int simple_safe_web_activity = R.layout.simple_safe_web_activity;
    public static final int simple_secure_wifi_activity = R.layout.simple_secure_wifi_activity;
    public static final int simple_wifi_boost_activity = R.layout.simple_wifi_boost_activity;
    public static final int subscriptions_activity = R.layout.subscriptions_activity;
    public static final int data_whitelist_update_activity = R.layout.data_whitelist_update_activity;
    public static final int dialog_title = R.layout.dialog_title;
    public static final int manage_space_activity = R.layout.manage_space_activity;
    public static final int remove_warnings_dialog = R.layout.remove_warnings_dialog;
    public static final int unsecured_wifi_network_activity = R.layout.unsecured_wifi_network_activity;
    public static final int fragment_graph_bar_chart = R.layout.fragment_graph_bar_chart;
    public static final int custom_graph_legend_label_and_col = R.layout.custom_graph_legend_label_and_col;
    public static final int custom_graph_legend_app_side = R.layout.custom_graph_legend_app_side;
    public static final int top_savers_view = R.layout.top_savers_view;
    public static final int debug_totals_row = R.layout.debug_totals_row;
    public static final int dev_option_string = R.layout.dev_option_string;
    public static final int list_header = R.layout.list_header;
    public static final int list_domain_item = R.layout.list_domain_item;
    public static final int fragment_feature_secondary = R.layout.fragment_feature_secondary;
}
