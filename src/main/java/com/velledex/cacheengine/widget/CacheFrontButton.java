package com.velledex.cacheengine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

/**
 * One feature button of the home screen (secure Wi-Fi, data saver, safe web, Wi-Fi boost): the
 * feature's icon, its title and a description line under it. The screen sets icon and title from
 * the feature UI config and colours them by whether the feature is on.
 */
public class CacheFrontButton extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView description;
    private boolean featureEnabled;

    public CacheFrontButton(Context context) {
        this(context, null);
    }

    public CacheFrontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        description = new TextView(context);
        texts.addView(title);
        texts.addView(description);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Icon, title and description in one call. */
    public void set(int iconResId, String titleText, String descriptionText) {
        setIcon(iconResId);
        title.setText(titleText);
        setDescription(descriptionText);
    }

    public void setIcon(int iconResId) {
        icon.setImageResource(iconResId);
    }

    /** An empty description hides the line. */
    public void setDescription(String descriptionText) {
        description.setText(descriptionText);
        description.setVisibility(descriptionText == null || descriptionText.isEmpty() ? GONE : VISIBLE);
    }

    /** The background as a colour in hex ("#RRGGBB"), as the branding config gives it. */
    public void setBackgroundColor(String colorHex) {
        setBackgroundColor(Color.parseColor(colorHex));
    }

    /** Enabled features show their title in the branding's feature name colour, others in its disabled status colour. */
    public void setTitleColor(boolean enabled) {
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        title.setTextColor(Color.parseColor(enabled ? branding.getFeatureHighlightNameTextColHex()
                : branding.getStatusDisabledColorHex()));
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public CharSequence getTitle() {
        return title.getText();
    }

    public CharSequence getDescription() {
        return description.getText();
    }
}
