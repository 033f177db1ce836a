/*
 * Draws one legend row with a text value and a colour swatch. The constructors bind the child
 * views, and each setter binds them again if still null, so the setters work even when the
 * children appear after construction. setLegendName writes the text and also sets it as the row's
 * tooltip, and a tap opens that tooltip through a long click.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import app.resources3.IdRes;

public class CustomLegendLabelView extends RelativeLayout {
    public TextView valueText;
    public ImageView colorIcon;

    public CustomLegendLabelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindViews();
    }

    public CustomLegendLabelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public CustomLegendLabelView(final Context context) {
        super(context);
        bindViews();
    }

    /**
     * Either field stays null until the children exist, and the setters check for that before use.
     */
    public final void bindViews() {
        valueText = (TextView) findViewById(IdRes.txt_legend_value);
        colorIcon = (ImageView) findViewById(IdRes.img_legend_col);
    }

    /**
     * Each call sets a new tooltip and a new click listener, so the latest label always wins.
     */
    public final void setTooltip(final String label) {
        // The tooltip goes on this row, so each row keeps its own label.
        TooltipCompat.setTooltipText(this, label);
        // A tap triggers a long click so the tooltip is shown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.performLongClick();
            }
        });
    }

    public void setLegendColor(final String color) {
        if (colorIcon == null) {
            bindViews();
        }
        // The colour string goes through Color.parseColor, so something like "#FF0000" works and a
        // value it cannot parse throws IllegalArgumentException.
        colorIcon.setBackgroundColor(Color.parseColor(color));
    }

    public void setLegendName(final String label) {
        if (valueText == null) {
            bindViews();
        }
        valueText.setText(label);
        // Keeps the visible text and the tooltip the same, so a shortened label can still be read
        // in full with a tap.
        setTooltip(label);
    }

    public void setLegendNameTextColor(final String color) {
        if (valueText == null) {
            bindViews();
        }
        valueText.setTextColor(Color.parseColor(color));
    }
}
