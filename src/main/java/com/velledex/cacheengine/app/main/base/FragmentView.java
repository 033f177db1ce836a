/*
 * View contract that fragment presenters use to color the screen and to run work on the UI thread
 * while the view is still valid.
 */
package com.velledex.cacheengine.app.main.base;

public interface FragmentView extends BaseView {
    void runOnUiThreadIfValid(java.lang.Runnable runnable);

    void invalidateMenuIfValid();

    void setBackgroundColor(String hexColor);

    void setColors(String primary, String secondary, String defaultColor);
}
