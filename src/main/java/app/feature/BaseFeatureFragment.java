package app.feature;

/**
 * A feature's page on the main screen (the Optimize page, the data usage page): the page of
 * {@link VpnComponent} as MainMoboActivity drives it, shown through the activity's
 * getSupportFragmentManager(). The main screen asks it to reload when its tab is shown and passes
 * on the graph option chosen there; the pull-to-refresh gesture reloads it too.
 *
 * @param <V> unused by the page itself (its view is {@link PeriodChartProvider})
 * @param <P> the feature's presenter
 */
public abstract class BaseFeatureFragment<V, P extends BasePresenter> extends VpnComponent<PeriodChartProvider, P> {

    /**
     * Reloads the page's figures and charts. Before the page has a view (the main screen may ask
     * right after creating it) there is nothing to reload: the page loads when it is resumed.
     */
    @Override
    public void refresh() {
        if (getView() == null || !isAdded()) {
            return;
        }
        getPresenter().refresh();
    }

    /**
     * Selects graph option 0 or 1: at once while the page is resumed, otherwise when it next is.
     */
    @Override
    public void setGraphOption(int option) {
        setPendingTab(option);
        if (isResumed()) {
            applyPendingTab();
        }
    }

    /** The pull-to-refresh gesture of the page's swipe layout. */
    @Override
    public void onRefresh() {
        refreshData();
    }
}
