package com.velledex.cacheengine.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip bubble pointing at a view (the main screen's bottom-bar tabs show their keyboard
 * shortcut in one). "Chrome aware": it is placed against the view's position on screen, so the
 * system bars (status bar, navigation bar) around an edge-to-edge window don't shift it.
 *
 * <pre>ChromeAwareViewTooltip.on(activity, view).position(Position.TOP).text("...").show()</pre>
 */
public final class ChromeAwareViewTooltip {

    public enum Align { START, CENTER, END }

    public enum Position { TOP, BOTTOM }

    private final Activity activity;
    private final View anchor;
    private boolean autoHide;
    private long autoHideMillis;
    private boolean clickToHide;
    private Align align = Align.CENTER;
    private Position position = Position.TOP;
    private CharSequence text = "";
    private int color = Color.DKGRAY;
    private int textColor = Color.WHITE;
    private int cornerDp;
    private int arrowHeightDp;
    private int arrowWidthDp;

    private ChromeAwareViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public static ChromeAwareViewTooltip on(Activity activity, View anchor) {
        return new ChromeAwareViewTooltip(activity, anchor);
    }

    public ChromeAwareViewTooltip autoHide(boolean autoHide, long millis) {
        this.autoHide = autoHide;
        this.autoHideMillis = millis;
        return this;
    }

    public ChromeAwareViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ChromeAwareViewTooltip align(Align align) {
        this.align = align;
        return this;
    }

    public ChromeAwareViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ChromeAwareViewTooltip text(CharSequence text) {
        this.text = text;
        return this;
    }

    public ChromeAwareViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ChromeAwareViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ChromeAwareViewTooltip corner(int cornerDp) {
        this.cornerDp = cornerDp;
        return this;
    }

    /** The bubble keeps this much distance to the view, where the arrow would point. */
    public ChromeAwareViewTooltip arrowHeight(int arrowHeightDp) {
        this.arrowHeightDp = arrowHeightDp;
        return this;
    }

    public ChromeAwareViewTooltip arrowWidth(int arrowWidthDp) {
        this.arrowWidthDp = arrowWidthDp;
        return this;
    }

    /** Shows the bubble next to the view; returns it, to close it later. */
    public ChromeAwareTooltipView show() {
        ChromeAwareTooltipView view = new ChromeAwareTooltipView(this);
        view.show();
        return view;
    }

    /** A shown tooltip. */
    public static final class ChromeAwareTooltipView {
        private final ChromeAwareViewTooltip spec;
        private final PopupWindow popup;

        ChromeAwareTooltipView(ChromeAwareViewTooltip spec) {
            this.spec = spec;
            float density = spec.activity.getResources().getDisplayMetrics().density;
            TextView label = new TextView(spec.activity);
            label.setText(spec.text);
            label.setTextColor(spec.textColor);
            int pad = (int) (8 * density);
            label.setPadding(pad, pad / 2, pad, pad / 2);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(spec.color);
            bubble.setCornerRadius(spec.cornerDp * density);
            label.setBackground(bubble);
            popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setTouchable(spec.clickToHide);
            if (spec.clickToHide) {
                label.setOnClickListener(v -> close());
            }
        }

        void show() {
            if (spec.activity.isFinishing() || spec.anchor.getWindowToken() == null) {
                return;
            }
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = content.getMeasuredWidth();
            int height = content.getMeasuredHeight();
            int[] loc = new int[2];
            spec.anchor.getLocationOnScreen(loc);
            Rect r = new Rect(loc[0], loc[1], loc[0] + spec.anchor.getWidth(), loc[1] + spec.anchor.getHeight());
            int gap = (int) (spec.arrowHeightDp * spec.activity.getResources().getDisplayMetrics().density);
            int x;
            switch (spec.align) {
                case START:
                    x = r.left;
                    break;
                case END:
                    x = r.right - width;
                    break;
                default:
                    x = r.centerX() - width / 2;
                    break;
            }
            int y = spec.position == Position.TOP ? r.top - height - gap : r.bottom + gap;
            popup.showAtLocation(spec.anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
            if (spec.autoHide) {
                new Handler(Looper.getMainLooper()).postDelayed(this::close, spec.autoHideMillis);
            }
        }

        public void close() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
