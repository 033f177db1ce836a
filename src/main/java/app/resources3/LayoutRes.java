package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds layout ids as int constants, one per name, the way {@link MenuIds} holds menu ids. Each value is the
 * generated {@code R.layout} constant of the layout file of the same name.
 */
public abstract class LayoutRes {
    public static final int activity_back = R.layout.activity_back;
    public static final int activity_home = R.layout.activity_home;
    public static final int activity_splash_simple = R.layout.activity_splash_simple;
}
