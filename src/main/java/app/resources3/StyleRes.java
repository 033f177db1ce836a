package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds style ids as int constants, one per name, the way {@link LayoutRes} holds layout ids. Each
 * value is the generated {@code R.style} constant of the same name.
 */
public abstract class StyleRes {
    public static final int myDialog = R.style.myDialog;
}
