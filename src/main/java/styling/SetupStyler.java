package styling;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.SetupStepConfig;

import org.apache.commons.lang3.StringUtils;

import graphics.ColorUtils;

/**
 * Applies the branding colours of the configuration (BrandingConfig) to screens: setup-wizard steps
 * (a step's own colour overrides win over the branding), their buttons, the app bar, dialogs' buttons,
 * switches and toolbar menus.
 */
public final class SetupStyler {
    /** Corner radius of a rounded button, in dp. */
    private static final float ROUND_BUTTON_RADIUS_DP = 24f;
    private static final float SQUARE_BUTTON_RADIUS_DP = 2f;

    private SetupStyler() {
    }

    /** The override when set, else the branding colour; a blank or unparsable colour gives the fallback. */
    public static int color(String override, String branding, int fallback) {
        String hex = StringUtils.isBlank(override) ? branding : override;
        if (StringUtils.isBlank(hex)) {
            return fallback;
        }
        try {
            return Color.parseColor(hex.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Colours the toolbar menu's icons and titles (BaseToolbarActivity.onCreateOptionsMenu). */
    public static void tintMenu(Menu menu, String colorHex) {
        int color = color(null, colorHex, Color.BLACK);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                item.setIcon(ColorUtils.tint(icon, color));
            }
            if (item.getTitle() != null) {
                SpannableString title = new SpannableString(item.getTitle());
                title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                item.setTitle(title);
            }
        }
    }

    /** Thumb and track of a feature switch in the "on" and "off" colours. */
    public static void applyTint(Switch switchView, int tintOnColor, int tintOffColor) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        ColorStateList tints = new ColorStateList(states, new int[]{tintOnColor, tintOffColor});
        switchView.setThumbTintList(tints);
        switchView.setTrackTintList(tints);
    }

    /** The app bar of the setup and trial screens in the branding's title background colour. */
    public static void styleAppBar(AppBarLayout appBarLayout) {
        applyAppBarStyle(appBarLayout);
    }

    public static void applyAppBarStyle(AppBarLayout appBarLayout) {
        if (appBarLayout == null) {
            return;
        }
        BrandingConfig branding = com.velledex.common.config.MoboConfigInstance.get().getGlobal().getBrandingConfig();
        appBarLayout.setBackgroundColor(color(null, branding.getSecondaryTitleBackgroundColorHex(), Color.WHITE));
        appBarLayout.setElevation(0);
    }

    /**
     * Colours the buttons of a shown dialog with the branding's dialog button colour; the flags say
     * which of the negative, neutral and positive buttons get it.
     */
    public static void applyStyle(Dialog dialog, BrandingConfig branding, boolean negative, boolean neutral,
                                  boolean positive) {
        int color = color(null, branding.getAlertDialogButtonTextColorHex(), Color.BLACK);
        if (negative) {
            colorButton(dialog, DialogInterface.BUTTON_NEGATIVE, color);
        }
        if (neutral) {
            colorButton(dialog, DialogInterface.BUTTON_NEUTRAL, color);
        }
        if (positive) {
            colorButton(dialog, DialogInterface.BUTTON_POSITIVE, color);
        }
    }

    private static void colorButton(Dialog dialog, int which, int color) {
        Button button = null;
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof android.app.AlertDialog) {
            button = ((android.app.AlertDialog) dialog).getButton(which);
        }
        if (button != null) {
            button.setTextColor(color);
        }
    }

    /** A filled button with the given colours, with round or nearly square corners. */
    public static void styleButton(GlobalConfig globalConfig, Button button, int backgroundColor, int textColor,
                                   boolean rounded) {
        float density = button.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius((rounded ? ROUND_BUTTON_RADIUS_DP : SQUARE_BUTTON_RADIUS_DP) * density);
        button.setBackground(background);
        button.setTextColor(textColor);
    }

    /** A setup step's main button: the step's colours over the branding's. */
    public static void applyButtonStyle(GlobalConfig globalConfig, SetupStepConfig step, Button button) {
        if (button == null) {
            return;
        }
        BrandingConfig branding = globalConfig.getBrandingConfig();
        int bg = color(step.getButtonBackgroundColorHexOverride(), branding.getButtonBackgroundColorHex(), Color.DKGRAY);
        int text = color(step.getButtonTextColorHexOverride(), branding.getButtonTextColorHex(), Color.WHITE);
        styleButton(globalConfig, button, bg, text, step.isButtonRounded());
    }

    /** A view behind a setup step's content in the step's (or the branding's) background colour. */
    public static void applyBackgroundStyle(GlobalConfig globalConfig, SetupStepConfig step, View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(color(step.getBackgroundColorHexOverride(),
                globalConfig.getBrandingConfig().getBackgroundColorHex(), Color.WHITE));
    }

    /** The "scroll down" arrow of a setup step in the step's (or the branding's) foreground colour. */
    public static void applyArrowStyle(GlobalConfig globalConfig, SetupStepConfig step, ImageView arrow) {
        if (arrow == null) {
            return;
        }
        arrow.setColorFilter(color(step.getForegroundColorHexOverride(),
                globalConfig.getBrandingConfig().getForegroundColorHex(), Color.BLACK));
    }

    /**
     * Styles a whole setup step: background of the root, the app bar (navigation bar colour), the
     * status bar, the main button, and the branded texts in the foreground colour.
     */
    public static void applyStepStyle(GlobalConfig globalConfig, SetupStepConfig step, Activity activity,
                                      AppBarLayout appBarLayout, View root, Button button, TextView... texts) {
        BrandingConfig branding = globalConfig.getBrandingConfig();
        applyBackgroundStyle(globalConfig, step, root);
        int barColor = color(step.getNavBarBackgroundColorHexOverride(),
                branding.getSecondaryTitleBackgroundColorHex(), Color.WHITE);
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(barColor);
        }
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setStatusBarColor(barColor);
        }
        applyButtonStyle(globalConfig, step, button);
        int foreground = color(step.getForegroundColorHexOverride(), branding.getForegroundColorHex(), Color.BLACK);
        for (TextView text : texts) {
            if (text != null) {
                text.setTextColor(foreground);
            }
        }
    }
}
