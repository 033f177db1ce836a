package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds colour ids as int constants, one per name, the way {@link LayoutRes} holds layout ids. Each
 * value is the generated {@code R.color} constant of the same name.
 */
public abstract class ColorIds {
    public static final int transparent = R.color.transparent;
    public static final int gray_margin_color = R.color.gray_margin_color;
}
