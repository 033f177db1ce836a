package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds preference-screen xml ids as int constants, one per name, the way {@link LayoutRes} holds
 * layout ids. Each value is the generated {@code R.xml} constant of the file of the same name.
 */
public abstract class XmlRes {
    public static final int help = R.xml.help;
    public static final int simple_data_saver_preference_fragment = R.xml.simple_data_saver_preference_fragment;
    public static final int simple_safe_web_preference_fragment = R.xml.simple_safe_web_preference_fragment;
    public static final int simple_secure_wifi_preference_fragment = R.xml.simple_secure_wifi_preference_fragment;
    public static final int simple_wifi_boost_preference_fragment = R.xml.simple_wifi_boost_preference_fragment;
    public static final int settingsfragment = R.xml.settingsfragment;
    public static final int settingsfragment_limited = R.xml.settingsfragment_limited;
    public static final int settings_secure = R.xml.settings_secure;
    public static final int settings_ztna = R.xml.settings_ztna;
}
