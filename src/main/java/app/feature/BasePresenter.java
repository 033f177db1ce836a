package app.feature;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.main.base.FragmentPresenter;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.core.FeatureType;
import app.stats.FeatureStats;
import app.stats.Period;
import app.stats.StatsReportBuilder;
import app.status.TextRange;
import datasource.DataSourceFactory;

/**
 * Presenter of a feature page (VpnComponent / BaseFeatureFragment): one pager page per period, the
 * page's figures (main, second and sub value, general status) from the feature's
 * {@link FeatureStats}, two graph options shared by every chart page, and the page's branding
 * colours and icons. The figures are computed on a worker thread, as they read the statistics
 * databases; the view posts its updates to the UI thread.
 */
public abstract class BasePresenter extends FragmentPresenter {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(BasePresenter.class.getSimpleName());

    /** Graph options of every feature page (the two toggle texts). */
    public static final int OPTION_1 = 0;
    public static final int OPTION_2 = 1;

    public final StatsReportBuilder statsBuilder;
    public final DataSourceFactory statsSource;

    /** Pager page shown, an index into {@link #getPeriods()}. */
    public volatile int currentPage = 0;
    /** Graph option selected, {@link #OPTION_1} or {@link #OPTION_2}. */
    public volatile int selectedOption = OPTION_1;

    public BasePresenter(StatsReportBuilder statsBuilder, DataSourceFactory statsSource) {
        this.statsBuilder = statsBuilder;
        this.statsSource = statsSource;
    }

    /* ------------------------------------ Feature ------------------------------------ */

    public abstract FeatureType getFeatureType();

    /** Whether the feature has figures to show; without them the page shows its no-data text. */
    public abstract boolean hasSavings();

    public abstract FeatureStats getMonthlyStats();

    public abstract FeatureStats getWeeklyStats();

    public abstract FeatureStats getDailyStats();

    /** Whether the user has the page's feature turned on (and licensed), on any network. */
    public boolean isFeatureEnabled() {
        return FeatureManager.isFeatureAllowed(getFeatureType(), null, statsBuilder.settings, false);
    }

    /** The periods of the pager's pages, in page order. */
    public List<Period> getPeriods() {
        return Arrays.asList(Period.all());
    }

    /**
     * Start of the data a period's figures are taken over (the statistics builder counts the days
     * from it): the period's days back from now, but never before the first run (or, when that
     * is not known yet, the install time). The all-time period starts at the first run.
     */
    public long getPeriodRange(Period period) {
        long firstRun = statsBuilder.getFirstRunDate();
        if (firstRun <= 0) {
            Object installTime = applyToView(view -> ((PeriodChartProvider) view).getInstallTime());
            firstRun = installTime != null ? (Long) installTime : System.currentTimeMillis();
        }
        if (period.getDays() == null) {
            return firstRun;
        }
        long periodStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(period.getDays());
        return Math.max(firstRun, periodStart);
    }

    public FeatureStats getStats(Period period) {
        switch (period) {
            case DAILY:
                return getDailyStats();
            case WEEKLY:
                return getWeeklyStats();
            default:
                return getMonthlyStats();
        }
    }

