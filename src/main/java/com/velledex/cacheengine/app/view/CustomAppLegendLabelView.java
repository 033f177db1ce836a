/*
 * Draws one legend row with a colour swatch, an icon and a tooltip label, either for one installed
 * app or for a localized "others" entry. The constructors bind the child views, and every setter
 * binds them again if they are still null, so the row works whether the children exist at
 * construction or only appear later. setLegendApp gets the icon and label from PackageManager, and
 * setOthersLegend uses a loaded icon and a localized word. Both end in updateLabel, which attaches
 * the label as a tooltip and makes a plain tap show it.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.TooltipCompat;

import com.velledex.common.config.LocalizedTextConfig;

import images.ImageLoader;

import app.resources3.DrawableIds;
import app.resources3.IdRes;

public class CustomAppLegendLabelView extends RelativeLayout {
    /**
     * Tooltip text for the row, set by setLegendApp or replaced by the localized word when
     * legendVisible is true.
     */
    public String label;
    public android.view.View colorView;
    public android.widget.ImageView iconView;
    /**
     * Once true, updateLabel replaces any app label with the localized "others" word, even in
     * later setLegendApp calls.
     */
    public boolean legendVisible = false;

    public CustomAppLegendLabelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindViews();
    }

    public CustomAppLegendLabelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public CustomAppLegendLabelView(final Context context) {
        super(context);
        bindViews();
    }

    /**
     * findViewById returns null while the children are not yet attached, which is why each setter
     * checks its field and calls this again.
     */
    public final void bindViews() {
        colorView = findViewById(IdRes.v_app_col);
        iconView = (android.widget.ImageView) findViewById(IdRes.img_app_icon);
    }

    public final void updateLabel() {
        if (legendVisible) {
            label = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otherSingular.name());
        }
        // The tooltip is attached to this row.
        TooltipCompat.setTooltipText(this, label);
        // A tap triggers a long click so the tooltip is shown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.performLongClick();
            }
        });
    }

    /**
     * When visible is false only the flag changes, and the icon visibility and label stay as they
     * were.
     */
    public void setOthersLegend(final boolean visible, final String websites) {
        if (iconView == null) {
            bindViews();
        }
        legendVisible = visible;
        if (visible) {
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.loadIcon(iconView, DrawableIds.ic_app_others, websites);
            updateLabel();
        }
    }

    public void setColorHex(final String color) {
        if (colorView == null) {
            bindViews();
        }
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        colorView.setBackgroundColor(Color.parseColor(color));
    }

    public void setLegendApp(final String packageName) {
        if (iconView == null) {
            bindViews();
        }
        try {
            // Get package info from package name.
            Drawable appIcon = getContext().getPackageManager().getApplicationIcon(packageName);
            iconView.setImageDrawable(appIcon);
            // The label comes from a second PackageManager lookup made after the icon lookup, and
            // either lookup can throw NameNotFoundException.
            ApplicationInfo appInfo = getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The label is converted to a String, as getApplicationLabel may return any
            // CharSequence.
            label = String.valueOf(appInfo != null ? getContext().getPackageManager().getApplicationLabel(appInfo) : "Unknown");
        } catch (final PackageManager.NameNotFoundException e) {
            // Fall back to the default app icon.
            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            // An unknown package shows the default system app icon and uses its raw package name
            // as the tooltip text.
            label = packageName;
        }
        // Runs on both the found and the not-found path, so a row marked as "others" ends up with
        // the localized label either way.
        updateLabel();
    }
}
