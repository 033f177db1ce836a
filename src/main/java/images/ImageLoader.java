package images;

import android.widget.ImageView;

/** Puts icons into the legends of the usage charts. */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Shows the icon for a group of sites: the given drawable, described by the sites it stands
     * for (for accessibility and tooltips).
     */
    public static void loadIcon(ImageView view, int iconResId, String description) {
        view.setImageResource(iconResId);
        view.setContentDescription(description);
    }
}
