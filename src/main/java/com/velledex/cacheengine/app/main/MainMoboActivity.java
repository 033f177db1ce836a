/*
 * Hosts the main screen: a bottom navigation bar whose first tab is home and whose later tabs are
 * features, above a container that shows one fragment at a time. setupFeatures builds the tabs,
 * and setCurrentFeaturePage looks up the page fragment and swaps it in through changeFragment. Tab
 * selections, feature clicks, key presses and back presses are passed on to the presenter. After
 * layout, tab titles are checked one at a time, and if any wraps, every title and icon is restyled
 * for two lines. Tooltips over the tabs are kept in a fixed array, so each is built once until it
 * is hidden.
 */
package com.velledex.cacheengine.app.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import home.HomeFragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.FeatureTooltipIds;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.manager.EventBus;
import com.velledex.utilities.logging.MoboLogger;

import java.util.List;

import javax.inject.Inject;

import callbacks.MainListener;

import app.subscription.SubscriptionListener;
import app.accounts.AuthManager;
import billing.AbstractProductManagerFactory;
import app.feature.PeriodChartProvider;
import client.ClientContext;
import app.core.ControlMessageFactory;
import app.core.FeatureType;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TrialUtils;
import app.core.VpnController;
import auth.provider.DeeplinkHandlerProvider;
import app.activation.AppNotifications;
import org.slf4j.Logger;
import permissions.PermResultHandlerFactory;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProblemReporterSubmitter;
import app.resources3.DrawableIds;
import com.velledex.cacheengine.R;
import app.notification.StatusManager;
import objectstore.ObjectStoreManager2;
import app.cache3.ActivityMonitor;
import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;

