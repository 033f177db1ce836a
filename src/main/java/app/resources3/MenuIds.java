/*
 * Maps twelve menu names to int constants 2131623936 through 2131623947 with no number skipped.
 * The fields are not in value order: the three activity_ fields, 2131623938 to 2131623940, come
 * before the two actions_ fields, which hold the lowest two values.
 */
package app.resources3;

public abstract class MenuIds {
    public static final int activity_cachefront = 2131623938;
    public static final int activity_debug = 2131623939;
    public static final int activity_home = 2131623940;
    public static final int actions_toolbar_menu = 2131623936;
    public static final int actions_toolbar_menu_close_24 = 2131623937;
    public static final int do_not_warn_list_menu = 2131623941;
    public static final int fallback_login_toolbar_menu = 2131623942;
    public static final int forgot_password_toolbar_menu = 2131623943;
    public static final int help_only = 2131623944;
    public static final int pr_only = 2131623945;
    public static final int signup_toolbar_menu = 2131623946;
    public static final int web = 2131623947;
}
