package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds animation ids as int constants, one per name, the way {@link LayoutRes} holds layout ids.
 * Each value is the generated {@code R.anim} constant of the animation file of the same name: the
 * slide transitions BaseActivity applies when a screen opens (right in, left out) and closes (left
 * in, right out).
 */
public abstract class AnimIds {
    public static final int slide_left_in = R.anim.slide_left_in;
    public static final int slide_left_out = R.anim.slide_left_out;
    public static final int slide_right_in = R.anim.slide_right_in;
    public static final int slide_right_out = R.anim.slide_right_out;
}
