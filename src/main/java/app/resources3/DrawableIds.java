/*
 * Maps each drawable name to a fixed int identifier through public static final fields, so other
 * code passes a named constant instead of a bare number. The class holds no state beyond these
 * constants and has no methods, and its members are read as DrawableIds.name. Every value is a
 * constant expression, so javac copies it into each class that reads it, and a changed value
 * reaches those classes only after they are recompiled. Values rise strictly in declaration order
 * and none repeats, with four numbers inside the range left unused.
 */
package app.resources3;

/**
 * Being abstract with no declared constructor, the class cannot be created with new; only its
 * implicit constructor exists, and a subclass would read the same constants through its own name
 * without adding anything.
 */
public abstract class DrawableIds {
    /**
     * First and lowest value, 2131230838. Each later field is normally one more than the field
     * above it. For example, abc_vector_test comes 85 fields later and holds 2131230838 plus 85,
     * which is 2131230923. That count drifts only at the skipped numbers noted further down.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230838;
    public static final int abc_action_bar_item_background_material = 2131230839;
    public static final int abc_btn_borderless_material = 2131230840;
    public static final int abc_btn_check_material = 2131230841;
    public static final int abc_btn_check_material_anim = 2131230842;
    /**
     * Fields whose names differ only by a numeric suffix, like this 000 and 015 pair, are separate
     * constants with adjacent values, 2131230843 and 2131230844. Nothing here links them, so code
     * that needs both must name each one.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230843;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230844;
    public static final int abc_btn_colored_material = 2131230845;
    public static final int abc_btn_default_mtrl_shape = 2131230846;
    public static final int abc_btn_radio_material = 2131230847;
    public static final int abc_btn_radio_material_anim = 2131230848;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230849;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230850;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230851;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230852;
    public static final int abc_cab_background_internal_bg = 2131230853;
    public static final int abc_cab_background_top_material = 2131230854;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230855;
    public static final int abc_control_background_material = 2131230856;
    public static final int abc_dialog_material_background = 2131230857;
    public static final int abc_edit_text_material = 2131230858;
    public static final int abc_ic_ab_back_material = 2131230859;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230860;
    public static final int abc_ic_clear_material = 2131230861;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230862;
    public static final int abc_ic_go_search_api_material = 2131230863;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230864;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230865;
    public static final int abc_ic_menu_overflow_material = 2131230866;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230867;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230868;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230869;
    public static final int abc_ic_search_api_material = 2131230870;
    /**
     * Full and half star fields come in 16dp, 36dp and 48dp names, six distinct values from
     * 2131230871 to 2131230876. The size appears only in the name and cannot be computed from the
     * value.
     */
    public static final int abc_ic_star_black_16dp = 2131230871;
    public static final int abc_ic_star_black_36dp = 2131230872;
    public static final int abc_ic_star_black_48dp = 2131230873;
    public static final int abc_ic_star_half_black_16dp = 2131230874;
    public static final int abc_ic_star_half_black_36dp = 2131230875;
    public static final int abc_ic_star_half_black_48dp = 2131230876;
    public static final int abc_ic_voice_search_api_material = 2131230877;
    public static final int abc_item_background_holo_dark = 2131230878;
    public static final int abc_item_background_holo_light = 2131230879;
    public static final int abc_list_divider_material = 2131230880;
    public static final int abc_list_divider_mtrl_alpha = 2131230881;
    public static final int abc_list_focused_holo = 2131230882;
    public static final int abc_list_longpressed_holo = 2131230883;
    public static final int abc_list_pressed_holo_dark = 2131230884;
    public static final int abc_list_pressed_holo_light = 2131230885;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230886;
    public static final int abc_list_selector_background_transition_holo_light = 2131230887;
    public static final int abc_list_selector_disabled_holo_dark = 2131230888;
    public static final int abc_list_selector_disabled_holo_light = 2131230889;
    public static final int abc_list_selector_holo_dark = 2131230890;
    public static final int abc_list_selector_holo_light = 2131230891;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230892;
    public static final int abc_popup_background_mtrl_mult = 2131230893;
    public static final int abc_ratingbar_indicator_material = 2131230894;
    public static final int abc_ratingbar_material = 2131230895;
    public static final int abc_ratingbar_small_material = 2131230896;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230897;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230898;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230899;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230900;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230901;
    public static final int abc_seekbar_thumb_material = 2131230902;
    public static final int abc_seekbar_tick_mark_material = 2131230903;
    public static final int abc_seekbar_track_material = 2131230904;
    public static final int abc_spinner_mtrl_am_alpha = 2131230905;
    public static final int abc_spinner_textfield_background_material = 2131230906;
    public static final int abc_switch_thumb_material = 2131230907;
    public static final int abc_switch_track_mtrl_alpha = 2131230908;
    public static final int abc_tab_indicator_material = 2131230909;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230910;
    public static final int abc_text_cursor_material = 2131230911;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230912;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230913;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230914;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230915;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230916;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230917;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230918;
    public static final int abc_textfield_default_mtrl_alpha = 2131230919;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230920;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230921;
    public static final int abc_textfield_search_material = 2131230922;
    /**
     * Holds 2131230923, the last of the abc_ prefixed run that began at the top. The next field,
     * action_about, continues at 2131230924 with no break.
     */
    public static final int abc_vector_test = 2131230923;
    /**
     * Because these are compile-time constants with distinct values, any of them may be a case
     * label in a switch over an int. Two fields sharing a value would make such a switch fail to
     * compile, so a new field needs a number no field here holds.
     */
    public static final int action_about = 2131230924;
    public static final int add = 2131230925;
    public static final int admob_close_button_black_circle_white_cross = 2131230926;
    public static final int admob_close_button_white_circle_black_cross = 2131230927;
    public static final int app_logo_darkbg = 2131230928;
    public static final int app_logo_lightbg = 2131230929;
    public static final int arrows = 2131230930;
    public static final int avd_hide_password = 2131230931;
    public static final int avd_show_password = 2131230932;
    public static final int background_gradient = 2131230933;
    public static final int bg_text_underline = 2131230934;
    public static final int bond_wifi_wifi = 2131230935;
    public static final int btn_checkbox_checked_mtrl = 2131230936;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230937;
    public static final int btn_checkbox_unchecked_mtrl = 2131230938;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230939;
    /**
     * State fields sit beside their transition fields. btn_radio_off_mtrl holds 2131230940,
     * btn_radio_on_mtrl holds 2131230942, and the off-to-on transition holds 2131230941 between
     * them. The class does not tie a state to its transition, so callers pick each id by name.
     */
    public static final int btn_radio_off_mtrl = 2131230940;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230941;
    public static final int btn_radio_on_mtrl = 2131230942;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230943;
    public static final int button_border = 2131230944;
    public static final int button_rectangle_selector = 2131230945;
    public static final int button_text_color_selector = 2131230946;
    public static final int cell_tower = 2131230947;
    public static final int cell_wifi = 2131230948;
    public static final int cell_wifi_bonding = 2131230949;
    public static final int check = 2131230950;
    public static final int circle = 2131230951;
    public static final int clock = 2131230952;
    public static final int close_toolbar_white = 2131230953;
    public static final int common_full_open_on_phone = 2131230954;
    /**
     * This run of eighteen fields holds 2131230955 through 2131230972 in order, one value per
     * name. Each dark, light, focused, normal, disabled and background variant is its own
     * constant, and none is derived from another.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230955;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230956;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230957;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230958;
    public static final int common_google_signin_btn_icon_disabled = 2131230959;
    public static final int common_google_signin_btn_icon_light = 2131230960;
    public static final int common_google_signin_btn_icon_light_focused = 2131230961;
    public static final int common_google_signin_btn_icon_light_normal = 2131230962;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230963;
    public static final int common_google_signin_btn_text_dark = 2131230964;
    public static final int common_google_signin_btn_text_dark_focused = 2131230965;
    public static final int common_google_signin_btn_text_dark_normal = 2131230966;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230967;
    public static final int common_google_signin_btn_text_disabled = 2131230968;
    public static final int common_google_signin_btn_text_light = 2131230969;
    public static final int common_google_signin_btn_text_light_focused = 2131230970;
    public static final int common_google_signin_btn_text_light_normal = 2131230971;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230972;
    public static final int content_save = 2131230973;
    public static final int curved_corners = 2131230974;
    public static final int curved_corners_disabled = 2131230975;
    public static final int curved_corners_pressed = 2131230976;
    public static final int curved_corners_selector = 2131230977;
    public static final int data_saver_off = 2131230978;
    public static final int data_saver_on = 2131230979;
    public static final int data_saver_vise = 2131230980;
    /**
     * dbltap, dbltap_off and dbltap_on are three distinct values, 2131230981 to 2131230983. The
     * base name is not an alias for either of the other two.
     */
    public static final int dbltap = 2131230981;
    public static final int dbltap_off = 2131230982;
    public static final int dbltap_on = 2131230983;
    public static final int design_fab_background = 2131230984;
    public static final int design_ic_visibility = 2131230985;
    public static final int design_ic_visibility_off = 2131230986;
    public static final int design_password_eye = 2131230987;
    public static final int design_snackbar_background = 2131230988;
    public static final int dialogcorner = 2131230989;
    public static final int feature_round_rect = 2131230990;
    public static final int fingerprint_dialog_error_to_fp = 2131230991;
    public static final int fingerprint_dialog_fp_to_error = 2131230992;
    public static final int gears = 2131230993;
    public static final int googleg_disabled_color_18 = 2131230994;
    public static final int googleg_standard_color_18 = 2131230995;
    public static final int graph_optimize_legend_app_round_background = 2131230996;
    public static final int graph_optimize_legend_others = 2131230997;
    public static final int graph_toggle_background_active = 2131230998;
    public static final int graph_toggle_background_both = 2131230999;
    public static final int hotspots_protected_circle = 2131231000;
    /**
     * ic_action_accept opens the ic_ prefixed run at 2131231001. That run continues down to
     * ic_ztna_secondary_black and contains the first two skipped numbers.
     */
    public static final int ic_action_accept = 2131231001;
    public static final int ic_action_back = 2131231002;
    public static final int ic_action_back_dark = 2131231003;
    public static final int ic_action_back_outline = 2131231004;
    public static final int ic_action_back_thin_black = 2131231005;
    public static final int ic_action_cancel = 2131231006;
    public static final int ic_action_clear = 2131231007;
    public static final int ic_action_collapse = 2131231008;
    public static final int ic_action_expand = 2131231009;
    public static final int ic_action_info = 2131231010;
    public static final int ic_action_more_horiz = 2131231011;
    public static final int ic_action_more_vert = 2131231012;
    public static final int ic_action_next_item = 2131231013;
    public static final int ic_action_previous = 2131231014;
    public static final int ic_action_previous_item_white = 2131231015;
    public static final int ic_action_search = 2131231016;
    public static final int ic_action_settings = 2131231017;
    public static final int ic_action_vpn_key = 2131231018;
    public static final int ic_action_warning = 2131231019;
    public static final int ic_app_others = 2131231020;
    public static final int ic_apps_black = 2131231021;
    public static final int ic_arrow_back_black = 2131231022;
    public static final int ic_arrow_back_white = 2131231023;
    public static final int ic_arrow_down_24dp = 2131231024;
    public static final int ic_arrow_downward_black = 2131231025;
    public static final int ic_arrow_forward_tmo_color = 2131231026;
    public static final int ic_asdk_toolbar_back = 2131231027;
    public static final int ic_asdk_toolbar_close = 2131231028;
    public static final int ic_bond_performance = 2131231029;
    public static final int ic_bond_sub_icon = 2131231030;
    public static final int ic_bottom_bar_block_black = 2131231031;
    public static final int ic_bottom_bar_optimize_black = 2131231032;
    public static final int ic_bottom_bar_secure_wifi_black = 2131231033;
    public static final int ic_bottom_bar_wifi_boost_black = 2131231034;
    public static final int ic_bottom_bar_ztna_black = 2131231035;
    /**
     * Each call action has a plain field and a _low field, such as ic_call_answer at 2131231036
     * and ic_call_answer_low at 2131231037. They are unrelated ints as far as this class goes, so
     * choosing between them is left to the caller.
     */
    public static final int ic_call_answer = 2131231036;
    public static final int ic_call_answer_low = 2131231037;
    public static final int ic_call_answer_video = 2131231038;
    public static final int ic_call_answer_video_low = 2131231039;
    public static final int ic_call_decline = 2131231040;
    public static final int ic_call_decline_low = 2131231041;
    public static final int ic_cancel = 2131231042;
    public static final int ic_check = 2131231043;
    public static final int ic_clear_circle = 2131231044;
    public static final int ic_clock = 2131231045;
    public static final int ic_clock_black_24dp = 2131231046;
    public static final int ic_data_black = 2131231047;
    public static final int ic_data_usage_black = 2131231048;
    public static final int ic_fingerprint = 2131231049;
    public static final int ic_fingerprint_24 = 2131231050;
    public static final int ic_fingerprint_no_bg = 2131231051;
    public static final int ic_graph_compiling_black = 2131231052;
    public static final int ic_home_black = 2131231053;
    public static final int ic_items_blocked_black = 2131231054;
    public static final int ic_items_scanned = 2131231055;
    public static final int ic_keyboard_black_24dp = 2131231056;
    /**
     * ic_launcher, ic_launcher_background and ic_launcher_foreground are three separate ids,
     * 2131231057 to 2131231059. Reading the base field never yields either of the other two.
     */
    public static final int ic_launcher = 2131231057;
    public static final int ic_launcher_background = 2131231058;
    public static final int ic_launcher_foreground = 2131231059;
    /**
     * First skip: ic_launcher_foreground holds 2131231059 and this field holds 2131231061, so no
     * field carries 2131231060. From here on, each value is one more than counting fields from the
     * top would give.
     */
    public static final int ic_list_add = 2131231061;
    public static final int ic_location = 2131231062;
    public static final int ic_lock = 2131231063;
    public static final int ic_m3_chip_check = 2131231064;
    public static final int ic_m3_chip_checked_circle = 2131231065;
    public static final int ic_m3_chip_close = 2131231066;
    /**
     * ic_m3_chip_checked_circle at 2131231065 and ic_mtrl_chip_checked_circle at 2131231069 are
     * separate entries. Selecting one by name never falls back to the other.
     */
    public static final int ic_mtrl_checked_circle = 2131231067;
    public static final int ic_mtrl_chip_checked_black = 2131231068;
    public static final int ic_mtrl_chip_checked_circle = 2131231069;
    public static final int ic_mtrl_chip_close_circle = 2131231070;
    public static final int ic_notification_swf = 2131231071;
    public static final int ic_notify_silhouette = 2131231072;
    public static final int ic_notify_vpn = 2131231073;
    public static final int ic_optimize_black = 2131231074;
    public static final int ic_pin_oops = 2131231075;
    public static final int ic_round_arrow_back_96 = 2131231076;
    public static final int ic_secure_wifi_black = 2131231077;
    public static final int ic_security_black_24dp = 2131231078;
    /**
     * Second skip: 2131231079 and 2131231080 are unused, so this field holds 2131231081, three
     * above ic_security_black_24dp. The running offset from the plain field count grows to three.
     */
    public static final int ic_sheet_header = 2131231081;
    public static final int ic_stat_notifications = 2131231082;
    public static final int ic_status_disabled = 2131231083;
    public static final int ic_status_enabled_not_running = 2131231084;
    public static final int ic_status_on = 2131231085;
    public static final int ic_status_warning = 2131231086;
    public static final int ic_user_smile = 2131231087;
    public static final int ic_videos_optimized_black = 2131231088;
    public static final int ic_web_black = 2131231089;
    public static final int ic_wifi_accelerated_black = 2131231090;
    public static final int ic_wifi_deadzone_black = 2131231091;
    public static final int ic_ztna_primary_black = 2131231092;
    public static final int ic_ztna_secondary_black = 2131231093;
    public static final int icon_wifi_privacy = 2131231094;
    public static final int icon_wifi_privacy_silhouette = 2131231095;
    public static final int item_background = 2131231096;
    public static final int join_dude_satisfied = 2131231097;
    public static final int m3_appbar_background = 2131231098;
    public static final int m3_popupmenu_background_overlay = 2131231099;
    public static final int m3_radiobutton_ripple = 2131231100;
    public static final int m3_selection_control_ripple = 2131231101;
    public static final int m3_tabs_background = 2131231102;
    public static final int m3_tabs_line_indicator = 2131231103;
    public static final int m3_tabs_rounded_line_indicator = 2131231104;
    public static final int m3_tabs_transparent_background = 2131231105;
    public static final int material_cursor_drawable = 2131231106;
    public static final int material_ic_calendar_black_24dp = 2131231107;
    public static final int material_ic_clear_black_24dp = 2131231108;
    public static final int material_ic_edit_black_24dp = 2131231109;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231110;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231111;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231112;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231113;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231114;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231115;
    public static final int mtrl_dialog_background = 2131231116;
    public static final int mtrl_dropdown_arrow = 2131231117;
    public static final int mtrl_ic_arrow_drop_down = 2131231118;
    public static final int mtrl_ic_arrow_drop_up = 2131231119;
    public static final int mtrl_ic_cancel = 2131231120;
    public static final int mtrl_ic_error = 2131231121;
    public static final int mtrl_navigation_bar_item_background = 2131231122;
    public static final int mtrl_popupmenu_background = 2131231123;
    public static final int mtrl_popupmenu_background_overlay = 2131231124;
    public static final int mtrl_tabs_default_indicator = 2131231125;
    public static final int navigation_empty_icon = 2131231126;
    public static final int navigation_refresh = 2131231127;
    /**
     * Fourteen notification_ prefixed fields hold 2131231128 to 2131231141 with no gap. Names such
     * as notification_bg, notification_bg_normal and notification_bg_normal_pressed stay distinct
     * values, not one value shared by prefix.
     */
    public static final int notification_action_background = 2131231128;
    public static final int notification_background = 2131231129;
    public static final int notification_bg = 2131231130;
    public static final int notification_bg_low = 2131231131;
    public static final int notification_bg_low_normal = 2131231132;
    public static final int notification_bg_low_pressed = 2131231133;
    public static final int notification_bg_normal = 2131231134;
    public static final int notification_bg_normal_pressed = 2131231135;
    public static final int notification_icon_background = 2131231136;
    public static final int notification_oversize_large_icon_bg = 2131231137;
    public static final int notification_template_icon_bg = 2131231138;
    public static final int notification_template_icon_low_bg = 2131231139;
    public static final int notification_tile_bg = 2131231140;
    public static final int notify_panel_notification_icon_bg = 2131231141;
    public static final int pin_cursor = 2131231142;
    public static final int preference_list_divider_material = 2131231143;
    public static final int progress_drawable = 2131231144;
    public static final int promo_text_background = 2131231145;
    public static final int rect_white_fill_dark_border = 2131231146;
    public static final int rectangle = 2131231147;
    public static final int rectangle_textview = 2131231148;
    public static final int round_shape_button = 2131231149;
    public static final int round_shape_button_fully_round_sides = 2131231150;
    public static final int rounded_dialog = 2131231151;
    public static final int rounded_textview = 2131231152;
    public static final int safe_web_bug = 2131231153;
    public static final int safe_web_files = 2131231154;
    public static final int safe_web_off = 2131231155;
    public static final int safe_web_on = 2131231156;
    public static final int sdk_nal_header_image = 2131231157;
    /**
     * secure_wifi at 2131231158 and securewifi at 2131231163 differ only by the underscore.
     * Mistyping one for the other still compiles and selects the other entry without any error.
     */
    public static final int secure_wifi = 2131231158;
    public static final int secure_wifi_off = 2131231159;
    public static final int secure_wifi_on = 2131231160;
    public static final int secure_wifi_protected = 2131231161;
    public static final int secure_wifi_wifi = 2131231162;
    public static final int securewifi = 2131231163;
    public static final int seekbar_progress_drawable = 2131231164;
    public static final int sharp_corner = 2131231165;
    public static final int simple_button_border = 2131231166;
    public static final int simple_button_off = 2131231167;
    public static final int simple_button_on = 2131231168;
    public static final int simple_circle = 2131231169;
    public static final int spinner_border = 2131231170;
    public static final int splash_background = 2131231171;
    /**
     * Third skip: 2131231172 is unused between splash_background and this field. That brings the
     * total offset to four.
     */
    public static final int test_custom_background = 2131231173;
    public static final int tmobile_logo = 2131231174;
    /**
     * toggle_active_background at 2131231175 is a different value from
     * graph_toggle_background_active at 2131230998, although the names share words. The same holds
     * for toggle_both_background and graph_toggle_background_both.
     */
    public static final int toggle_active_background = 2131231175;
    public static final int toggle_both_background = 2131231176;
    public static final int tooltip_frame_dark = 2131231177;
    public static final int tooltip_frame_light = 2131231178;
    public static final int user_satisfied_icon = 2131231179;
    public static final int white_divider = 2131231180;
    /**
     * Last and highest value. The table spans 2131230838 to 2131231181, 344 numbers of which 340
     * are used by fields. Without the four skips, counting 340 fields from 2131230838 would end at
     * 2131231177. A field added here with a higher unused number keeps the listing sorted by
     * value.
     */
    public static final int your_ad_here = 2131231181;
}
