package app.icons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import graphics.ColorUtils;

/**
 * Puts a drawable resource, tinted with a branding colour, on a view: the icons of the feature
 * pages' values and the backgrounds of their graph toggle.
 */
public final class IconLoader {

    private IconLoader() {
    }

    /** Shows the drawable in the image view, tinted with the colour (a hex string Color.parseColor reads). */
    public static void setIcon(ImageView view, int drawableRes, String colorHex) {
        if (view == null) {
            return;
        }
        view.setImageDrawable(tinted(view, drawableRes, colorHex));
    }

    /** Makes the drawable, tinted with the colour, the view's background. */
    public static void setBackground(View view, int drawableRes, String colorHex) {
        if (view == null) {
            return;
        }
        view.setBackground(tinted(view, drawableRes, colorHex));
    }

    private static Drawable tinted(View view, int drawableRes, String colorHex) {
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
        if (drawable == null) {
            return null;
        }
        // The tint goes on a mutated copy, so other users of the same resource keep their colour.
        return ColorUtils.tint(drawable, Color.parseColor(colorHex));
    }
}
