package tint;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

/** Colours an image view's drawable. */
public final class TintUtils {
    private TintUtils() {
    }

    /** Tints the view's image with one colour; a missing view is left alone. */
    public static void tint(ImageView view, int color) {
        if (view != null) {
            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
        }
    }
}