    /** The text naming the time frame of a page's figures. */
    public static String getTimeFrameText(Period period) {
        switch (period) {
            case DAILY:
                return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast7Days);
            case WEEKLY:
                return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast4Weeks);
            default:
                return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameAllTime);
        }
    }

    /* ------------------------------------ Pages and options ------------------------------------ */

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * A page was settled on: by the user's swipe (fromUser, the pager is already there and only the
     * figures change) or by the page being resumed (the pager is moved to it and the charts are
     * reloaded too).
     */
    public void setPage(int page, boolean fromUser) {
        final List<Period> periods = getPeriods();
        currentPage = Math.max(0, Math.min(page, periods.size() - 1));
        if (!fromUser) {
            final int shown = currentPage;
            onView(view -> view.setCurrentPage(shown));
        }
        load(!fromUser);
    }

    public void onOption1Selected() {
        selectOption(OPTION_1);
    }

    public void onOption2Selected() {
        selectOption(OPTION_2);
    }

    public void selectOption(final int option) {
        selectedOption = option;
        final BrandingConfig branding = getBrandingConfig2();
        onView(view -> view.onGraphToggle(option, branding.getGraphToggleActiveBackgroundColHex(),
                branding.getGraphToggleActiveTextColHex(), branding.getGraphToggleInactiveBackgroundColHex(),
                branding.getGraphToggleInactiveTextColHex()));
    }

    /** Reloads the page's figures and its charts. */
    public void refresh() {
        load(true);
    }

    /* ------------------------------------ Lifecycle ------------------------------------ */

    /** The view is created: its colours, icons and graph toggle (the figures follow on resume). */
    @Override
    public void onStart() {
        final BrandingConfig branding = getBrandingConfig2();
        onView(view -> {
            view.updateLastTimeColor(branding.getFeatureSecondaryTimeFrameTextColHex());
            view.updateMainLabelColor(branding.getFeatureHighlightNameTextColHex());
            view.updateSubLabelColor(branding.getFeatureHighlightSubTextColHex());
            view.applyColors(branding.getMainColorHex(), branding.getForegroundLineDividerColorHex());
            view.setGraphToggleState(true, selectedOption, branding.getGraphToggleActiveBackgroundColHex(),
                    branding.getGraphToggleActiveTextColHex(), branding.getGraphToggleInactiveBackgroundColHex(),
                    branding.getGraphToggleInactiveTextColHex());
            applyIcons(view, branding);
        });
    }

    /** Feature pages use the feature background colour. */
    @Override
    public void updateBackground() {
        setBackgroundColorOnView(getBrandingConfig2().getFeatureBackgroundColorHex());
    }

    public final void applyIcons(PeriodChartProvider view, BrandingConfig branding) {
        final boolean tint = branding.isApplyColorToFeatureScreenStatsIcons();
        final String color = branding.getFeatureHighlightIconColHex();
        final int mainIcon = view.getHeaderIconRes();
        final int secondIcon = view.getSecondaryIconRes();
        final int subIcon = view.getIconRes();
        // -1 stands for "no icon": the image view keeps what its layout gives it.
        if (mainIcon != -1) {
            if (tint) {
                view.setMainIcon(mainIcon, color);
            } else {
                view.setMainIconResource(mainIcon);
            }
        }
        if (secondIcon != -1) {
            if (tint) {
                view.setMainSecondIcon(secondIcon, color);
            } else {
                view.setMainSecondIconResource(secondIcon);
            }
        }
        if (subIcon != -1) {
            if (tint) {
                view.setSubIcon(subIcon, color);
            } else {
                view.setSubIconResource(subIcon);
            }
        }
    }

    /* ------------------------------------ Figures ------------------------------------ */

    /** Whether usage was recorded in the period while the feature is on: the page's usage chart has rows to draw. */
    public boolean hasUsage(Period period) {
        return isFeatureEnabled() && statsBuilder.getBoostedBytes(period.getDays()).getTotal() > 0;
    }

    public void load(final boolean reloadCharts) {
        final int page = currentPage;
        new Thread(() -> showStats(page, reloadCharts), "FeatureStats-" + getFeatureType()).start();
    }

    /** Computes the figures of the page's period and hands them to the view (on a worker thread). */
    public void showStats(int page, boolean reloadCharts) {
        final Period period = getPeriods().get(page);
        final FeatureStats stats;
        final boolean hasData;
        try {
            stats = getStats(period);
            hasData = hasSavings() || hasUsage(period);
        } catch (RuntimeException e) {
            log.error("showStats: feature={}, period={}", getFeatureType(), period, e);
            return;
        }
        log.debug("showStats: feature={}, period={}, hasData={}, stats={}", getFeatureType(), period, hasData, stats);
        if (page != currentPage) {
            // the user moved on while this was computed; the newer load shows its own page
            return;
        }
        sendToView(v -> {
            final PeriodChartProvider view = (PeriodChartProvider) v;
            view.updateLastTime(getTimeFrameText(period));
            view.updateMainValue(stats.getMainValue());
            view.updateMainValueUnits(stats.getMainValueUnits());
            view.setSecondValueVisibility(stats.getMainSecondValue() != null);
            view.updateMainSecondValue(stats.getMainSecondValue());
            view.updateMainSecondValueUnits(stats.getMainSecondValueUnits());
            view.updateSubValue(stats.getSubValue());
            view.updateSubValueUnits(stats.getSubValueUnits());
            final List<TextRange> highlights = TextRange.find(stats.getGeneralStatus(), stats.tags);
            if (highlights.isEmpty()) {
                view.updateGeneralStatus(stats.getGeneralStatus());
            } else {
                view.showStatusHighlights(stats.getGeneralStatus(), highlights);
            }
        });
        onView(view -> {
            view.setNoDataText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.featureSecondaryNoStats));
            view.setNoDataVisible(!hasData);
            if (!reloadCharts) {
                return;
            }
            if (hasData) {
                view.notifyFragmentsRefresh();
            } else {
                view.setFragmentsRefreshing(true);
            }
            view.releaseAdapter();
        });
    }

    /** Runs the action with the view on the UI thread, if a view is attached and still usable. */
    public final void onView(final ViewCall action) {
        sendToView(v -> {
            final PeriodChartProvider view = (PeriodChartProvider) v;
            view.runOnUiThreadIfValid(() -> action.call(view));
        });
    }

    /** Something done to the page's view on the UI thread. */
    public interface ViewCall {
        void call(PeriodChartProvider view);
    }
}
