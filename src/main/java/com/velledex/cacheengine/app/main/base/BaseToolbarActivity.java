/*
 * Adds a branded toolbar to BaseActivity. bindViews looks up the toolbar, title, background and
 * top line-break views, and the presenter styles them through setupToolbar, setLineBreakColor,
 * setBackgroundColor and updateToolbarBackButton. User actions go the other way: the back key, the
 * home item and the info, settings and more menu items call presenter methods, and the presenter
 * answers with navigation calls such as closeView, goToSettings or goToUrl. The options menu is
 * inflated only when showToolbarMenu returns true, which it never does here, so a subclass must
 * override it to show info and settings items. Each goTo method starts its target without
 * finishing this activity.
 */
package com.velledex.cacheengine.app.main.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.FeatureType;
import app.core.Preconditions2;
import app.resources3.IdRes;
import app.resources3.MenuIds;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import graphics.ColorUtils;
import styling.SetupStyler;

import org.slf4j.Logger;

public abstract class BaseToolbarActivity<V extends ToolbarActivityView, P extends ToolbarActivityPresenter> extends BaseActivity<V, P> implements ToolbarActivityView {
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseToolbarActivity.class.getSimpleName());
    private static final int MENU_ID_INFO = IdRes.action_info;
    private static final int MENU_ID_MORE = IdRes.action_more;
    private static final int MENU_ID_SETTINGS = IdRes.action_settings;
    protected Toolbar toolbar;
    /**
     * Passed to the presenter for info and settings requests; with the default HOME, the presenter
     * opens the general settings screen and titles the info page with the app name.
     */
    protected FeatureType currentFeature = FeatureType.HOME;
    /**
     * Each of these optional views is null when the layout lacks its id, and the setter that uses
     * it returns early in that case.
     */
    private TextView txtTitle;
    private View vBackground;
    private View vLineBreakTop;

    /**
     * Insets listener installed by setupToolbar on API 30 and above; it replaces top and bottom
     * padding with the status bar and navigation bar heights and keeps left and right padding. For
     * example, a 63px status bar and a 126px navigation bar give top padding 63 and bottom padding
     * 126. Returning the same insets leaves them unconsumed for the rest of the hierarchy.
     */
    public static WindowInsets applyWindowInsetsPadding(View view, WindowInsets insets) {
        int statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;
        int navHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // Pad the content below the status bar and above the navigation bar
        view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), navHeight);
        return insets;
    }

    /**
     * Both adapters drop the tapped view and call the callback with null; the presenter's
     * onBackRequested ignores its argument.
     */
    public static void invokeNavigationCallback(SimpleCallbackAPI callback, View view) {
        callback.callback(null);
    }

    public static void invokeClickCallback(SimpleCallbackAPI callback, View view) {
        callback.callback(null);
    }

    public FeatureType getCurrentFeature() {
        return currentFeature;
    }

    /**
     * These checks ask the presenter on each call; by default the presenter hides the back button
     * and shows info and settings.
     */
    public boolean showToolbarBack() {
        return getPresenter().showBackButton();
    }

    public boolean showToolbarInfo() {
        return getPresenter().showInfoButton();
    }

    /**
     * Returns false, so onCreateOptionsMenu shows no menu unless a subclass overrides this.
     */
    public boolean showToolbarMenu() {
        return false;
    }

    public boolean showToolbarSettings() {
        return getPresenter().showSettingsButton();
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // findViewById returns null for an id missing from the layout; toolbar is used without a
        // null check in setupToolbar and updateToolbarBackButton, so the layout must contain it.
        toolbar = findViewById(IdRes.toolbar);
        txtTitle = findViewById(IdRes.txt_title);
        vBackground = findViewById(IdRes.v_background);
        vLineBreakTop = findViewById(IdRes.v_line_break_top);
    }

    @Override
    public void closeView() {
        finishThisActivity(Activity.RESULT_OK);
    }

    @Override
    public void goToFeatureSettings(FeatureType featureType) {
        // Passing false keeps this activity on the back stack beneath the opened screen.
        startActivity(FeatureSettingsActivity.createIntent(this, featureType), false);
    }

    @Override
    public void goToMoreActivity() {
        startActivity(new Intent(BaseToolbarActivity.this, MoreActivity.class), false);
    }

    @Override
    public void goToSettings() {
        startActivity(new Intent(BaseToolbarActivity.this, SettingsActivity.class), false);
    }

    @Override
    public void goToUrl(String url, String name) {
        // The intent is built with the application context, but the launch still goes through this
        // activity's startActivity overloads, so the slide transition applies.
        Context applicationContext =
                getApplicationContext();
        startActivity(WebViewActivity.createIntent(applicationContext, url, name), false);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity directly; the presenter
        // decides, and by default it calls closeView, which finishes with RESULT_OK.
        getPresenter().onCloseRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!showToolbarMenu()) {
            LOGGER.debug("Not showing toolbar menu");
            // Returning false tells the framework not to display a menu.
            return false;
        }

        getMenuInflater().inflate(MenuIds.activity_home, menu);

        // The activity_home menu must contain the info and settings items, because findItem
        // returns null for an id it lacks.
        MenuItem infoMenu = menu.findItem(MENU_ID_INFO);
        boolean infoVisible = showToolbarInfo();
        infoMenu.setVisible(infoVisible);

        MenuItem settingsMenu = menu.findItem(MENU_ID_SETTINGS);
        boolean settingsVisible = showToolbarSettings();
        settingsMenu.setVisible(settingsVisible);

        LOGGER.debug("Showing toolbar menu, showToolbarInfo={}, showToolbarSettings={}", infoVisible, settingsVisible);
        // Menu icons are tinted with the same secondary title text color that setupToolbar applies
        // to the title.
        String toolbarTextColor = getPresenter().getSecondaryTitleTextColor();
        SetupStyler.tintMenu(menu, toolbarTextColor);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // android.R.id.home is the action bar's home item and is routed to the presenter exactly
        // like the back key.
        if (item.getItemId() == android.R.id.home) {
            getPresenter().onCloseRequested();
            return true;
        }

        else if (itemId == MENU_ID_INFO) {
            getPresenter().onFeatureInfoRequested(getCurrentFeature());
            return true;
        }

        else if (itemId == MENU_ID_SETTINGS) {
            getPresenter().onFeatureSettingsRequested(getCurrentFeature());
            return true;
        }

        else if (itemId == MENU_ID_MORE) {
            getPresenter().onMoreRequested();
            return true;
        }

        // Returning false for unknown items lets the framework offer them to other handlers, such
        // as fragments.
        return false;
    }

    @Override
    public void setBackgroundColor(String hex) {
        // Does nothing when the layout has no v_background view.
        if (vBackground == null) {
            return;
        }

        vBackground.setBackgroundColor(Color.parseColor(hex));
    }

    @Override
    public void setLineBreakColor(String hex) {
        if (vLineBreakTop == null) {
            return;
        }

        vLineBreakTop.setBackgroundColor(Color.parseColor(hex));
    }

    /**
     * Formats the title with the injected UiHelper and passes it through UIHelper.toHtml before
     * display; a missing title view returns quietly, while a missing UiHelper also reports a
     * failed Preconditions2 check.
     */
    public void setTitle(String title) {
        if (txtTitle == null) {
            return;
        }

        if (uiHelper == null) {
            Preconditions2.check(false, "UIHelper is null, activity not injected correctly");
            return;
        }

        String formattedTitle = uiHelper.formatTitle(title);
        txtTitle.setText(UIHelper.toHtml(formattedTitle));
    }

    @Override
    public void setTitle(int resId) {
        if (txtTitle == null) {
            return;
        }

        txtTitle.setText(resId);
    }

    /**
     * Fills the resource's format placeholders with args and routes the result through the String
     * overload; for example a resource "Page %1$d" with args 3 gives "Page 3", which UiHelper then
     * formats.
     */
    public void setTitle(int resId, Object... args) {
        setTitle(String.format(getString(resId), args));
    }

    @Override
    public void setupToolbar(String secondaryBackgroundColorHex, String secondaryTextColorHex) {
        // setSupportActionBar must run first, because getSupportActionBar refers to this toolbar
        // only afterwards; the built-in title is hidden because txtTitle shows the title instead.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(0);
        toolbar.setBackgroundColor(Color.parseColor(secondaryBackgroundColorHex));

        if (txtTitle != null) {
            txtTitle.setTextColor(Color.parseColor(secondaryTextColorHex));
        }

        // The status bar gets the same color as the toolbar; after the inversion below, isDark is
        // true when ColorUtils does not judge this color dark, and true selects the
        // light-status-bar mode that draws dark icons.
        int bgColor = Color.parseColor(secondaryBackgroundColorHex);
        boolean isDark = ColorUtils.isDark(bgColor);

        // force dark text on light background
        isDark = !isDark;

        // On API 30 and above the window draws under the system bars and the insets listener pads
        // the content instead; if no insets controller is available, execution falls through to
        // the deprecated flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Get the root view of the window
            View rootView = findViewById(android.R.id.content);

            getWindow().setDecorFitsSystemWindows(false);
            // Apply window insets to the root view to handle padding
            rootView.setOnApplyWindowInsetsListener(BaseToolbarActivity::applyWindowInsetsPadding);

            // Request to apply the insets (important after setting the listener)
            rootView.requestApplyInsets();


            // Use the modern APIs for Android 11 (API 30) and above
            getWindow().setStatusBarColor(bgColor);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // The mask argument limits the change to the light-status-bar bit, and the value
                // either sets it or clears it, leaving other appearance bits as they were.
                controller.setSystemBarsAppearance(isDark ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                return; // Successfully applied using modern APIs
            }
        }

        // Fallback using the deprecated system UI flags
        getWindow().setStatusBarColor(bgColor);

        // The light-status-bar bit is set or cleared on the current flags, so other system UI
        // flags are kept.
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();

        if (isDark) {
            // Add the flag for light status bars
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // Remove the flag for light status bars
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void updateToolbarBackButton(int iconResId, String backButtonBackgroundColorHex, String backButtonIconColorHex, final SimpleCallbackAPI callback) {
        // When the presenter hides back, the icon and click listeners are cleared, so a toolbar
        // that is set up again does not keep a stale icon or callback.
        if (!showToolbarBack()) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
            toolbar.setOnClickListener(null);
            return;
        }

        Drawable unwrappedDrawable = getResources().getDrawable(iconResId);
        Drawable backArrowDrawable = ColorUtils.tint(unwrappedDrawable, Color.parseColor(backButtonIconColorHex));
        toolbar.setNavigationIcon(backArrowDrawable);
        // Both the navigation icon and the whole toolbar trigger the callback, so a tap anywhere
        // on the toolbar acts as back.
        toolbar.setNavigationOnClickListener((view) -> invokeNavigationCallback(callback, view));
        toolbar.setOnClickListener((view) -> invokeClickCallback(callback, view));
    }
}
