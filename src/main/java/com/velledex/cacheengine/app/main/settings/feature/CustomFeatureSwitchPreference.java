/*
 * A settings row that shows a feature name, a status line and a switch, with optional colors for
 * the text, the divider line and the switch tint. Each setter stores its value in a field and,
 * when the row's views are already bound, pushes it to them at once. getView finds the views again
 * on every bind and replays the stored values, so values set before the row is shown still appear.
 * The switch is always set with its change listener detached, so only user toggles, including a
 * tap anywhere on the row, reach the checked callback.
 */
package com.velledex.cacheengine.app.main.settings.feature;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.preference.FeatureRowStyle;

import com.velledex.utilities.SimpleCallbackAPI;

import styling.SetupStyler;

import app.resources3.IdRes;

/**
 * Custom preference with a feature name, a status text and a switch.
 * Optional text color, line color and switch tint.
 */
public class CustomFeatureSwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener, FeatureRowStyle {
    /**
     * Row state kept across rebinds; the view fields are reassigned on each getView and stay null
     * until the first bind, which is why every setter checks them.
     */
    public boolean checked = false;
    public int tintOnColor;
    public int tintOffColor;
    public Switch switchView;
    public String name;
    public String status;
    public TextView nameView;
    public TextView statusView;
    public String statusColor;
    public View lineBreakView;
    public String lineColor;
    public SimpleCallbackAPI<Boolean> checkedListener;

    public CustomFeatureSwitchPreference(Context context) {
        super(context);
    }

    public CustomFeatureSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFeatureSwitchPreference(Context context, AttributeSet attrs,
                                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomFeatureSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Spacing values from the row style are ignored for this row.
     */
    @Override
    public void setSpacing(final float topPxs, final float topTextPxs) {
        // no-op
    }

    /**
     * Both the name and the status text take the same color; Color.parseColor throws
     * IllegalArgumentException for a color string it cannot parse.
     */
    @Override
    public void setStatusColor(final String statusColor) {
        this.statusColor = statusColor;
        if (nameView != null && statusView != null) {
            nameView.setTextColor(Color.parseColor(statusColor));
            statusView.setTextColor(Color.parseColor(this.statusColor));
        }
    }

    public void setTintOffColor(final int tintOffColor) {
        this.tintOffColor = tintOffColor;
    }

    public void setTintOnColor(final int tintOnColor) {
        this.tintOnColor = tintOnColor;
    }

    @Override
    public View getView(final View convertView, final ViewGroup parent) {
        final View settingsView = super.getView(convertView, parent);

        switchView = (Switch) settingsView.findViewById(IdRes.switch_enabled);
        nameView = (TextView) settingsView.findViewById(IdRes.txt_feature_name);
        statusView = (TextView) settingsView.findViewById(IdRes.txt_feature_status);
        lineBreakView = settingsView.findViewById(IdRes.line_break);

        nameView.setText(UIHelper.toHtml(name));
        statusView.setText(UIHelper.toHtml(status));
        // The listener is detached while the stored state is applied, otherwise a recycled row
        // whose switch held another value would fire checkedListener during binding.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(this);

        // The tint is applied only when both colors are non-zero; if either is still at its
        // default 0 the switch keeps its themed look.
        if (tintOnColor != 0 && tintOffColor != 0) {
            SetupStyler.applyTint(switchView, tintOnColor, tintOffColor);
        }

        // Reapplies the stored colors to the freshly bound views; this runs parseColor, so a
        // color that was never set is skipped.
        if (statusColor != null) {
            setStatusColor(statusColor);
        }
        if (lineColor != null) {
            setLineColor(lineColor);
        }

        // A tap anywhere on the row clicks the switch, which toggles it and reaches
        // onCheckedChanged just like a direct tap.
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView.performClick();
            }
        });

        return settingsView;
    }


    /**
     * Changes made in code update the switch without calling checkedListener, so callers are not
     * notified of their own changes.
     */
    public void setChecked(final boolean checked) {
        this.checked = checked;

        if (switchView != null) {
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(this.checked);
            switchView.setOnCheckedChangeListener(this);
        }
    }


    /**
     * The stored name goes through UIHelper.toHtml, here and again on each getView.
     */
    public void setName(final String name) {
        this.name = name;
        if (nameView != null) {
            nameView.setText(UIHelper.toHtml(name));
        }
    }


    public void setStatus(final String status) {
        this.status = status;
        if (statusView != null) {
            statusView.setText(UIHelper.toHtml(status));
        }
    }


    public void setLineColor(final String lineColor) {
        this.lineColor = lineColor;
        if (lineBreakView != null) {
            lineBreakView.setBackgroundColor(Color.parseColor(lineColor));
        }
    }


    public void setCheckedListener(SimpleCallbackAPI<Boolean> checkedListener) {
        this.checkedListener = checkedListener;
    }


    /**
     * Only reached while the listener is attached, so it reports user toggles; with no callback
     * set the change is dropped.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (checkedListener == null) {
            return;
        }

        checkedListener.callback(isChecked);
    }
}