abstract public class MainMoboActivity extends BaseToolbarActivity<MainView, MainPresenter> implements MainView, MainListener {
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MainMoboActivity.class.getSimpleName());
    /**
     * Longest feature title, in characters, that keeps the default tab text size; longer titles
     * switch the bar to the smaller sizes.
     */
    private static final int FEATURE_NAME_LONG_LEN = 12;

    /**
     * Corner radius, arrow height and arrow width passed to every tab tooltip built in
     * buildFeatureTooltip.
     */
    private static final int TOOLTIP_CORNER_RADIUS = 10;
    private static final int TOOLTIP_ARROW_HEIGHT = 15;
    private static final int TOOLTIP_ARROW_WIDTH = 15;

    @Inject
    protected ClientContext clientContext;

    @Inject
    protected ProblemReporterSubmitter problemReporterSubmitter;

    @Inject
    protected ObjectStoreManager2 objectStoreManager;

    @Inject
    protected VpnController gpsLocation;

    @Inject
    protected ActivityMonitor activityManager;

    @Inject
    protected UiHelper uiHelper;

    @Inject
    protected CacheService2 serviceManagerState;

    @Inject
    protected ControlMessageFactory mmcCommunications;

    @Inject
    protected AuthManager authManager;

    @Inject
    protected DeviceInfo telephonyManager;

    @Inject
    protected ProblemReportService prHelper;

    @Inject
    protected ProblemReportService problemReportHelper;

    @Inject
    protected StatusManager uiStatus;

    @Inject
    protected PlatformRestrictions platformRestrictions;

    @Inject
    protected TrialUtils trialUtils;

    @Inject
    protected EventBus eventBus;

    @Inject
    protected AbstractProductManagerFactory productManagerFactory;

    @Inject
    protected SubscriptionListener analyticsManager;

    @Inject
    protected PreferenceApi moboSharedPrefs;

    @Inject
    protected DeeplinkHandlerProvider deepLinkHandlerFactory;

    @Inject
    protected PermResultHandlerFactory permResultHandlerFactory;

    @Inject
    protected FeatureManager featureManager;

    /**
     * Replaced in onCreate by a HomeFragment the fragment manager restored, so that only one is
     * attached.
     */
    private HomeFragment homeFragment = HomeFragment.newInstance();
    /**
     * Fragment last passed to changeFragment; null until the first page is shown.
     */
    private Fragment currentFragment = null;

    private AHBottomNavigation bottomNavigation;
    private View vCover;
    private View rootView;
    private Dialog shareDataDialog;

    /**
     * Shows newFragment in the container and makes it current. The home fragment is never removed:
     * when leaving home it stays added, and when going back, show is used instead of add. Any
     * other current fragment is removed. The transaction commits synchronously, and then onResume
     * is called on the new fragment directly.
     */
    public final void changeFragment(Fragment newFragment) {
        FragmentActivity newFragmentActivity = newFragment.getActivity();

        LOGGER.warn("changeFragment() currentFragment={}, new fragment={}, new fragment activity={}"
                , currentFragment != null ? currentFragment.getClass().getSimpleName() : null
                , newFragment.getClass().getSimpleName()
                , newFragmentActivity != null ? newFragmentActivity.getClass().getSimpleName() : null);

        // A fragment still held by another activity is removed from that activity first.
        if (newFragmentActivity != null &&
                this != newFragmentActivity) {
            FragmentManager fragmentManagerOld = newFragmentActivity.getSupportFragmentManager();
            boolean previousActivityContainsFragment = fragmentManagerOld.getFragments().contains(newFragment);
            LOGGER.warn("changeFragment() removing fragment added to another activity, previousActivityContainsFragment={}", previousActivityContainsFragment);
            if (previousActivityContainsFragment) {
                FragmentTransaction oldTransaction = fragmentManagerOld.beginTransaction();
                 oldTransaction.remove(newFragment).commitNowAllowingStateLoss();
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentFragment != null && currentFragment.isAdded()) {
            if (!(currentFragment instanceof HomeFragment)) {
                transaction.remove(currentFragment);
            }
        }

        if (!newFragment.isAdded()) {
            transaction.add(R.id.container, newFragment, newFragment.getTag());
        } else {
            transaction.show(newFragment);
        }

        transaction.commitNow();

        currentFragment = newFragment;
        // Called directly because the synchronous commit does not by itself replay the fragment's
        // resume logic here.
        currentFragment.onResume();
    }

    @Override
    public boolean showToolbarMenu() {
        return true;
    }

    @Override
    public void focusNextFeature() {
        homeFragment.focusNextFeature();
    }

    @Override
    public void focusPreviousFeature() {
        homeFragment.focusPreviousFeature();
    }

    @Override
    public MainPresenter createPresenter() {
        return new MainPresenter(uiStatus, authManager.getAccount());
    }

    /**
     * Posted so the bar has laid out its item views before wrapTabTitle looks them up; nothing
     * happens before bindViews has found the bar.
     */
    public final void scheduleTabTitleWrap(int numFeatures) {
        if (bottomNavigation != null) {
            bottomNavigation.post(() -> wrapTabTitles(numFeatures));
        }
    }

    /**
     * Checks tabs one at a time, starting at position 0. Each title may now take two lines, and a
     * post waits for relayout before checkTabTitleLines reads the line count. There are
     * numFeatures + 1 tabs, because home sits at position 0, so the walk stops at numFeatures + 1.
     * For 3 features, positions 0 to 3 are checked and the walk ends at 4. A missing view or title
     * also ends the walk.
     */
    public final void wrapTabTitle(int pos, final int numFeatures) {
        if (pos == numFeatures + 1) return;

        View child = bottomNavigation.getViewAtPosition(pos);
        if (child != null) {
            final TextView titleTextView = child.findViewById(R.id.bottom_navigation_item_title);
            if (titleTextView != null) {
                titleTextView.setSingleLine(false);
                titleTextView.setMaxLines(2);
                titleTextView.post(() -> checkTabTitleLines(titleTextView, numFeatures, pos));
            }
        }
    }

    public final void wrapTabTitles(final int numFeatures) {
        wrapTabTitle(0, numFeatures);
    }

    @Override
    public void bindViews() {
        super.bindViews();

        rootView = findViewById(R.id.root);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        vCover = findViewById(R.id.v_cover);
    }

    /**
     * The first title found wrapping stops the walk and restyles every tab, so that all tabs line
     * up. Otherwise the next position is checked.
     */
    public final void checkTabTitleLines(TextView titleTextView, int numFeatures, int pos) {
        if (titleTextView.getLineCount() > 1) {
            styleTabTitles(numFeatures);
        } else {
            wrapTabTitle(pos + 1, numFeatures);
        }
    }

    @Override
    public void closeView() {
        finish();
    }

    /**
     * Only the positive button stores "true". The negative button and any other choice store
     * "false", so the stored value no longer equals "prompt" and the dialog is not offered again.
     */
    public final void onStatsDialogChoice(DialogInterface dialog, int which) {
        String value;

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                value = "true";
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                value = "false";
                break;

            default:
                value = "false";
                break;
        }

        moboSharedPrefs.putString(PrefKey.STATS_ENABLED, value);
        dialog.cancel();
    }

    /**
     * Pads single-line titles with a trailing newline so that every tab is two lines tall. The
     * margin and 0.8 line spacing fit both lines in the item. The layout params cast requires the
     * title's parent to be a FrameLayout.
     */
    public final void styleWrappedTitle(TextView titleTextView) {
        // If only one line of title, add an extra newline to force the two lines.
        if (titleTextView.getLineCount() == 1) {
            titleTextView.setText(String.format("%s\n", titleTextView.getText()));
        }
        FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) titleTextView.getLayoutParams();
        int marginInDp = getResources().getDimensionPixelSize(R.dimen._12sdp);
        textLayoutParams.setMargins(0, marginInDp, 0, 0);
        titleTextView.setLayoutParams(textLayoutParams);

        titleTextView.setLineSpacing(0.0f, 0.8f);
    }

    /**
     * Gives the icon a small top margin to match the shifted two-line titles; needs the same
     * FrameLayout parent.
     */
    public final void adjustIconMargin(ImageView iconImageView) {
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) iconImageView.getLayoutParams();
        int marginInDp = getResources().getDimensionPixelSize(R.dimen._2sdp);
        iconLayoutParams.setMargins(0, marginInDp, 0, 0);
        iconImageView.setLayoutParams(iconLayoutParams);
    }

    /**
     * Reselecting the current tab changes nothing. Returning true lets the bar accept the
     * selection.
     */
    public final boolean onTabSelected(int position, boolean wasSelected) {
        if (!wasSelected) {
            getPresenter().setCurrentPosition(position);
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void goToDevOptions() {
        DevOptionsActivity.launch(this);
    }

    /**
     * Clears each slot after closing it, so that the next showBottomNavFeatureTooltips builds a
     * fresh tooltip.
     */
    @Override
    public void hideBottomNavFeatureTooltips() {
        for (int i = 0; i < tooltips.length; i++) {
            if (tooltips[i] != null) {
                tooltips[i].close();
                tooltips[i] = null;
            }
        }
    }

    public void hideScreenCover() {
        vCover.setVisibility(View.GONE);
    }

    /**
     * Restyles all numFeatures + 1 tabs, home included. Each change is posted so it runs after the
     * views have relaid out with two lines allowed.
     */
    public final void styleTabTitles(int numFeatures) {
        for (int i = 0; i < numFeatures + 1; i++) {
            View child = bottomNavigation.getViewAtPosition(i);
            if (child != null) {
                final TextView titleTextView = child.findViewById(R.id.bottom_navigation_item_title);
                if (titleTextView != null) {
                    titleTextView.setSingleLine(false);
                    titleTextView.setMaxLines(2);
                    titleTextView.post(() -> styleWrappedTitle(titleTextView));
                }

                final ImageView iconImageView = child.findViewById(R.id.bottom_navigation_item_icon);
                if (iconImageView != null) {
                    iconImageView.post(() -> adjustIconMargin(iconImageView));
                }
            }
        }
    }

    /**
     * Only the stored value "prompt" shows the dialog. The isShowing check keeps repeated calls
     * from stacking dialogs.
     */
    public void initStatsCollection () {
        String statsEnabledPref = moboSharedPrefs.getString(PrefKey.STATS_ENABLED);
        // Show dialog that offers to enable stats sharing
        // That dialog will set the preference
        if (statsEnabledPref.equals("prompt")) {
            if (shareDataDialog == null || !shareDataDialog.isShowing()) {
                shareDataDialog = AppNotifications.showPromptDialog(this, uiHelper,
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgShareDataTitle),
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgShareDataBody),
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK),
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonNoThanks),
                        this::onStatsDialogChoice);
            }
        }
    }

    /**
     * Returns null for empty text, which leaves the caller's slot empty so the next show attempt
     * tries again. The tooltip stays until tapped, because auto-hide is off. Both colour strings
     * go through Color.parseColor, which throws on malformed values.
     */
    public final ChromeAwareViewTooltip.ChromeAwareTooltipView buildFeatureTooltip(View view, String tooltipTxt, String tooltipBgColor, String tooltipTxtColor) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(tooltipTxt)) return null;
        ChromeAwareViewTooltip.ChromeAwareTooltipView t = ChromeAwareViewTooltip.on(this, view)
                .autoHide(false, 0)
                .clickToHide(true)
                .align(ChromeAwareViewTooltip.Align.CENTER)
                .position(ChromeAwareViewTooltip.Position.TOP)
                .text(tooltipTxt)
                .color(Color.parseColor(tooltipBgColor))
                .textColor(Color.parseColor(tooltipTxtColor))
                .corner(TOOLTIP_CORNER_RADIUS)
                .arrowHeight(TOOLTIP_ARROW_HEIGHT)
                .arrowWidth(TOOLTIP_ARROW_WIDTH)
                .show();
        return t;
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the presenter instead of the default finish; closeView is the path
        // that actually finishes.
        MainPresenter presenter = this.getPresenter();
        presenter.onCloseRequested();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuse a home fragment restored by the fragment manager instead of adding a second one
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof HomeFragment) {
                homeFragment = (HomeFragment) restored;
            }
        }

        // Register for callbacks from the home page
        homeFragment.setListener(this);

        // Restores the tab saved under "tab" in onSaveInstanceState; -1 means no tab was saved.
        if (savedInstanceState != null) {
            int tab = savedInstanceState.getInt("tab", -1);
            if (tab != -1) {
                this.getPresenter().setCurrentPosition(tab);
            }
        }
    }

    @Override
    public void onFeatureClicked(FeatureType feature, boolean isFeatureSelected) {
        getPresenter().selectFeature(feature, isFeatureSelected);
    }

    @Override
    public void onFeatureRequestFocus(FeatureType feature, boolean isFeatureSelected) {
        getPresenter().focusFeature(feature, isFeatureSelected);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {

            // Features navigation
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                consumed = this.getPresenter().moveFocusToNext();
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                consumed = this.getPresenter().moveFocusToPrevious();
                break;
            }

            // Holding Alt shows the feature tooltips; onKeyUp dismisses them when Alt is released.
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT: {
                consumed = this.getPresenter().showFeatureTooltips();
                break;
            }

            default: {
                // Feature keyboard shortcuts
                if (event.isAltPressed()) {
                    switch (keyCode) {
                        // Home
                        case KeyEvent.KEYCODE_H: {
                            consumed = getPresenter().isHomeSelected();
                            break;
                        }

                        case KeyEvent.KEYCODE_I: {
                            consumed = getPresenter().tryOpenFeature(getCurrentFeature());
                            break;
                        }

                        case KeyEvent.KEYCODE_B: {
                            consumed = getPresenter().isBlockSelected();
                            break;
                        }
                        case KeyEvent.KEYCODE_M: {
                            consumed = getPresenter().refreshFeatures();
                            break;
                        }
                        case KeyEvent.KEYCODE_O: {
                            consumed = getPresenter().isOptimizeSelected();
                            break;
                        }
                        case KeyEvent.KEYCODE_P: {
                            consumed = getPresenter().isBondSelected();
                            break;
                        }
                        case KeyEvent.KEYCODE_W: {
                            consumed = getPresenter().isEncryptSelected();
                            break;
                        }
                        case KeyEvent.KEYCODE_Z: {
                            consumed = getPresenter().isZtnaSelected();
                            break;
                        }
                        case KeyEvent.KEYCODE_S:
                            consumed = getPresenter().tryOpenFeatureIfAllowed(getCurrentFeature());
                            break;
                    }
                }
            }
        }

        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // Hide the feature tooltips once Alt is released
        if (keyCode == KeyEvent.KEYCODE_ALT_LEFT
                || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            this.getPresenter().dismissTooltips();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Open tooltips are closed before the activity pauses, and their slots cleared.
        hideBottomNavFeatureTooltips();

        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();

        // Added fragments are resumed by the framework
        if (currentFragment != null && !currentFragment.isAdded()) {
            currentFragment.onResume();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // A failure while saving the base state is swallowed, so the tab index below is still
        // written.
        try {
            super.onSaveInstanceState(outState);

        } catch (Exception e) {
            // Failures while saving the base state are ignored
        }
        // Read back in onCreate under the same key.
        outState.putInt("tab", bottomNavigation.getCurrentItem());
    }

    @Override
    public void setBackgroundColor(String c) {
        // The cover gets the same colour as the root, so showing it hides the content without a
        // visible change of colour.
        if (rootView != null && vCover != null) {
            int colorInt = Color.parseColor(c);
            rootView.setBackgroundColor(colorInt);
            vCover.setBackgroundColor(colorInt);
        }
    }

    @Override
    public void setBottomBarTabPosition(int position, boolean scroll) {
        bottomNavigation.setCurrentItem(position, scroll);
        // Titles are checked again after the tab changes, using the feature count from the
        // presenter.
        scheduleTabTitleWrap(getPresenter().featureCount());
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCurrentFeaturePage(int position, FeatureType f) {
        // Stored before the page is looked up, so it changes even if the lookup below fails.
        currentFeature = f;

        if (FeatureType.HOME.equals(f)) {
            setTitle("");

            changeFragment(homeFragment);
        } else {
            setTitle(FeatureUIConfig.getFeatureScreenTitle(f));

            FeatureTooltipIds.Entry featureTooltip = FeatureTooltipIds.featureTooltips.get(f);
            if (featureTooltip == null) {
                // An unknown feature fails the precondition check and returns, leaving the shown
                // fragment and the title already set as they are.
                Preconditions2.check(false,"Invalid feature=" + f);
                return;
            }
            Fragment fragment = featureTooltip.getFragment();

            changeFragment(fragment);

            // Refreshed only after changeFragment has committed the fragment to the container.
            if (fragment instanceof PeriodChartProvider) {
                ((PeriodChartProvider) fragment).refresh();
            }
        }
    }

    @Override
    public void setFeatureFocus(int position) {
        homeFragment.setFeatureFocus(position);
    }

    @Override
    public void setFeatureGraphOption(FeatureType f, int resId) {
        // The home page has no graph option, so it is skipped. Other features must have an entry
        // in the tooltip table, and only fragments that provide period charts take the option.
        if (f != FeatureType.HOME) {
            FeatureTooltipIds.Entry featureTooltip = FeatureTooltipIds.featureTooltips.get(f);
            if (featureTooltip == null) {
                Preconditions2.check(false,"Invalid feature=" + f);
                return;
            }
            Fragment frag = featureTooltip.getFragment();

            if (frag instanceof PeriodChartProvider) {
                ((PeriodChartProvider) frag).setGraphOption(resId);
            }
        }
    }

    @Override
    public void setHomeFeatureCardPosition(int resId) {
        if ( homeFragment == null) {
            return;
        }
        homeFragment.setFeatureCardPosition(resId);
    }

    @Override
    public void setupFeatures(List<FeatureType> featureList, String bgColor, String biglockSelectedColor, String biglockUnselectedColor, String homeTitle) {
        // Rebuilds the bar from scratch. Home is always added first at position 0, so feature i of
        // the list lands at position i + 1.
        bottomNavigation.removeAllItems();

        // First item is the home tab
        AHBottomNavigationItem homeItem = new AHBottomNavigationItem(homeTitle, DrawableIds.ic_home_black);
        homeItem.setColor(Color.parseColor(biglockSelectedColor));
        bottomNavigation.addItem(homeItem);

        int maxLength = 0;
        // Create a tab item for each feature in the list
        for (FeatureType feature : featureList) {
            FeatureTooltipIds.Entry tooltipAssets = FeatureTooltipIds.featureTooltips.get(feature);
            if (tooltipAssets == null) {
                // Unlike page selection, an unknown feature here throws and stops the bar from
                // being built.
                throw new IllegalStateException("Invalid feature=" + feature);
            }
            String featureName = FeatureUIConfig.getFeatureTitle(feature);
            AHBottomNavigationItem item = new AHBottomNavigationItem(featureName, tooltipAssets.getIconRes());
            bottomNavigation.addItem(item);
            if (featureName != null && featureName.length() > maxLength) {
                maxLength = featureName.length();
            }
        }

        // If we have potentially long feature names, shrink text
        if (maxLength > FEATURE_NAME_LONG_LEN) {
            float activeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_bar_txt_active_small), getResources().getDisplayMetrics());
            float inactiveSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_bar_txt_inactive_small), getResources().getDisplayMetrics());
            bottomNavigation.setTitleTextSize(activeSize, inactiveSize);
        }

        bottomNavigation.setDefaultBackgroundColor(Color.parseColor(bgColor));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setAccentColor(Color.parseColor(biglockSelectedColor));
        bottomNavigation.setInactiveColor(Color.parseColor(biglockUnselectedColor));
        bottomNavigation.setForceTint(true);
        bottomNavigation.setTranslucentNavigationEnabled(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Starts with the home tab selected.
        bottomNavigation.setCurrentItem(0);

        bottomNavigation.setOnTabSelectedListener(this::onTabSelected);

        bottomNavigation.setOnNavigationPositionListener(MainMoboActivity::onBottomNavPositionChanged);

        // Uses the feature count, not counting home, because the wrap walk adds one for the home
        // tab.
        scheduleTabTitleWrap(featureList.size());
    }

    /**
     * One slot per tab position, 0 to 4. A non-null slot marks a tooltip that is shown and is not
     * built again.
     */
    private final ChromeAwareViewTooltip.ChromeAwareTooltipView[] tooltips = new ChromeAwareViewTooltip.ChromeAwareTooltipView[5];

    @Override
    public void showBottomNavFeatureTooltips(List<Integer> tooltipList, String tooltipTxtColor, String tooltipBgColor) {
        // Tooltip i is anchored to the tab at position i, with text from string resource
        // tooltipList.get(i). Positions whose view is missing, or whose slot is already set, are
        // skipped.
        for (int i = 0; i < tooltipList.size(); i++) {
            View view = bottomNavigation.getViewAtPosition(i);
            if (view != null) {
                if (tooltips[i] == null) {
                    tooltips[i] = buildFeatureTooltip(view, getString(tooltipList.get(i)), tooltipBgColor, tooltipTxtColor);
                }
            }
        }
    }

    public void showScreenCover() {
        vCover.setVisibility(View.VISIBLE);
    }

    public static void onBottomNavPositionChanged(int position) {
    }
}
