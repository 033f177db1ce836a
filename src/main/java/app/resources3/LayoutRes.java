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
    public static final int setup_wizard = R.layout.setup_wizard;
    public static final int setup_wizard_button = R.layout.setup_wizard_button;
    public static final int setup_wizard_input_field = R.layout.setup_wizard_input_field;
}
