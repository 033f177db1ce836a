package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.velledex.cacheengine.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * A helper class to apply overlays to surface colors in order to indicate elevation.
 */
public class ElevationOverlay {
    /** Alpha applied to the overlay accent color. */
    public static final int overlayAlpha = (int) Math.round(5.1000000000000005);
    /**
     * All five fields are fixed at construction and are never re-read from the theme.
     */
    public final boolean enabled;
    public final int overlayColor;
    public final int overlayAccentColor;
    public final int surfaceColor;
    public final float displayDensity;


    /**
     * Theme attributes are read once here. Missing colors fall back to TRANSPARENT and a missing
     * enabled flag falls back to false.
     */
    public ElevationOverlay(Context context){
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled,false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor,Color.TRANSPARENT),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor,Color.TRANSPARENT),
                MaterialColors.getColor(context, R.attr.colorSurface,Color.TRANSPARENT),
                context.getResources().getDisplayMetrics().density);
    }

    /** Calculates the overlay alpha fraction with the given elevation. */
    public float calculateOverlayAlpha(float elevation) {
        // Non-positive density or elevation means no overlay, so the surface color comes back with
        // only the alpha step applied. This also keeps log1p away from a zero divisor.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }
        // Elevation is turned into dp first, then the percent grows with the log of it. For
        // example, 1 dp gives 4.5 * ln 2 + 2 ≈ 5.12%, which is 0.0512. The cap at 1 only applies
        // once log1p passes about 21.8, so real elevations stay far below it.
        return Math.min((4.5f * (float) Math.log1p(elevation / displayDensity) + 2) / 100f, 1f);
    }

    /**
     * Overlays the given {@code color} with an alpha determined by the given {@code elevation}.
     *
     * @param overlayColor The initial color value to apply overlays to.
     * @param elevation The elevation in pixels of the surface the {@code overlayColor} will be used on.
     */
    public int compositeOverlay(int overlayColor, float elevation) {
        // The fraction is computed before the color is changed, because it also decides whether
        // the accent step runs.
        float overlay = calculateOverlayAlpha(elevation);
        // The caller's alpha is kept here so it can be put back after the opaque blend steps.
        int alpha = Color.alpha(overlayColor);

        // Remove the alpha channel. This way we can save it and re-apply it at the very end
        // of alpha compositing
        overlayColor = ColorUtils.setAlphaComponent(overlayColor, 0xFF);

        // Blends the fixed overlay color over the opaque input by the elevation fraction. A
        // fraction of 0 leaves the input as it was.
        overlayColor = MaterialColors.layer(overlayColor, this.overlayColor, overlay);
        // The accent layer is skipped at zero elevation and when no accent is themed, because
        // TRANSPARENT is the default the Context constructor uses for a missing attribute.
        if (overlay > 0.0f && overlayAccentColor != Color.TRANSPARENT) {
            overlayColor = MaterialColors.layer(overlayColor, ColorUtils.setAlphaComponent(this.overlayAccentColor, overlayAlpha));
        }
        // Puts back the alpha saved from the input, so the result's opacity always equals the
        // input's.
        return ColorUtils.setAlphaComponent(overlayColor, alpha);
    }

    /**
     * Applies overlays to a {@code colorSurface} to reflect the given {@code elevation}, if a
     * number of conditions are met:
     *
     * <ul>
     *   <li>If the {@code elevationOverlayEnabled} attribute in the current theme is set to
     *       {@code true}.
     *   <li>If the {@code colorSurface} is equivalent to the {@code colorSurface} value in the
     *       current theme.
     * </ul>
     *
     * <p>Once the conditions have been met, a color to represent the surface will be calculated and
     * returned, otherwise the provided {@code colorSurface} is returned.
     *
     * @param colorSurface The surface color that overlays may be applied to.
     * @param elevation The elevation in pixels that will determine what opacity the overlay will
     *     have.
     */
    public int compositeOverlayIfNeeded(int colorSurface, float elevation) {
        // Both conditions must hold. Any other color, or a disabled theme, is returned unchanged
        // with its own alpha.
        return enabled && isSurfaceColor(colorSurface)
                ? compositeOverlay(colorSurface, elevation)
                : colorSurface;
    }

    /**
     * Convenience method for calling {@link #compositeOverlayIfNeeded(int, float)} against the
     * {@code colorSurface} value in the current theme.
     */
    public int compositeSurfaceOverlay(float elevation) {
        // Uses the surface color read at construction, not the current theme.
        return compositeOverlayIfNeeded(surfaceColor, elevation);
    }

    /**
     * Returns whether the {@code ?attr/elevationOverlayEnabled} value in the current theme is set to
     * true. If {@code false}, {@link #compositeOverlayIfNeeded} will not apply any overlays.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true if the {@code colorSurface} attribute in the current theme maps to the given
     * color.
     */
    public final boolean isSurfaceColor(int color) {
        // The alpha is forced before comparing, so the match depends only on this adjusted value
        // being exactly equal to the stored surface color.
        color = ColorUtils.setAlphaComponent(color, 0xFF);
        return color == surfaceColor;
    }

    /**
     * Values are stored as given, with no checks. A density of 0 or less turns every overlay off
     * through calculateOverlayAlpha.
     */
    public ElevationOverlay(
            boolean enabled,
            int overlayColor,
            int overlayAccentColor,
            int surfaceColor,
            float displayDensity) {

        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.overlayAccentColor = overlayAccentColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

}
