package app.feature;

import java.util.List;

import com.velledex.cacheengine.app.main.base.FragmentView;

import app.status.TextRange;

/**
 * A feature page with period charts (daily, weekly, monthly) on the main screen. MainMoboActivity
 * refreshes it when its tab is shown and passes on the chosen graph option. It is also the view its
 * feature presenter ({@link BasePresenter}) fills: the page's values, labels, icons, general status,
 * graph toggle and chart pager.
 */
public interface PeriodChartProvider extends FragmentView {

    /** Reloads the charts' data. */
    void refresh();

    /** Selects the chart of the given option (tab position). */
    void setGraphOption(int option);

    // ------------------------------------------------------------------ values and labels

    void updateLastTime(String time);

    void updateLastTimeColor(String lastTimeColor);

    void updateMainValue(String mainValue);

    void updateMainValueUnits(String mainValueUnits);

    void updateMainLabelColor(String color);

    void updateMainSecondValue(String mainSecondValue);

    void updateMainSecondValueUnits(String mainSecondValueUnits);

    void updateSubValue(String subValue);

    void updateSubValueUnits(String subValueUnits);

    void updateSubLabelColor(String color);

    void updateGeneralStatus(String status);

    void updateStatusItems(List<String> statusItems);

    /** Shows the status text with the given parts of it highlighted. */
    void showStatusHighlights(String fullString, List<TextRange> textRangeList);

    void setSecondValueVisibility(boolean visible);

    // ------------------------------------------------------------------ icons (-1: none)

    /** Drawable of the main value's icon. */
    int getHeaderIconRes();

    /** Drawable of the second main value's icon. */
    int getSecondaryIconRes();

    /** Drawable of the sub value's icon. */
    int getIconRes();

    void setMainIconResource(int iconResId);

    void setMainIcon(int iconResId, String color);

    void setMainSecondIconResource(int iconResId);

    void setMainSecondIcon(int iconResId, String color);

    void setSubIconResource(int iconResId);

    void setSubIcon(int iconResId, String color);

    // ------------------------------------------------------------------ graph toggle and charts

    void setGraphToggleState(boolean visible, int selectedPosition, String bgColorSelected, String textColorSelected,
                             String bgColor, String textColor);

    /** The graph option changed: restyles the toggle and tells every chart. */
    void onGraphToggle(int selectedPosition, String bgColorSelected, String textColorSelected, String bgColor,
                       String textColor);

    void setNoDataVisible(boolean visible);

    void setNoDataText(String text);

    /** A graph option (0 or 1) to select when the page is next resumed. */
    void setPendingTab(Integer tabIndex);

    void setCurrentPage(int page);

    /** Reloads the data of every chart page. */
    void notifyFragmentsRefresh();

    /** Shows or hides the charts' empty state. */
    void setFragmentsRefreshing(boolean refreshing);

    void releaseAdapter();

    void applyColors(String buttonColor, String dividerColor);

    /** The pull-to-refresh gesture: reloads the page. */
    void refreshData();

    /** When the app was installed, in milliseconds. */
    long getInstallTime();
}
