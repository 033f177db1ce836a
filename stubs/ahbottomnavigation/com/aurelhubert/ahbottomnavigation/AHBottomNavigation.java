package com.aurelhubert.ahbottomnavigation;

/*
 * Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which is not
 * served here: the project's own code, with only the members the app calls (MainMoboActivity).
 * Each tab is a FrameLayout 56dp high holding its icon (id bottom_navigation_item_icon) at the top and its
 * title (bottom_navigation_item_title) at the bottom, as in the library.
 */

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.velledex.cacheengine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom bar of tabs: one is selected (accent colour), the others are inactive. Tapping a tab
 * selects it and tells the tab listener, which may refuse the selection.
 */
public class AHBottomNavigation extends FrameLayout {

    /** When titles show: only on the selected tab, always, or never. */
    public enum TitleState { SHOW_WHEN_ACTIVE, SHOW_WHEN_ACTIVE_FORCE, ALWAYS_SHOW, ALWAYS_HIDE }

    public interface OnTabSelectedListener {
        /** @return true to accept the selection */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    public interface OnNavigationPositionListener {
        /** The bar moved vertically by y pixels (scroll behaviour). */
        void onPositionChange(int y);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<View> views = new ArrayList<>();
    private final LinearLayout row;
    private int currentItem = 0;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;
    private int defaultBackgroundColor = Color.WHITE;
    private float titleActiveTextSize = -1;
    private float titleInactiveTextSize = -1;
    private boolean forceTint;
    private boolean behaviorTranslationEnabled = true;
    private boolean translucentNavigationEnabled;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private OnTabSelectedListener tabSelectedListener;
    private OnNavigationPositionListener navigationPositionListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(defaultBackgroundColor);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        createItems();
    }

    public void removeAllItems() {
        items.clear();
        createItems();
    }

    /** The view of the tab at the position, or null. */
    public View getViewAtPosition(int position) {
        return position >= 0 && position < views.size() ? views.get(position) : null;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /** Selects the tab; with useCallback the tab listener is told (and may refuse). */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        boolean wasSelected = position == currentItem;
        if (useCallback && tabSelectedListener != null
                && !tabSelectedListener.onTabSelected(position, wasSelected)) {
            return;
        }
        currentItem = position;
        updateItems();
    }

    public void setTitleTextSize(float activeSize, float inactiveSize) {
        titleActiveTextSize = activeSize;
        titleInactiveTextSize = inactiveSize;
        updateItems();
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        setBackgroundColor(color);
    }

    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateItems();
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        updateItems();
    }

    public void setTranslucentNavigationEnabled(boolean enabled) {
        translucentNavigationEnabled = enabled;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setOnNavigationPositionListener(OnNavigationPositionListener listener) {
        navigationPositionListener = listener;
    }

    private void createItems() {
        row.removeAllViews();
        views.clear();
        Context context = getContext();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(context);
            tab.setPadding((int) (6 * dp), 0, (int) (6 * dp), 0);
            ImageView icon = new ImageView(context);
            icon.setId(R.id.bottom_navigation_item_icon);
            LayoutParams iconParams = new LayoutParams((int) (24 * dp), (int) (24 * dp), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            iconParams.topMargin = (int) (8 * dp);
            tab.addView(icon, iconParams);
            TextView title = new TextView(context);
            title.setId(R.id.bottom_navigation_item_title);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            titleParams.bottomMargin = (int) (10 * dp);
            tab.addView(title, titleParams);
            tab.setOnClickListener(v -> setCurrentItem(position, true));
            row.addView(tab, new LinearLayout.LayoutParams(0, (int) (56 * dp), 1f));
            views.add(tab);
        }
        if (currentItem >= items.size()) {
            currentItem = 0;
        }
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < views.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            View tab = views.get(i);
            boolean selected = i == currentItem;
            int color = selected ? (item.getColor() != 0 && !forceTint ? item.getColor() : accentColor) : inactiveColor;
            TextView title = tab.findViewById(R.id.bottom_navigation_item_title);
            title.setText(item.getTitle());
            title.setTextColor(color);
            float size = selected ? titleActiveTextSize : titleInactiveTextSize;
            if (size > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (selected && titleState != TitleState.ALWAYS_HIDE);
            title.setVisibility(showTitle ? VISIBLE : INVISIBLE);
            ImageView icon = tab.findViewById(R.id.bottom_navigation_item_icon);
            Drawable drawable = item.getDrawable(getContext());
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTint(drawable, color);
            }
            icon.setImageDrawable(drawable);
        }
    }
}
