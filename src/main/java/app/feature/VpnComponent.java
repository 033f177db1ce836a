/*
 * Drives a paged chart screen: it binds stat, label, icon, status and toggle views from one
 * layout, builds one tab fragment per period the presenter reports, and shows those fragments in a
 * ViewPager through an inner state adapter that reads the shared fragments list. The presenter
 * pushes values in through the update* and set* methods, which render text through UIHelper.toHtml
 * and parse hex color strings with Color.parseColor. Page swipes and taps on the two graph toggle
 * options flow back to the presenter. Views are bound during onCreateView, and fragments and the
 * pager are built in onViewCreated. The page listener is attached in onResume and removed in
 * onPause.
 */
package app.feature;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseMvpFragment;
import com.velledex.cacheengine.app.view.CustomSwipeToRefresh;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.icons.IconLoader;

import java.util.ArrayList;
import java.util.List;

import app.chart.BaseGraphFragment;

import app.core.Preconditions2;

import app.resources3.DimenRes;
import app.resources3.DrawableIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;

import app.stats.Period;

import app.status.TextRange;

public abstract class VpnComponent<V extends PeriodChartProvider, P extends BasePresenter> extends BaseMvpFragment<V, P> implements PeriodChartProvider, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Bound in bindViews. Any of these view fields can stay null if the layout lacks the id, which
	 * is why most setters below check for null before touching them.
	 */
	public CustomSwipeToRefresh swipeRefresh;
	/**
	 * One fragment per period, cleared and refilled in onViewCreated. FeaturePagerAdapter reads
	 * its count and items straight from this list, so it must be filled before setupPager runs.
	 */
	public final List<Fragment>       fragments	= new ArrayList<>();
	public       TextView    lastTime;
	public       TextView    mainValue;
	public       TextView    mainValueUnits;
	public       TextView    mainLabel;
	public       ImageView   mainValueIcon;
	public       View        mainSecondDivider;
	public       View        mainSecondLayout;
	public       TextView    mainSecondValue;
	public       TextView    mainSecondValueUnits;
	public       TextView    mainSecondLabel;
	public       ImageView   mainSecondValueIcon;
	public       TextView    subValue;
	public       TextView    subValueUnits;
	public       TextView    subLabel;
	public       ImageView   subValueIcon;
	public       View        lineBreakStatuses;
	public       TextView    generalStatus;
	public       View        statusListScroll;
	public       ViewGroup   statusList;
	public       View               graphToggleLayout;
	public       TextView           graphToggleOption1;
	public       TextView           graphToggleOption2;
	public       ViewPager          viewPager;
	public       FeaturePagerAdapter  pagerAdapter;
	public       TextView             noData;
	public       RelativeLayout       subValueLayout;
	/**
	 * Null means no tab change is waiting. 0 selects graph option 1 and 1 selects option 2 on the
	 * next resume, and any other value is dropped.
	 */
	public       Integer    pendingTab	= null;
	/**
	 * Reports each page the user lands on to the presenter with true as the second argument, while
	 * applyPendingTab resyncs the page with false. The listener is only attached between onResume
	 * and onPause.
	 */
	public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
		
		@Override
		public void onPageScrollStateChanged(final int position){
		}
		
		@Override
		public void onPageSelected(final int page){
			getPresenter().setPage(page, true);
		}
		
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels){
		}
	};
	
	@Override
	public int getLayoutId(){
		return LayoutRes.fragment_feature_secondary;
	}
	
	@Override
	public void bindViews(final View view){
		super.bindViews(view);
		swipeRefresh = view.findViewById(IdRes.swipe_refresh);
		lastTime = view.findViewById(IdRes.txt_last_time);
		mainValue = view.findViewById(IdRes.txt_main_value);
		mainValueUnits = view.findViewById(IdRes.txt_main_value_units);
		mainLabel = view.findViewById(IdRes.txt_main_label);
		mainValueIcon = view.findViewById(IdRes.img_main_value_icon);
		mainSecondDivider = view.findViewById(IdRes.main_second_value_vert_divider);
		mainSecondLayout = view.findViewById(IdRes.main_second_value_layout);
		mainSecondValue = view.findViewById(IdRes.txt_main_second_value);
		mainSecondValueUnits = view.findViewById(IdRes.txt_main_second_value_units);
		mainSecondLabel = view.findViewById(IdRes.txt_main_second_label);
		mainSecondValueIcon = view.findViewById(IdRes.img_main_second_value_icon);
		subValueLayout = view.findViewById(IdRes.sub_value_layout);
		subValue = view.findViewById(IdRes.txt_sub_value);
		subValueUnits = view.findViewById(IdRes.txt_sub_value_units);
		subLabel = view.findViewById(IdRes.txt_sub_label);
		subValueIcon = view.findViewById(IdRes.img_sub_value_icon);
		lineBreakStatuses = view.findViewById(IdRes.line_break_statuses);
		generalStatus = view.findViewById(IdRes.txt_general_status);
		statusListScroll = view.findViewById(IdRes.vStatusListScrollView);
		statusList = view.findViewById(IdRes.vStatusList);
		graphToggleLayout = view.findViewById(IdRes.graph_toggle_layout);
		graphToggleOption1 = view.findViewById(IdRes.txt_graph_toggle_option_1);
		graphToggleOption2 = view.findViewById(IdRes.txt_graph_toggle_option_2);
		viewPager = view.findViewById(IdRes.view_pager);
		noData = view.findViewById(IdRes.txt_no_data);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		// The toggle listeners are set after the super call, which relies on graphToggleOption1
		// and graphToggleOption2 being non-null once it returns.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		graphToggleOption1.setOnClickListener(this::onOption1Click);
		graphToggleOption2.setOnClickListener(this::onOption2Click);
		return view;
	}
	
	public final void onOption1Click(final View view){
		getPresenter().onOption1Selected();
	}
	
	public final void onOption2Click(final View view){
		getPresenter().onOption2Selected();
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh.setRefreshing(false);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setRefreshing(false);
		fragments.clear();
		// Rebuilding the list on every view creation keeps it in step with the presenter's current
		// periods, because clear() drops the fragments of an earlier view.
		fragments.addAll(createFragments());
		setupPager();
		
	}
	
	/**
	 * Builds one tab for each DAILY, WEEKLY or MONTHLY period, in the order the presenter returns
	 * them. Any other period adds nothing to the list and is passed to Preconditions2.check with a
	 * false condition. For example, periods [DAILY, MONTHLY] give two tabs.
	 */
	public List createFragments(){
		final List fragmentList = new ArrayList();
		for (Period period : (List<Period>) getPresenter().getPeriods()) {
			switch (period) {
				case DAILY:
				case WEEKLY:
				case MONTHLY:
					fragmentList.add(createTabFragment(period));
					break;
				default:
					Preconditions2.check(false, "Not possible");
			}
		}
		return fragmentList;
	}
	
	/**
	 * Subclasses supply the tab for a period. The loops further down cast every fragment to
	 * BaseGraphFragment, so the returned fragments have to be of that type.
	 */
	public abstract Fragment createTabFragment(Period period);
	
	public final void setupPager(){
		pagerAdapter = new FeaturePagerAdapter(getChildFragmentManager());
		
		// Sizes are scaled by screen density. At density 3.0 the page margin is 6 px and the side
		// padding is 6 + 72 = 78 px, which leaves the edges of the neighbouring pages visible.
		final int pagerMargin = (int) (getResources().getDisplayMetrics().density * 2);
		final int horizontalPadding = pagerMargin + ((int) (getResources().getDisplayMetrics().density * 24));
		viewPager.setPageMargin(pagerMargin);
		viewPager.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setClickable(true);
		// Keeping as many offscreen pages as there are fragments keeps every tab alive, so refresh
		// and toggle calls reach all of them.
		viewPager.setOffscreenPageLimit(fragments.size());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (viewPager != null) {
			// The null check covers a pause that happens before the view was bound.
			viewPager.removeOnPageChangeListener(pageChangeListener);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		applyPendingTab();
	}
	
	/**
	 * Applies a tab choice that was stored while the screen was not resumed, then clears it so it
	 * is used only once. It re-attaches the page listener and pushes the presenter's current page
	 * back to it with false.
	 */
	public void applyPendingTab(){
		if (pendingTab != null) {
			if (pendingTab == 0) {
				getPresenter().onOption1Selected();
			} else if (pendingTab == 1) {
				getPresenter().onOption2Selected();
			}
		}
		pendingTab = null;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageChangeListener);
		}
		getPresenter().setPage(getPresenter().getCurrentPage(), false);
	}
	
	@Override
	public void updateLastTime(final String time){
		// Each update* method passes its work to runOnUiThreadIfValid. The icon and no-data
		// setters further down write to their views directly instead.
		runOnUiThreadIfValid(() -> setLastTimeText(time));
	}
	
	@Override
	public void updateLastTimeColor(final String lastTimeColor){
		runOnUiThreadIfValid(() -> setLastTimeColor(lastTimeColor));
	}
	
	@Override
	public void updateMainValue(final String mainValue){
		runOnUiThreadIfValid(() -> setMainValue(mainValue));
	}
	
	@Override
	public void updateMainValueUnits(final String mainValueUnits){
		runOnUiThreadIfValid(() -> setMainValueUnits(mainValueUnits));
	}
	
	public void updateMainLabel(final String label){
		runOnUiThreadIfValid(() -> setMainLabel(label));
	}
	
	@Override
	public void updateMainLabelColor(final String color){
		runOnUiThreadIfValid(() -> setMainLabelColor(color));
	}
	
	@Override
	public void updateMainSecondValue(final String mainSecondValue){
		runOnUiThreadIfValid(() -> setMainSecondValue(mainSecondValue));
	}
	
	@Override
	public void updateMainSecondValueUnits(final String mainSecondValueUnits){
		runOnUiThreadIfValid(() -> setMainSecondValueUnits(mainSecondValueUnits));
	}
	
	public void updateSecondLabel(final String secondLabel){
		runOnUiThreadIfValid(() -> setSecondLabel(secondLabel));
	}
	
	@Override
	public void updateSubValue(final String subValue){
		runOnUiThreadIfValid(() -> setSubValue(subValue));
	}
	
	@Override
	public void updateSubValueUnits(final String subValueUnits){
		runOnUiThreadIfValid(() -> setSubValueUnitsText(subValueUnits));
	}
	
	public void updateSubLabel(final String subLabel){
		runOnUiThreadIfValid(() -> setSubLabel(subLabel));
	}
	
	@Override
	public void updateSubLabelColor(final String color){
		runOnUiThreadIfValid(() -> setSubLabelColor(color));
	}
	
	@Override
	public void updateGeneralStatus(final String status){
		runOnUiThreadIfValid(() -> setGeneralStatus(status));
	}
	
	@Override
	public void updateStatusItems(final List<String> statusItems){
		runOnUiThreadIfValid(() -> setStatusItems(statusItems));
	}
	
	@Override
	public void showStatusHighlights(final String fullString, final List<TextRange> textRangeList){
		runOnUiThreadIfValid(() -> highlightStatus(textRangeList, fullString));
	}
	
	public void updateGraphOption1Text(final String optionText){
		runOnUiThreadIfValid(() -> setGraphOption1Text(optionText));
	}
	
	public void updateGraphOption2Text(final String optionText){
		runOnUiThreadIfValid(() -> setGraphOption2Text(optionText));
	}
	
	@Override
	public void setGraphToggleState(final boolean visible, final int selectedPosition, final String bgColorSelected, final String textColorSelected, final String bgColor, final String textColor){
		// -1 leaves both options unselected
		updateGraphToggle(visible ? selectedPosition : -1, bgColorSelected, textColorSelected, bgColor, textColor);
	}
	
	@Override
	public void setMainIconResource(final int iconResId){
		mainValueIcon.setImageResource(iconResId);
	}
	
	@Override
	public void setMainIcon(final int iconResId, final String color){
		IconLoader.setIcon(mainValueIcon, iconResId, color);
	}
	
	@Override
	public void setMainSecondIconResource(final int iconResId){
		mainSecondValueIcon.setImageResource(iconResId);
	}
	
	@Override
	public void setMainSecondIcon(final int iconResId, final String color){
		IconLoader.setIcon(mainSecondValueIcon, iconResId, color);
	}
	
	@Override
	public void setSubIconResource(final int iconResId){
		subValueIcon.setImageResource(iconResId);
	}
	
	@Override
	public void setSubIcon(final int iconResId, final String color){
		IconLoader.setIcon(subValueIcon, iconResId, color);
	}
	
	@Override
	public void setSecondValueVisibility(final boolean visible){
		runOnUiThreadIfValid(() -> setSecondValueVisible(visible));
	}
	
	@Override
	public void setNoDataVisible(final boolean visible){
		// GONE rather than INVISIBLE lets the surrounding layout reclaim the space.
		noData.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setNoDataText(final String text){
		noData.setText(UIHelper.toHtml(text));
	}
	
	@Override
	public void setPendingTab(final Integer tabIndex){
		this.pendingTab = tabIndex;
	}
	
	@Override
	public void setCurrentPage(final int page){
		// The jump is not animated, and it is skipped when the view is unbound or already shows
		// that page.
		if ((viewPager != null) && (viewPager.getCurrentItem() != page)) {
			viewPager.setCurrentItem(page, false);
		}
	}
	
	@Override
	public void notifyFragmentsRefresh(){
		// Asks every tab to reload its data. Each one is cast to BaseGraphFragment.
		for (final Fragment fragment : (List<Fragment>) getFragmentList()) {
			((BaseGraphFragment) fragment).loadData();
		}
	}
	
	@Override
	public void applyColors(final String buttonColor, final String dividerColor){
		// Color.parseColor throws IllegalArgumentException when a string is not a valid color, so
		// callers must pass well-formed hex values.
		swipeRefresh.setColorSchemeColors(Color.parseColor(buttonColor));
		lineBreakStatuses.setBackgroundColor(Color.parseColor(dividerColor));
		mainSecondDivider.setBackgroundColor(Color.parseColor(dividerColor));
	}
	
	@Override
	public void refreshData(){
		getPresenter().refresh();
		// The spinner is hidden after a fixed 750 ms whether or not the presenter's refresh has
		// finished. The Handler posts on the looper of the thread that calls refreshData.
		new Handler().postDelayed(this::hideRefreshing, 750);
	}
	
	@Override
	public void setBackgroundColor(final String color){
		super.setBackgroundColor(color);
		final int c = Color.parseColor(color);
		noData.setBackgroundColor(c);
		statusListScroll.setBackgroundColor(c);
	}
	
	/**
	 * Passes the same flag to every tab's setEmptyState.
	 */
	@Override
	public void setFragmentsRefreshing(final boolean refreshing){
		for (final Fragment fragment : fragments) {
			((BaseGraphFragment) fragment).setEmptyState(refreshing);
		}
	}
	
	@Override
	public void releaseAdapter(){
		if (pagerAdapter == null) {
			return;
		}
		// Makes the pager ask the adapter for its pages again after the fragments list changes.
		pagerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public long getInstallTime(){
		// Any failure, including a null context, falls back to the current time, so callers always
		// get a timestamp.
		try {
			final PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			return packageInfo.firstInstallTime;
		} catch (final Exception e) {
			return System.currentTimeMillis();
		}
	}
	
	@Override
	public String resolveTextColor(final View view, final String resolved1stTextColor, final String resolved2ndTextColor, final String resolved3rdTextColor){
		final int id = view.getId();
		if (id == IdRes.img_main_value_icon || id == IdRes.img_main_second_value_icon || id == IdRes.img_sub_value_icon) {
			return null;
		} else if (id == IdRes.txt_main_value || id == IdRes.txt_main_value_units) {
			return MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureMainStatTextColHex();
		} else if (id == IdRes.txt_main_second_value || id == IdRes.txt_main_second_value_units) {
			return resolved2ndTextColor;
		} else if (id == IdRes.txt_last_time) {
			return resolved3rdTextColor;
		} else {
			return super.resolveTextColor(view, resolved1stTextColor, resolved2ndTextColor, resolved3rdTextColor);
		}
	}
	
	/**
	 * Margins are set only when the layout params support them. Otherwise the call does nothing.
	 */
	public final void setViewMargins(final TextView textView, final int left, final int top, final int right, final int bottom){
		if (textView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).setMargins(left, top, right, bottom);
			textView.requestLayout();
		}
	}
	
	public final void setLastTimeText(final String text){
		if (lastTime != null) {
			lastTime.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setLastTimeColor(final String color){
		if (lastTime != null) {
			lastTime.setTextColor(Color.parseColor(color));
		}
	}
	
	public final void setMainValue(final String text){
		if (mainValue != null) {
			mainValue.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setMainValueUnits(final String text){
		if (mainValueUnits != null) {
			mainValueUnits.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setMainLabel(final String text){
		if (mainLabel != null) {
			mainLabel.setText(UIHelper.toHtml(text));
		}
	}
	
	/**
	 * The same color is applied to both the main label and the second label.
	 */
	public final void setMainLabelColor(final String color){
		if (mainLabel != null) {
			mainLabel.setTextColor(Color.parseColor(color));
		}
		if (mainSecondLabel != null) {
			mainSecondLabel.setTextColor(Color.parseColor(color));
		}
	}
	
	public final void setMainSecondValue(final String text){
		if (mainSecondValue != null) {
			mainSecondValue.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setMainSecondValueUnits(final String text){
		if (mainSecondValueUnits != null) {
			mainSecondValueUnits.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setSecondLabel(final String text){
		if (mainSecondLabel != null) {
			mainSecondLabel.setText(UIHelper.toHtml(text));
		}
	}
	
	/**
	 * Does nothing unless all five views it touches are bound. When shown, the second value block
	 * appears and the sub-value block is centred horizontally. When hidden, the sub-value block is
	 * aligned to the start and left edge, and both labels get a top margin from a dimension
	 * resource.
	 */
	public final void setSecondValueVisible(final boolean visible){
		if ((mainSecondDivider == null) || (mainSecondLayout == null) || (mainSecondLabel == null) || (subLabel == null) || (subValueLayout == null)) {
			return;
		}
		mainSecondDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
		mainSecondLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subValueLayout.getLayoutParams();
		if (visible) {
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			mainSecondLabel.setPadding(0, 0, 0, 0);
			subLabel.setPadding(0, 0, 0, 0);
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, IdRes.main_values_layout);
			// Passing 0 as the subject clears the centring rule that the visible branch adds.
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, IdRes.main_values_layout);
			final Resources resources = subValueLayout.getResources(); // the view's: the page may be gone when this runs
			// The dimension resource is already in pixels, so it is used as is.
			final int dimension = (int) resources.getDimension(DimenRes.feature_2nd_value_label_margin);
			setViewMargins(mainLabel, 0, dimension, 0, 0);
			setViewMargins(subLabel, 0, dimension, 0, 0);
		}
		// Setting the params again and requesting layout makes the changed rules take effect.
		subValueLayout.setLayoutParams(layoutParams);
		subValueLayout.invalidate();
		subValueLayout.requestLayout();
	}
	
	public final void setGeneralStatus(final String text){
		if (generalStatus != null) {
			generalStatus.setText(UIHelper.toHtml(text));
		}
	}
	
	/**
	 * Each TextRange has an inclusive end, which is why end() + 1 is used. With text "abcdef" and
	 * one range from 1 to 2, the builder collects "a", then "bc", then "def" once lastMarker is 3.
	 * Ranges must be in ascending order and must not overlap.
	 */
	public final void highlightStatus(final List<TextRange> indexes, final String text){
		if (generalStatus == null) {
			return;
		}
		
		final StringBuilder newString = new StringBuilder();
		int lastMarker = 0;
		
		for (final TextRange index : indexes) {
			newString.append(text, lastMarker, index.start());
			index.highlight();
			newString.append(text, index.start(), index.end() + 1);
			lastMarker = index.end() + 1;
		}
		newString.append(text, lastMarker, text.length());
		generalStatus.setText(UIHelper.toHtml(text));
	}
	
	public final void setStatusItems(final List<String> statusItems){
		if ((statusListScroll == null) || (statusList == null)) {
			return;
		}
		// A null or empty list hides the whole scroll area. Otherwise the old rows are removed
		// first so that repeated calls do not pile up rows.
		if ((statusItems == null) || (statusItems.isEmpty())) {
			statusListScroll.setVisibility(View.GONE);
		} else {
			statusListScroll.setVisibility(View.VISIBLE);
			statusList.removeAllViews();
			final BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
			for (final String statusItem : statusItems) {
				final TextView view = new TextView(getActivity());
				view.setText(UIHelper.toHtml(statusItem));
				view.setTextColor(Color.parseColor(brandingConfig.getForegroundColorHex()));
				// The dimension is already in pixels, so the size is applied in COMPLEX_UNIT_PX
				// units and is not scaled a second time.
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources().getDimension(DimenRes._12ssp)));
				statusList.addView(view);
			}
		}
	}
	
	public final void setSubValue(final String text){
		if (subValue != null) {
			subValue.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setSubValueUnitsText(final String text){
		if (subValueUnits != null) {
			subValueUnits.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setSubLabel(final String text){
		if (subLabel != null) {
			subLabel.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setSubLabelColor(final String color){
		if (subLabel != null) {
			subLabel.setTextColor(Color.parseColor(color));
		}
	}
	
	public final void setGraphOption1Text(final String text){
		if (graphToggleOption1 != null) {
			graphToggleOption1.setText(UIHelper.toHtml(text));
		}
	}
	
	public final void setGraphOption2Text(final String text){
		if (graphToggleOption2 != null) {
			graphToggleOption2.setText(UIHelper.toHtml(text));
		}
	}
	
	@Override
	public void onGraphToggle(final int selectedPosition, final String bgColorSelected, final String textColorSelected, final String bgColor, final String textColor){
		updateGraphToggle(selectedPosition, bgColorSelected, textColorSelected, bgColor, textColor);
		for (final Fragment fragment : (List<Fragment>) getFragmentList()) {
			((BaseGraphFragment) fragment).setSelectedOption(selectedPosition);
		}
	}
	
	/**
	 * Position 0 marks option 1 as active and position 1 marks option 2. Any other value, such as
	 * -1, draws both options with the plain text color and no background. The shared background is
	 * always set first.
	 */
	public final void updateGraphToggle(final int selectedPosition, final String bgColorSelected, final String textColorSelected, final String bgColor, final String textColor){
		IconLoader.setBackground(graphToggleLayout, DrawableIds.graph_toggle_background_both, bgColor);
		if (selectedPosition == 0) {
			IconLoader.setBackground(graphToggleOption1, DrawableIds.graph_toggle_background_active, bgColorSelected);
			graphToggleOption1.setTextColor(Color.parseColor(textColorSelected));
		} else {
			graphToggleOption1.setBackgroundDrawable(null);
			graphToggleOption1.setTextColor(Color.parseColor(textColor));
		}
		if (selectedPosition == 1) {
			IconLoader.setBackground(graphToggleOption2, DrawableIds.graph_toggle_background_active, bgColorSelected);
			graphToggleOption2.setTextColor(Color.parseColor(textColorSelected));
		} else {
			graphToggleOption2.setBackgroundDrawable(null);
			graphToggleOption2.setTextColor(Color.parseColor(textColor));
		}
	}
	
	public final void hideRefreshing(){
		// A null context means the fragment is detached, so the 750 ms callback posted by
		// refreshData does nothing in that case.
		if (getContext() == null) {
			return;
		}
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}
	
	public List getFragmentList(){
		return fragments;
	}
	
	/**
	 * An inner class, so it reads the outer fragments list for its count and items. Because it is
	 * a state adapter, it saves and restores page state through the child fragment manager.
	 */
	public class FeaturePagerAdapter extends FragmentStatePagerAdapter {
		
		public FeaturePagerAdapter(final FragmentManager fm){
			super(fm);
		}
		
		@Override
		public int getCount(){
			return fragments.size();
		}
		
		@Override
		public Fragment getItem(final int position){
			return fragments.get(position);
		}
		
		// State is only restored when there is more than one page
		@Override
		public void restoreState(Parcelable state, ClassLoader loader){
			// Any exception thrown while restoring is swallowed, and the pager keeps its fresh
			// state.
			if (getCount() > 1) {
				try {
					super.restoreState(state, loader);
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}
}
