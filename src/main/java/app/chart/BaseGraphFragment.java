/*
 * Base fragment for stats charts. It holds the granularity and selected option, finds the shared
 * card, title, chart, loading and no-data views, and switches their visibility. The title comes
 * from localized text chosen by granularity. Both values are saved to the instance-state bundle
 * and restored into it, so restoring can trigger onSelectionChanged. Colors come from the global
 * branding config rather than from the arguments the color methods receive.
 */
package app.chart;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseFragment;
import com.velledex.cacheengine.app.main.base.FragmentView;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.resources3.IdRes;

import app.stats.Period;

import tint.TintUtils;

public abstract class BaseGraphFragment extends BaseFragment implements FragmentView {

    /**
     * Single completion callback; BaseBarGraphFragment passes method references to its loader
     * through it.
     */
    public interface LoadCallback {
        void onComplete();
    }


    /* ------------------------------------ Data ------------------------------------ */

    public Period granularity;
    /**
     * Starts at 0, which is also what a restore uses when the bundle has no saved option.
     */
    public int selectedOption;

    /* ------------------------------------ Views ------------------------------------ */

    public CardView backgroundCard;
    public TextView graphTypeText;
    public TextView graphTitleText;
    public LinearLayout chartParent;

    public View noDataView;
    public ImageView noDataImage;
    public View loadingView;
    public TextView loadingText;

    public abstract int getLayoutResId();

    /**
     * Called by setSelectedOption only when the value actually changes.
     */
    public void onSelectionChanged(int newSelectedOption) {
        // Do nothing
    }

    /* ------------------------------------ State Management ------------------------------------ */

    public String getBackgroundColorHex() {
        return getBrandingConfig().getGraphBackgroundColorHex();
    }

    public String getForegroundColorHex() {
        return getBrandingConfig().getGraphForegroundColorHex();
    }

    public int getChartWidth() {
        // The width is 220dp converted to px, and anything below 330 becomes 500: density 1.0
        // gives 220 and so 500, density 1.5 gives 330, and density 3 gives 660.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Widths below 330 px fall back to 500
        int width = (int) (metrics.density * 220f);
        if (width < 330) {
            width = 500;
        }
        return width;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public Period getGranularity() {
        return granularity;
    }

    public void setSelectedOption(final int selectedOption) {
        // The comparison is made before the assignment, so setting the same value again does not
        // call onSelectionChanged.
        final boolean changed = this.selectedOption != selectedOption;
        this.selectedOption = selectedOption;
        if (changed) {
            onSelectionChanged(selectedOption);
        }
    }

    /* ------------------------------------ UI Management ------------------------------------ */


    public void setChartVisible(boolean visible) {
        // Returns quietly before views are bound. Once chartParent is bound, both title texts are
        // toggled with it and must also be non-null.
        if (chartParent == null) {
            return;
        }
        chartParent.setVisibility(visible ? View.VISIBLE : View.GONE);
        graphTypeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        graphTitleText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoadingVisible(boolean visible) {
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setNoDataVisible(boolean visible) {
        if (noDataView == null) {
            return;
        }
        noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * By default the empty state only toggles the no-data view.
     */
    public void setEmptyState(boolean visible) {
        setNoDataVisible(visible);
    }


    public void setGranularity(final Period granularity) {
        // The title is recalculated whenever granularity changes.
        this.granularity = granularity;
        updateTitle();
    }

    public void setTitle(String text) {
        if (graphTypeText != null) {
            // No-op until views are bound; the text is passed through UIHelper.toHtml.
            graphTypeText.setText(UIHelper.toHtml(text));
        }
    }

    public final void updateTitle() {
        String title;
        // MONTHLY uses the all-time title, WEEKLY the one-month title and DAILY the one-week
        // title. A null granularity throws NullPointerException here, and any other value leaves
        // the title as it was.
        switch (granularity) {
            case MONTHLY:
                title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.allTimeTrend.name());
                break;
            case WEEKLY:
                title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.oneMonthTrend.name());
                break;
            case DAILY:
                title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.oneWeekTrend.name());
                break;
            default:
                return;

        }
        setTitle(title);
    }


    /* ------------------------------------ Android Lifecycle ------------------------------------ */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached, and fields are bound before it is returned
        // so they are set by onViewCreated.
        final View v = getLayoutInflater().inflate(getLayoutResId(), container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (granularity != null) {
            // These keys must match the ones read in onViewStateRestored.
            outState.putString("stats_granularity", granularity.name());
        }
        outState.putInt("graph_option_selected", selectedOption);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // granularity must already be set here, because updateTitle switches on it.
        updateTitle();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("stats_granularity");
            // Period.valueOf throws IllegalArgumentException for a saved name with no matching
            // constant.
            Period granularity = name != null ? Period.valueOf(name) : null;
            if (granularity != null) {
                setGranularity(granularity);
            }
            int selectedOption = savedInstanceState.getInt("graph_option_selected");
            // Restoring a value different from the current one calls onSelectionChanged.
            setSelectedOption(selectedOption);
        }
    }


    @Override
    public void setColors(String bgColor, String valColor, String labelColor) {
        // The three arguments are ignored; the colors come from the branding config.
        int foregroundColor = Color.parseColor(getForegroundColorHex());
        graphTypeText.setTextColor(foregroundColor);
        String loadingString = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name());
        loadingText.setText(UIHelper.toHtml(loadingString));
        loadingText.setTextColor(foregroundColor);

        TintUtils.tint(noDataImage, Color.parseColor(getBrandingConfig().getGraphToggleInactiveBackgroundColHex()));

    }

    @Override
    public void setBackgroundColor(String bgColor) {
        // bgColor is ignored in favour of the branding background color.
        int backgroundColor = Color.parseColor(getBackgroundColorHex());
        backgroundCard.setCardBackgroundColor(backgroundColor);
        noDataView.setBackgroundColor(backgroundColor);
        loadingView.setBackgroundColor(backgroundColor);
    }

    /**
     * Empty hooks that subclasses override; BaseBarGraphFragment runs its whole load cycle from
     * loadData.
     */
    public void loadData() {
    }

    public void onBeforeLoad() {
    }

    public void setChartView(View chartView) {
        // The old chart is removed before the new one is added, and the background is applied only
        // when a view is given.
        chartParent.removeAllViews();
        if (chartView != null) {
            chartView.setBackgroundColor(Color.parseColor(getBackgroundColorHex()));
        }
        chartParent.addView(chartView);
    }


    /* ------------------------------------ Helper Methods ------------------------------------ */

    public BrandingConfig getBrandingConfig() {
        // Read from the global config on every call, so changes to the branding config show up on
        // the next render.
        return MoboConfigInstance.get().getGlobal().getBrandingConfig();
    }

    public boolean isYGridShown() {
        return getBrandingConfig().isGraphShowYGrid();
    }


    /**
     * Each field is null when the layout has no view with that id.
     */
    public void bindViews(View v) {

        backgroundCard = v.findViewById(IdRes.v_background);
        graphTypeText = v.findViewById(IdRes.txt_graph_type_and_time);
        graphTitleText = v.findViewById(IdRes.txt_graph_title);
        chartParent = v.findViewById(IdRes.chart_parent);

        noDataView = v.findViewById(IdRes.v_no_data);
        noDataImage = v.findViewById(IdRes.img_no_data);
        loadingView = v.findViewById(IdRes.v_loading);
        loadingText = v.findViewById(IdRes.txt_loading);
    }

}
