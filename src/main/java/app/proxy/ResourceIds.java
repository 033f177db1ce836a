package app.proxy;

/**
 * Fixed integer identifiers kept as constants. Each value must equal the id it is looked up by;
 * changing one breaks the lookup silently, with no compile error.
 */
public abstract class ResourceIds {
    /**
     * The values are in ascending order of name groups; new entries need their exact matching ids,
     * not the next free number.
     */
    public static final int LinearLayout1= 2131361797;

    public static final int TableLayout1= 2131361810;

    public static final int action_bar= 2131361851;

    public static final int action_bar_activity_content= 2131361852;

    public static final int action_bar_container= 2131361853;

    public static final int action_bar_root= 2131361854;

    public static final int action_bar_spinner= 2131361855;

    public static final int action_bar_subtitle= 2131361856;

    public static final int action_bar_title= 2131361857;

    public static final int action_container= 2131361859;

    public static final int action_context_bar= 2131361860;

    public static final int action_divider= 2131361862;

    public static final int action_image= 2131361864;

    public static final int action_menu_divider= 2131361866;

    public static final int action_menu_presenter= 2131361867;

    public static final int action_mode_bar= 2131361868;

    public static final int action_mode_bar_stub= 2131361869;

    public static final int action_mode_close_button= 2131361870;

    public static final int action_text= 2131361879;

    public static final int actions= 2131361880;

    public static final int activity_chooser_view_content= 2131361884;

    public static final int add= 2131361885;

    public static final int alertTitle= 2131361899;

    public static final int async= 2131361921;

    public static final int blocking= 2131361940;

    public static final int bottom= 2131361946;

    public static final int btnApk= 2131361966;

    public static final int btnConnMan= 2131361968;

    public static final int btnDisable= 2131361969;

    public static final int btnEnable= 2131361970;

    public static final int btnGlobal= 2131361971;

    public static final int btnHTCOne= 2131361972;

    public static final int btnProperties= 2131361974;

    public static final int btnReassociate= 2131361975;

    public static final int btnSQLite= 2131361976;

    public static final int btnSecure= 2131361977;

    public static final int btnShow= 2131361978;

    public static final int btnWifiConfig2= 2131361981;

    public static final int btnWifiConfig3= 2131361982;

    public static final int buttonPanel= 2131361989;

    public static final int checkbox= 2131362021;

    public static final int chronometer= 2131362029;

    public static final int content= 2131362053;

    public static final int contentPanel= 2131362054;

    public static final int custom= 2131362063;

    public static final int customPanel= 2131362064;

    public static final int decor_content_parent= 2131362085;

    public static final int default_activity_button= 2131362086;

    public static final int editAddress= 2131362145;

    public static final int editExclusion= 2131362148;

    public static final int editPort= 2131362151;

    public static final int edit_query= 2131362152;

    public static final int end= 2131362156;

    public static final int expand_activities_button= 2131362164;

    public static final int expanded_menu= 2131362165;

    public static final int forever= 2131362197;

    public static final int group_divider= 2131362219;

    public static final int home= 2131362229;

    public static final int icon= 2131362233;

    public static final int icon_group= 2131362235;

    public static final int image= 2131362240;

    public static final int info= 2131362259;

    public static final int italic= 2131362268;

    public static final int left= 2131362278;

    public static final int line1= 2131362287;

    public static final int line3= 2131362288;

    public static final int listMode= 2131362294;

    public static final int list_item= 2131362296;

    public static final int message= 2131362349;

    public static final int multiply= 2131362387;

    public static final int none= 2131362410;

    public static final int normal= 2131362411;

    public static final int notification_background= 2131362414;

    public static final int notification_main_column= 2131362415;

    public static final int notification_main_column_container= 2131362416;

    public static final int parentPanel= 2131362447;

    public static final int progress_circular= 2131362483;

    public static final int progress_horizontal= 2131362484;

    public static final int radio= 2131362494;

    public static final int right= 2131362512;

    public static final int right_icon= 2131362514;

    public static final int right_side= 2131362515;

    public static final int screen= 2131362526;

    public static final int scrollIndicatorDown= 2131362528;

    public static final int scrollIndicatorUp= 2131362529;

    public static final int scrollView= 2131362530;

    public static final int search_badge= 2131362541;

    public static final int search_bar= 2131362542;

    public static final int search_button= 2131362543;

    public static final int search_close_btn= 2131362544;

    public static final int search_edit_frame= 2131362545;

    public static final int search_go_btn= 2131362546;

    public static final int search_mag_icon= 2131362547;

    public static final int search_plate= 2131362548;

    public static final int search_src_text= 2131362549;

    public static final int search_voice_btn= 2131362550;

    public static final int select_dialog_listview= 2131362576;

    public static final int shortcut= 2131362602;

    public static final int spacer= 2131362651;

    public static final int split_action_bar= 2131362656;

    public static final int src_atop= 2131362663;

    public static final int src_in= 2131362664;

    public static final int src_over= 2131362665;

    public static final int start= 2131362667;

    public static final int submenuarrow= 2131362682;

    public static final int submit_area= 2131362683;

    public static final int tabMode= 2131362692;

    public static final int tableRow1= 2131362693;

    public static final int tableRow2= 2131362694;

    public static final int tableRow3= 2131362695;

    public static final int tag_transition_group= 2131362705;

    public static final int tag_unhandled_key_event_manager= 2131362706;

    public static final int tag_unhandled_key_listeners= 2131362707;

    public static final int text= 2131362716;

    public static final int text2= 2131362717;

    public static final int textMethod= 2131362730;

    public static final int textSpacerNoButtons= 2131362731;

    public static final int textSpacerNoTitle= 2131362732;

    public static final int time= 2131362784;

    public static final int title= 2131362787;

    public static final int titleDividerNoCustom= 2131362788;

    public static final int title_template= 2131362789;

    public static final int top= 2131362801;

    public static final int topPanel= 2131362802;

    public static final int uniform= 2131362869;

    public static final int up= 2131362871;

    public static final int wrap_content= 2131362952;
}
