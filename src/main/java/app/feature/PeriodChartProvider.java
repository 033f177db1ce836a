package app.feature;

/**
 * A feature page with period charts (daily, weekly, monthly) on the main screen. MainMoboActivity
 * refreshes it when its tab is shown and passes on the chosen graph option.
 */
public interface PeriodChartProvider {

    /** Reloads the charts' data. */
    void refresh();

    /** Selects the chart of the given option (tab position). */
    void setGraphOption(int option);
}
