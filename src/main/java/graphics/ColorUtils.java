package graphics;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Colour helpers of the screens: whether a branding colour is dark or light (to pick dark or light
 * text, status-bar icons and logos on it) and tinting of icons.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** True when the colour's perceived luminance is below the middle (white text reads on it). */
    public static boolean isDark(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color | 0xFF000000) < 0.5;
    }

    public static boolean isLightColor(int color) {
        return !isDark(color);
    }

    /** A tinted copy of the drawable; the drawable itself (shared by other users) is left as it is. */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
