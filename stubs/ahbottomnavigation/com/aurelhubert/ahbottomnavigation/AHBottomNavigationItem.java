package com.aurelhubert.ahbottomnavigation;

/*
 * Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which is not
 * served here: the project's own code, with only the members the app calls (MainMoboActivity).
 */

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** One tab of the bottom bar: its title, its icon (a drawable resource) and its colour. */
public class AHBottomNavigationItem {
    private final String title;
    private final int drawableRes;
    private int color;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getDrawable(Context context) {
        return drawableRes == 0 ? null : ContextCompat.getDrawable(context, drawableRes);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
