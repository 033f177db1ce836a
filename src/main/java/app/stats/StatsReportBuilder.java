package app.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.impl.MonthlyStatsDataSource;
import com.velledex.common.database.datasources.impl.UserStatisticsDataSource;
import com.velledex.common.status.ZtnaStatus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import app.account.Account2;
import app.cache3.CacheUsage;
import app.core.DateUtils;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.core.TrafficStats2;
import app.core.ValueGetter;
import app.core.WifiSessionCounts;
import datasources.DomainCache;
import datasource.DomainStatisticDataSource;
import datasources.DomainStatsSource;
import datasource.ResourceStatisticDataSource;
import dataaccess.ResponseHashDataSource;
import datasource.TrafficTotals;
import app.files.io.DirectoryLister;
import app.files.io.DirectoryReaderFactory;
import managers.AccountManager;
import managers.PreferencesManager;
import app.netstats.ConnectionStats;
import app.netstats.ConnectionStatsView;
import app.netstats.RepeatResponseStats;
import app.netstats.UsageSummary;
import app.netstats.SessionRecord;
import app.netstats.LabelValuePair;
import app.cache.CacheDirectory;
import objectstore.ObjectStoreException;
import summary.PeriodBandwidth;
import summary.PeriodComparison;
import summary.PeriodTotals;
import summary.PeriodUsage;
import summary.TimeWindow;
import app.stats2.RequestStatKey;
import app.stats2.StatAggregate;
import app.stats2.StatsRegistry;
import setupwizard.ZtnaStatusSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

public abstract class StatsReportBuilder {
	/**
	 * Localized labels for bytes, kilobytes, megabytes and gigabytes, in that ascending order. The
	 * list is unmodifiable and is shared by every instance; unitLabels copies it into an array for
	 * the TextUtils2 formatting calls.
	 */
	public static final List units;

	public static final Logger log;

	static {
		// Runs once when the class is loaded, so the labels reflect the localized text config at
		// that moment and later changes to that config are not picked up.
		List values = new LinkedList();
		values.add(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bytes.name()));
		values.add(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.kilobytes
				.name()));
		values.add(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.megabytes
				.name()));
		values.add(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.gigabytes
				.name()));
		units = Collections.unmodifiableList(values);
		log = MoboLogger.INSTANCE.getLogger(StatsReportBuilder.class
				.getSimpleName());
	}

	/**
	 * Queried with explicit start and end times by most readers here. countBrowserSites and
	 * countAppsProtected cast it to UserStatisticsDataSource, so it must be of that type when
	 * those methods are used.
	 */
	public final TrafficTotals primaryDataSource;
	/**
	 * Its totals are added to the primary's in the all-time and blocked-site figures.
	 * countBrowserSites and countAppsProtected cast it to MonthlyStatsDataSource, and
	 * computeWifiBytesProtected reads it only for the all-time total.
	 */
	public final TrafficTotals secondaryDataSource;
	public final DomainStatisticDataSource domainDataSource;
	public final DomainStatsSource settingsDataSource;
	public final ResourceStatisticDataSource trackedResourceDataSource;
	public final ResponseHashDataSource repeatResponseDataSource;
	/**
	 * Passed to StatsLoader.queryStats, which returns the session counts that computeBandwidth and
	 * getQuotaStats use.
	 */
	public final DomainCache serverQuotaSource;
	public final PreferencesManager counterCache;
	public final AccountManager accountSource;
	public final DirectoryReaderFactory fileSizeSource;
	public final PreferenceApi settings;
	public final CacheUsage fileListSource;

	public final List results = new ArrayList();
	/**
	 * Default showAll flag for the ...Default methods. When true, gatherTopSavers sorts by total
	 * bytes instead of tx bytes, and filterSites zeroes cache bytes on cellular rows seen over
	 * Wi-Fi.
	 */
	public final boolean includeAll;
	/**
	 * Overwritten for each account by addAccountStats, so after that call it holds the
	 * repeat-response stats of the last account that was read. It stays null until an account's
	 * stats are found.
	 */
	public RepeatResponseStats repeatResponses = null;

	public String label;

	/**
	 * Stores each collaborator as given. accountSource may be null, in which case addAccountStats
	 * adds no account entries; no other argument is checked here.
	 */
	public StatsReportBuilder(TrafficTotals primaryDataSource,
			TrafficTotals secondaryDataSource,
			DomainStatisticDataSource domainDataSource,
			ResourceStatisticDataSource trackedResourceDataSource,
			ResponseHashDataSource repeatResponseDataSource,
			DomainStatsSource settingsSource, DomainCache serverQuotaSource,
			PreferencesManager counterCache, AccountManager accountSource,
			DirectoryReaderFactory fileSizeSource,
			PreferenceApi settings, CacheUsage fileListSource,
			boolean includeAll) {
		this.primaryDataSource = primaryDataSource;
		this.secondaryDataSource = secondaryDataSource;
		this.domainDataSource = domainDataSource;
		this.trackedResourceDataSource = trackedResourceDataSource;
		this.repeatResponseDataSource = repeatResponseDataSource;
		this.settingsDataSource = settingsSource;
		this.serverQuotaSource = serverQuotaSource;
		this.counterCache = counterCache;
		this.accountSource = accountSource;
		this.fileSizeSource = fileSizeSource;
		this.settings = settings;
		this.fileListSource = fileListSource;
		this.includeAll = includeAll;
	}

	/**
	 * Whole days elapsed since startTime, plus one, so the current day counts as day 1. For
	 * example, a startTime 36 hours ago gives toDays 1 and a result of 2, and the current moment
	 * gives 1. A startTime in the future gives a negative difference, which toDays truncates
	 * toward zero.
	 */
	public static int daysSince(long startTime) {
		return (int) java.util.concurrent.TimeUnit.MILLISECONDS.toDays(
				System.currentTimeMillis() - startTime) + 1;
	}

	/**
	 * The day count runs from the stored first-run time up to now, inclusive of the current day.
	 * It sets the window for the since-first-run totals such as getRequestsScannedToday and
	 * getBlockedSincePeriod.
	 */
	public static int daysSinceFirstRun(final PreferenceApi settings) {
		return daysSince(firstRunDate(settings));
	}

	/**
	 * Copies units into a new array each time, in the same ascending order, so callers can index
	 * it without touching the shared list.
	 */
	public static String[] unitLabels() {
		return (String[]) units.toArray(new String[0]);
	}

	/**
	 * The first-run timestamp comes from preferences. daysSince treats it as epoch milliseconds,
	 * and getTotalQuotaStats passes it on as the reference time.
	 */
	public static long firstRunDate(final PreferenceApi settings) {
		return settings.getLong(PrefKey.FIRST_RUN_DATE);
	}

	/**
	 * Static route to filterSites for code that has no direct instance reference, such as the
	 * anonymous ValueGetter in countBrowserSites. The list is filtered in place, and the same list
	 * is returned.
	 */
	public static List filterList(StatsReportBuilder statsReportBuilder,
			List connections, boolean moveOverlap) {
		return statsReportBuilder.filterSites(connections, moveOverlap);
	}

	/**
	 * Sums getTotal over the entries kept by filterActive, so entries with a zero total or an
	 * empty provider add nothing. An empty list gives 0.
	 */
	public static long totalUsage(List connections) {
		connections = filterActive(connections);
		long usage = 0;
		if (connections != null && connections.size() > 0) {
			Iterator iter = connections.iterator();
			while (iter.hasNext()) {
				TrafficStats2 curr = (TrafficStats2) iter.next();
				usage += curr.getTotal();
			}
		}
		return usage;
	}

	/**
	 * Same filtering as totalUsage, but sums transmitted bytes. getLastWeekBytes,
	 * getLastMonthBytes and getMonthlyBytes all pass lists built with showAll false.
	 */
	public static long totalBytes(List connections) {
		connections = filterActive(connections);
		long usage = 0;
		if (connections != null && connections.size() > 0) {
			Iterator iter = connections.iterator();
			while (iter.hasNext()) {
				TrafficStats2 curr = (TrafficStats2) iter.next();
				usage += curr.getTxBytes();
			}
		}
		return usage;
	}

	/**
	 * Human-readable size in powers of 1000 (si) or 1024. For example, 1536 with si false gives
	 * exp 1, prefix "K" and "1.5 KB", and with si true it gives "1.5 kB". Any value below the
	 * unit, including a negative one, is printed as raw bytes with " B".
	 */
	public static String formatBytes(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp is the integer part of log base unit of bytes, i.e. the largest power of the unit
		// that does not exceed the value. It picks the prefix character at index exp - 1.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	// Writes each line, followed by a newline, to the given file.
	public static void writeReport(File dir, String fileName, List lines,
			Logger logger) {
		// The file is created or truncated inside dir. The try-with-resources closes both writers
		// on every path, and an IOException is logged instead of thrown, which can leave the file
		// partly written.
		File reportFile = new File(dir, fileName);
		try (Writer writer = new FileWriter(reportFile);
				BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
			Iterator iter = lines.iterator();
			while (iter.hasNext()) {
				// Each line ends with a bare "\n" regardless of platform, and each element is cast
				// to String, so the list must hold only strings.
				bufferedWriter.write((String) iter.next() + "\n");
			}
		} catch (IOException e) {
			logger.error("Exporting stat Report", e);
		}
	}

	public long getFirstRunDate() {
		return firstRunDate(settings);
	}

	/**
	 * Weekly and last-month figures read only the primary source, while getMonthlyBytes and
	 * getMonthlySavings read both sources.
	 */
	public long getLastMonthBytes() {
		return totalBytes(getLastMonthStats(false));
	}

	/**
	 * Savings use the includeAll default, while the byte totals always pass showAll false. Both
	 * lists are then reduced by filterActive before summing.
	 */
	public long getLastMonthSavings() {
		return totalUsage(getLastMonthStatsDefault());
	}

	public long getLastWeekBytes() {
		return totalBytes(getLastWeekStats(false));
	}

	public long getLastWeekSavings() {
		return totalUsage(getWeeklyStatsDefault());
	}

	/**
	 * Sums blocked requests from both sources over the window that starts days back and ends now,
	 * limited to this app's id by createAppFilter. Any SQL error returns 0, even when the primary
	 * source had already answered.
	 */
	public long countBlockedSites(int days) {
		long primaryBlocked;
		long secondaryBlocked;
		try {
			long startTime = DateUtils.dateWithOffset(null, null, null, -days,
					0, 0, 0, 0);
			long endTime = System.currentTimeMillis();
			primaryDataSource.open();
			secondaryDataSource.open();

			StatFilter.NamedFilter appFilter = createAppFilter(null);
			primaryBlocked = primaryDataSource.sumRequestsBlocked(startTime, endTime,
					appFilter);
			secondaryBlocked = secondaryDataSource.sumRequestsBlocked(startTime,
					endTime, appFilter);

		} catch (SQLException se) {
			log.warn("Error getting sites blocked", se);
			return 0;
		} finally {
			// Both sources are closed on every path, in reverse order of opening, and close runs
			// even when an open call threw.
			secondaryDataSource.close();
			primaryDataSource.close();
		}
		return primaryBlocked + secondaryBlocked;
	}

	/**
	 * Wraps the given inner filter in a filter named by the app id; a null inner filter means no
	 * extra condition beyond the name. filterSites builds the same named filter with null.
	 */
	public final StatFilter.NamedFilter createAppFilter(StatFilter statFilter) {
		return new StatFilter.NamedFilter(Constants.getAppId(), statFilter);
	}

	/**
	 * The window spans daysSinceFirstRun days, so the count runs from the first-run day up to now.
	 */
	public long getRequestsScannedToday() {
		return countRequestsScanned(daysSinceFirstRun(settings));
	}

	/**
	 * Adds the DNS lookup counts of both sources over the window from days back to now. The
	 * sources are queried one after the other; a failure in either returns 0 and discards the
	 * count already read from the primary.
	 */
	public long countRequestsScanned(int days) {
		long requests = 0;
		// A restricted build passes a null app name, which is handed to sumDnsLookups as is (no source excluded).
		String appName = Preconditions2.isRestricted() ? null : Constants
				.getAppId();
		try {
			primaryDataSource.open();
			try {
				// The window start is recomputed for each source, so the two queries can start a
				// moment apart if a day boundary passes between them.
				requests = primaryDataSource.sumDnsLookups(
						DateUtils.dateWithOffset(null, null, null, -days, 0, 0,
								0, 0), System.currentTimeMillis(), appName);
			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Error getting requests scanned", se);
			return 0;
		}
		try {
			secondaryDataSource.open();

			try {
				requests += secondaryDataSource.sumDnsLookups(DateUtils
						.dateWithOffset(null, null, null, -days, 0, 0, 0, 0),
						System.currentTimeMillis(), appName);
			} finally {
				secondaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Error getting requests scanned", se);
			return 0;
		}
		return requests;
	}

	/**
	 * Formats the all-time tx byte total of both sources with the caller's unit labels.
	 * gatherAllStats is called with showAll false, so the includeAll flag has no effect here.
	 */
	public String formatMonthlyBytes(String[] units) {
		return TextUtils2.formatCountWithUnit(
				totalBytes(gatherAllStats(false)), true, units);
	}

	/**
	 * Same total as formatMonthlyBytes but returned as a number; both read from time zero, not
	 * from a month back.
	 */
	public long getMonthlyBytes() {
		return totalBytes(gatherAllStats(false));
	}

	public String formatMonthlySavings(String[] units) {
		return TextUtils2.formatCountWithUnit(getMonthlySavings(), true, units);
	}

	/**
	 * All-time savings over both sources, filtered and sorted with the includeAll default.
	 */
	public long getMonthlySavings() {
		return totalUsage(getAllStatsDefault());
	}

	/**
	 * Builds consecutive boundary points, then merges each window's grouped rows from the
	 * secondary source and then from the primary source into myList under the same window index.
	 * Any SQL error stops the work and leaves myList with whatever was added before it.
	 */
	public void gatherAllTopSavers(final List myList) {
		try {
			final List periodPoints = new ArrayList();
			int pos = 0;
			primaryDataSource.open();
			try {
				secondaryDataSource.open();
				try {
					final List statsRecords = secondaryDataSource.findBetween(0,
							System.currentTimeMillis());
					// Need to calculate the different time periods.
					long dayStart, dayEnd;
					// With records, the first boundary comes from DateUtils.dateWithOffset applied
					// to the first record's timeout value, and the end boundary uses a positive
					// first offset with an end-of-day time. With no records, both boundaries are
					// computed from now with fixed offsets.
					if (statsRecords != null && statsRecords.size() > 0) {
						dayStart = DateUtils.dateWithOffset(
								new Date(((ConnectionStatsView) statsRecords.get(0))
										.getTimeoutMillis()), -2, 0, 0, 0, 0, 0,
								0);
						dayEnd = DateUtils.dateWithOffset(null, 1, 0, 0, 23,
								59, 59, 999);
					} else {
						dayStart = DateUtils.dateWithOffset(null, -2, 0, 0, 0,
								0, 0, 0);
						dayEnd = DateUtils.dateWithOffset(null, 0, 0, 0, 23,
								59, 59, 999);
					}
					// Every computed point is appended in order, and the next point is derived
					// from the previous one, so N points produce N - 1 windows indexed 0 to N - 2.
					// If dayStart already lies past dayEnd, the list stays empty and no windows
					// run.
					while (dayStart <= dayEnd) {
						periodPoints.add(pos, new Long(dayStart));
						pos++;
						dayStart = DateUtils.dateWithOffset(new Date(dayStart),
								1, 0, 0, 23, 59, 59, 999);
					}
					// Both sources add their rows under the same index i, so rows from the two
					// sources that match in findMatchingStats merge into one entry, and
					// addSaverEntry sees them in the same slot.
					for (int i = 0; i < periodPoints.size() - 1; i++) {
						final List periodConnections = secondaryDataSource.findGroupedBetween(
								((Long) periodPoints.get(i)).longValue(),
								((Long) periodPoints.get(i + 1)).longValue());
						addTopSaversPeriod(periodConnections, myList, i, periodPoints);

						long start = ((Long) periodPoints.get(i)).longValue();
						long end = ((Long) periodPoints.get(i + 1))
								.longValue();
						List lst = primaryDataSource.findGroupedBetween(start, end);
						addTopSaversPeriod(lst, myList, i, periodPoints);

					}
				} finally {
					secondaryDataSource.close();
				}
			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gather all top savers error", se);
		}
	}

	/**
	 * Reads both sources from time 0 to now into one list. gatherTopSavers merges matching rows
	 * and re-sorts the whole list after each source, so the final order comes from the second
	 * sort.
	 */
	public List gatherAllStats(boolean showAll) {
		final List eList = new ArrayList();
		long now = new Date().getTime();
		try {
			primaryDataSource.open();
			try {
				// Primary and secondary sources feed the same list; an SQL error in one is logged
				// and the other is still read.
				gatherTopSavers(primaryDataSource, eList, 0, now, showAll);
			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gather all stats error", se);
		}
		try {
			secondaryDataSource.open();
			try {
				gatherTopSavers(secondaryDataSource, eList, 0, now, showAll);
			} finally {
				secondaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gather all stats error", se);
		}
		return eList;
	}

	/**
	 * Same all-time list as gatherAllStats, using the includeAll default for filtering and sort
	 * order.
	 */
	public List getAllStatsDefault() {
		return gatherAllStats(includeAll);
	}

	/**
	 * Five boundary points make four windows: three between successive month offsets, and a last
	 * one from the nearest offset to now. Each window's grouped primary rows are merged with its
	 * index i, from 0 for the oldest to 3 for the current one.
	 */
	public List getMonthlyTopSavers() {
		final List periodPoints = new ArrayList();
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, -4,
				null, 0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, -3, null, 0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, -2,
				null, 0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, -1,
				null, 0, 0, 0, 0)));
		periodPoints.add(new Long(System.currentTimeMillis())); // Up to now
		final List returnList = new ArrayList();
		try {
			primaryDataSource.open();
			try {
				for (int i = 0; i < periodPoints.size() - 1; i++) {
					final List periodConnections = primaryDataSource.findGroupedBetween(
							((Long) periodPoints.get(i)).longValue(),
							((Long) periodPoints.get(i + 1)).longValue());
					addTopSaversPeriod(periodConnections, returnList, i, periodPoints);
				}
			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gather monthly top savers error", se);
		}
		return returnList;
	}

	/**
	 * Combines the session counts for the period with the boosted and total byte sums from
	 * getBoostedBytes. usage is the total session count, protect the protected and value the
	 * unprotected sessions, percent the boosted share of total bytes, and perPeriod the boosted
	 * bytes per day.
	 */
	public PeriodBandwidth computeBandwidth(Period period, long nowMillis) {
		Integer days = period.getDays();
		// currDays is the day count since nowMillis, inclusive, so a nowMillis at the current
		// moment gives 1.
		int currDays = daysSince(nowMillis);
		// The session query gets the period's raw days, which may be null, while the byte sums use
		// the clamped count below.
		WifiSessionCounts sessionMap = StatsLoader.queryStats(serverQuotaSource, days, log);
		long usage = sessionMap.getCount();
		long protect = sessionMap.getProtectedSessions();
		// The byte window uses days when it is non-null and no larger than currDays; otherwise it
		// falls back to currDays.
		DataPair boosted = getBoostedBytes(days != null && days <= currDays ? days : currDays);
		long value = sessionMap.getUnprotectedSessions();
		long available = boosted.getBoosted();
		double percent = boosted.getPerformanceIncrease();
		long perPeriod;
		// Same condition as the window above, so the divisor is always the day count the sums came
		// from. For example, 700 boosted bytes over 7 days gives perPeriod 100.
		if (days != null && days <= currDays) {
			perPeriod = (long) ((1.0d * available) / (1.0d * days));
		}
		else {
			perPeriod = (long) ((1.0d * available) / (1.0d * currDays));
		}
		return new PeriodBandwidth(period, usage, protect, value, percent, available, perPeriod);
	}


	/**
	 * Session count from getQuotaStats, Wi-Fi bytes protected from computeWifiBytesProtected, and
	 * per-day averages of both. A null day count means all time in computeWifiBytesProtected but
	 * daysSince(nowMillis) for the session query and the averages.
	 */
	public PeriodUsage computeUsage(Period period, long nowMillis) {		
		Integer days = period.getDays();
		WifiSessionCounts sessionMap = getQuotaStats(days, nowMillis);
		long usage = sessionMap.getCount();
		long savings = computeWifiBytesProtected(days);
		int currDays;
		if (days == null) {
			currDays = daysSince(nowMillis);
		} else {
			currDays = days;
		}
		if (days == null) {
			days = currDays;
		}
		// For example, 30 sessions over 10 days give an averageBytes of 3.0 despite the name, and
		// 500 protected bytes give an averageSavings of 50. A day count of 0 makes these double
		// divisions Infinity or NaN rather than throwing.
		double averageBytes = (1.0 * usage) / (1.0 * days);
		long averageSavings = (long) ((1.0 * savings) / (1.0 * days));
		return new PeriodUsage(period, usage, savings, averageBytes, averageSavings);
	}

	/**
	 * MONTHLY takes its day count from daysSince(nowMillis); every other period uses its fixed
	 * days field.
	 */
	public PeriodTotals computeStats(Period period, long nowMillis) {
		int days;
		if (period == Period.MONTHLY) {
			days = StatsReportBuilder.this.daysSince(nowMillis);
		} else {
			days = period.days;
		}
		long totalRequests = countRequestsScanned(days);
		long adsBlocked = countBlockedSites(days);
		// For example, 70 requests and 14 blocked sites over 7 days give 10.0 and 2.0 per day.
		// With days 0 the double divisions yield Infinity or NaN instead of an exception.
		double requestsPerDay = (totalRequests * 1.0) / (days * 1.0);
		double adsPerDay = (adsBlocked * 1.0) / (days * 1.0);
		return new PeriodTotals(period, totalRequests, adsBlocked,
				requestsPerDay, adsPerDay);
	}

	/**
	 * The switch picks which totals back each period: DAILY uses the last-week figures, WEEKLY the
	 * last-month ones and MONTHLY the all-time ones. The savings are then averaged per day and
	 * expressed as a percentage of bytes.
	 */
	public PeriodComparison computePeriodStats(Period period, long nowMillis) {
		Integer days = period.getDays();
		long totalSavings, totalBytes;
		switch (period) {
		case DAILY:
			totalSavings = getLastWeekSavings();
			totalBytes = getLastWeekBytes();
			break;
		case WEEKLY:
			totalSavings = getLastMonthSavings();
			totalBytes = getLastMonthBytes();
			break;
		case MONTHLY:
			totalSavings = getMonthlySavings();
			totalBytes = getMonthlyBytes();
			break;
		default:
			// checkArgument is called with false; if it returns instead of throwing, both totals
			// stay 0 and the averages below come out 0.
			Preconditions2.checkArgument(false,
					"Unsupported granularity " + period);
			totalSavings = 0;
			totalBytes = 0;
		}
		int currDays = StatsReportBuilder.this.daysSince(nowMillis);

		// The divisor is clamped to the days since nowMillis. For example, a 30-day period with
		// currDays 12 divides by 12, and a null or 0 day count also uses currDays.
		if (days == null || days == 0 || days > currDays) {
			days = Integer.valueOf(currDays);
		}

		long averageSavings = (long) ((totalSavings * 1.0) / (days * 1.0));
		long averageBytes = (long) ((totalBytes * 1.0) / (days * 1.0));
		// For example, 25 saved bytes out of 200 give 12.5. Zero bytes give 0 instead of dividing
		// by zero.
		double percent = ((totalBytes == 0) ? 0 : (totalSavings * 100.0)
				/ (totalBytes * 1.0));
		return new PeriodComparison(period, totalSavings, totalBytes, percent,
				averageSavings, averageBytes);
	}

	/**
	 * Blocked requests over every day since the first run.
	 */
	public long getBlockedSincePeriod() {
		return countBlockedSites(daysSinceFirstRun(settings));
	}

	/**
	 * Returns a new list of the entries with a positive total and a non-empty provider, leaving
	 * the input unchanged. The list must be non-null and hold only TrafficStats2 objects.
	 */
	public static List filterActive(List lst) {
		final List returnList = new ArrayList();
		Iterator iter = lst.iterator();
		while (iter.hasNext()) {
			TrafficStats2 curr = (TrafficStats2) iter.next();
			if (curr.getTotal() > 0 && !curr.getProvider().equalsIgnoreCase("")) {
				returnList.add(curr);
			}
		}
		return returnList;
	}

	/**
	 * Adds one "(a) " entry per account to myList and returns that same list. The account totals
	 * come from the account's primary state, cached bytes are summed from the files in its cache
	 * directory, and the peak and average rates come from the repeat-response source.
	 */
	public List addAccountStats(List myList) {
		final Map accounts = new HashMap();
		Account2[] lst = null;
		if (accountSource != null) {
			try {
				// Any failure while listing accounts, not only ObjectStoreException, is caught and
				// logged, leaving the map with the accounts stored before the failure.
				lst = (Account2[]) accountSource.getAll();
				for (int i = 0; i < lst.length; i++) {
					accounts.put(lst[i].getUid(), lst[i]);
				}
			} catch (ObjectStoreException ose) {
				log.error("Error getting accounts", ose);
			} catch (Throwable t) {
				log.error("Error getting accounts", t);
			}
		}
		Iterator iter = accounts.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = (Integer) iter.next();
			Integer fileCount;
			try {
				// The file count is looked up before the null check below, and a SQL failure
				// counts as 0 files.
				fileCount = Integer.valueOf(fileListSource.getDatabase().countFileRecords(key));
			} catch (SQLException se) {
				log.warn("Error getting file list size for acct="
						+ accounts.get(key));
				fileCount = Integer.valueOf(0);
			}
			TrafficStats2 acctStats = new TrafficStats2();
			acctStats.setType("(a) ");
			acctStats.setAttempts(fileCount.intValue());
			Account2 acct = (Account2) accounts.get(key);
			if (acct == null) {
				continue;
			}
			acctStats.setLabel(acct.getUrl());
			// The primary state's total bytes feed tx bytes, data bytes and latency alike, so
			// these three counters start equal for an account entry.
			acctStats.setUptime(acct.getPrimaryState().getTotalMillis());
			acctStats.setTxBytes(acct.getPrimaryState().getTotalBytes());
			acctStats.addDataBytes(acct.getPrimaryState().getTotalBytes());
			acctStats.addLatency(acct.getPrimaryState().getTotalBytes());
			acctStats.setLatencyTotal(acct.getPrimaryState().getOnlineMillis());
			acctStats.setLostBytes(acct.getPrimaryState().getOfflineBytes());
			acctStats.setRttTotal(acct.getPrimaryState().getRequestCount());
			acctStats
					.setJitterTotal(acct.getPrimaryState().getOfflineCount());
			String fileDirPath = CacheDirectory.accountDirPath(acct.getUid());
			File acctDir = new File(fileDirPath);
			// A missing or non-directory path leaves cached bytes at zero. FileSizeAccumulator
			// rejects every file, so the listing only adds up sizes.
			if (acctDir.exists() && acctDir.isDirectory()) {
				new DirectoryLister(acctDir, fileSizeSource)
						.listFiles(new FileSizeAccumulator(acctStats));
			}
			// The repeat-response source is opened and closed once per account. A
			// NotFoundException is logged at debug level and leaves the peak and average rates
			// unset, but the entry is still added below.
			try {
				repeatResponseDataSource.open();
				try {
					repeatResponses = repeatResponseDataSource
							.getDuplicateStats(key);
					acctStats.setPeakRate(repeatResponses
							.getRepeatResponseTotalBytes());
					acctStats.setAverageRate(repeatResponses
							.getRepeatResponseTotalCount());
				} finally {
					repeatResponseDataSource.close();
				}
			} catch (SQLException t) {
				log.error(
						"Selecting repeatResponsesByAccountRow for Account: "
								+ key, t);
			} catch (NotFoundException nfe) {
				log.debug("NotFoundException: {} {}", acct, nfe.getMessage());
			}
			myList.add(acctStats);
		}
		return myList;
	}

	/**
	 * Merges each domain-statistics row into the entry whose address equals the row's carrier
	 * name, or appends a new "(d) " entry. Rows with a null carrier name are skipped, and if the
	 * query fails the list is returned unchanged.
	 */
	public List addDomainStats(List myList) {
		List res = new ArrayList();
		try {
			domainDataSource.open();
			try {
				res = domainDataSource.listDomainStats();
			} finally {
				domainDataSource.close();
			}
		} catch (SQLException t) {
			log.error("Gathering stats for DomainStatisticDataSource", t);
		}
		Iterator iter = res.iterator();
		while (iter.hasNext()) {
			ConnectionStats ds = (ConnectionStats) iter.next();
			if (ds.getCarrierName() == null) {
				continue;
			}
			int index = this.indexOfAccount(ds.getCarrierName(), myList);
			boolean arrayAddition = false;
			TrafficStats2 dstats = null;
			if (index == -1) {
				dstats = new TrafficStats2();
				dstats.setType("(d) ");
				arrayAddition = true;
			} else {
				dstats = (TrafficStats2) myList.get(index);
			}
			// The connection type decides which counter pair receives the queued count and the
			// Wi-Fi bytes sent. Any type other than WIFI, CELLULAR or ROAMING goes to the drop and
			// timeout counts.
			if (ds.getConnType() == ConnectionType.WIFI) {
				dstats.addHandovers(ds.getQueuedCount());
				dstats.addReconnects(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.CELLULAR) {
				dstats.addPeakUsage(ds.getQueuedCount());
				dstats.addTotalSamples(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.ROAMING) {
				dstats.addDownloadBytes(ds.getQueuedCount());
				dstats.addUploadBytes(ds.getWifiBytesSent());
			} else {
				dstats.addDropCount(ds.getQueuedCount());
				dstats.addTimeoutCount(ds.getWifiBytesSent());
			}

			// Address and region are overwritten by every row merged into an entry, so the region
			// ends up with the last merged row's device id.
			dstats.setAddress(ds.getCarrierName());
			dstats.setRegion(ds.getDeviceId());
			dstats.addLatency(ds.getAckCount());
			dstats.addLossCount(ds.getErrorCount());
			dstats.addErrors(ds.getElapsedTime());

			dstats.addSentBytes(ds.getWifiBytesSent());
			dstats.addRetryCount(ds.getQueuedCount());
			dstats.addPackets(ds.getDataTime());
			// Roaming rows count the queued count as received bytes; all others count it as data
			// bytes.
			if (ds.isRoaming()) {
				dstats.addRxBytes(ds.getQueuedCount());
			} else {
				dstats.addDataBytes(ds.getQueuedCount());
			}
			dstats.addFailureCount(ds.getRetryBytes());
			dstats.addLostBytes(ds.getSignalStrength());
			dstats.addSentPackets(ds.getWriteBytes());
			dstats.addBufferBytes(ds.getBackoffTime());
			dstats.addPendingBytes(ds.getPollInterval());

			dstats.addActiveMillis(ds.getQuotaUsed());
			dstats.addIdleMillis(ds.getQuotaLimit());
			dstats.addBytesPerSecond(ds.getQuotaRemaining());
			dstats.addStallCount(ds.getCacheTime());
			dstats.addPauseMillis(ds.getThrottleCount());
			dstats.addSessionCount(ds.getRetryLimit());
			dstats.addConnectedAt(ds.getFlushTime());

			// Only entries created in this call are appended; matched entries were updated in
			// place, so the list never gains duplicates for a carrier already present.
			if (arrayAddition) {
				myList.add(dstats);
			}
		}
		return myList;
	}

	/**
	 * Merges every registry key into the entry whose address equals the key's stat source,
	 * skipping keys without one. Each entry accumulates the sums of all aggregates listed under
	 * its key, and address, region and provider are taken from the latest key merged.
	 */
	public List addTrackedResources(List l) {
		Map<RequestStatKey, List<StatAggregate>> map = StatsRegistry.INSTANCE.getStatsByKey();
		for (RequestStatKey k : map.keySet()) {
			if (k.getStatSource() == null) {
				continue;
			}
			int index = this.indexOfAccount(k.getStatSource(), l);
			TrafficStats2 dstats = null;
			boolean arrayAddition = false;
			if (index == -1) {
				dstats = new TrafficStats2();
				dstats.setType("(d) ");
				arrayAddition = true;
			} else {
				dstats = (TrafficStats2) l.get(index);
			}
			dstats.setAddress(k.getStatSource());
			dstats.setRegion(k.getStatSourceName());
			dstats.setProvider(k.getRefererDomain());
			List<StatAggregate> list = map.get(k);
			for (StatAggregate stat : list) {
				dstats.addRetryCount(stat.getRequestBytes() + stat
						.getResponseBytes());
				dstats.addPackets(stat.getDownloadBytes() + stat
						.getUploadBytes());
				dstats.addFailureCount(stat.getCount());
				dstats.addLostBytes(stat.getNonEmptyCount());
				dstats.addActiveMillis(stat.getMaxBytes());
				dstats.addIdleMillis(stat.getRawBytes());
				dstats.addBytesPerSecond(stat.getMobileCount());
				dstats.addStallCount(stat.getRetryCount());
				dstats.addPauseMillis(stat.getThrottledCount());
				dstats.addSessionCount(stat.getSignalLevelSum());
				dstats.addConnectedAt(stat.getBondSum());

				// Same counter routing by connection type as addDomainStats, here using request
				// plus response bytes and response bytes.
				if (k.getConnectionType() == ConnectionType.WIFI) {
					dstats.addHandovers(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addReconnects(stat.getResponseBytes());
				} else if (k.getConnectionType() == ConnectionType.CELLULAR) {
					dstats.addPeakUsage(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addTotalSamples(stat.getResponseBytes());
				} else if (k.getConnectionType() == ConnectionType.ROAMING) {
					dstats.addDownloadBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addUploadBytes(stat.getResponseBytes());
				} else {
					dstats.addDropCount(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addTimeoutCount(stat.getResponseBytes());
				}
				// Tunnelled keys count request plus response bytes only as received bytes. Other
				// keys count them as data bytes and also add upload bytes as errors and response
				// bytes as sent bytes, plus latency, loss and sent-packet counts when the key is
				// cacheable.
				if (k.isTunnelled()) {
					dstats.addRxBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
				} else {
					dstats.addDataBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addErrors(stat.getUploadBytes());

					dstats.addSentBytes(stat.getResponseBytes());
					if (k.isCacheable()) {
						dstats.addLatency(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addLossCount(stat.getDownloadBytes() + stat
								.getUploadBytes());
						dstats.addSentPackets(stat.getCount());
					}
				}
				// Chunked keys also add request bytes to buffer bytes and the count to pending
				// bytes.
				if (k.isBytesInChunked()) {
					dstats.addBufferBytes(stat.getRequestBytes());
					dstats.addPendingBytes(stat.getCount());
				}
			}
			if (arrayAddition) {
				l.add(dstats);
			}
		}
		return l;
	}

	// Groups the tracked stats by stat source name, keyed by domain within each group.
	public TreeMap addTrackedDomainsByRegion(TreeMap regions) {
		// Keys without a stat source name go under "Unknown". A new region map or domain entry is
		// put into its map only after the aggregates are summed, and existing ones are updated in
		// place. Unlike addTrackedResources, success and error counts are summed too.
		Map<RequestStatKey, List<StatAggregate>> map = StatsRegistry.INSTANCE.getStatsByKey();
		for (RequestStatKey k : map.keySet()) {
			String region = k.getStatSourceName();
			if (region == null) {
				region = "Unknown";
			}
			HashMap regionStats = (HashMap) regions.get(region);
			boolean statsAddition = false;
			boolean regionAddition = false;
			if (regionStats == null) {
				regionStats = new HashMap();
				regionAddition = true;
			}
			TrafficStats2 dstats = (TrafficStats2) regionStats.get(k.getDomain());
			if (dstats == null) {
				dstats = new TrafficStats2();
				dstats.setType("(d) ");
				statsAddition = true;
			}
			List<StatAggregate> list = map.get(k);
			for (StatAggregate stat : list) {
				dstats.addRetryCount(stat.getRequestBytes() + stat
						.getResponseBytes());
				dstats.addPackets(stat.getDownloadBytes() + stat
						.getUploadBytes());
				dstats.addFailureCount(stat.getCount());
				dstats.addLostBytes(stat.getNonEmptyCount());
				dstats.addActiveMillis(stat.getMaxBytes());
				dstats.addIdleMillis(stat.getRawBytes());
				dstats.addBytesPerSecond(stat.getMobileCount());
				dstats.addStallCount(stat.getRetryCount());
				dstats.addPauseMillis(stat.getThrottledCount());
				dstats.addSessionCount(stat.getSignalLevelSum());
				dstats.addConnectedAt(stat.getBondSum());

				if (k.getConnectionType() == ConnectionType.WIFI) {
					dstats.addHandovers(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addReconnects(stat.getResponseBytes());
				} else if (k.getConnectionType() == ConnectionType.CELLULAR) {
					dstats.addPeakUsage(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addTotalSamples(stat.getResponseBytes());
				} else if (k.getConnectionType() == ConnectionType.ROAMING) {
					dstats.addDownloadBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addUploadBytes(stat.getResponseBytes());
				} else {
					dstats.addDropCount(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addTimeoutCount(stat.getResponseBytes());
				}
				if (k.isTunnelled()) {
					dstats.addRxBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
				} else {
					dstats.addDataBytes(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addErrors(stat.getUploadBytes());

					dstats.addSentBytes(stat.getResponseBytes());
					if (k.isCacheable()) {
						dstats.addLatency(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addLossCount(stat.getDownloadBytes() + stat
								.getUploadBytes());
						dstats.addSentPackets(stat.getCount());
					}
				}
				if (k.isBytesInChunked()) {
					dstats.addBufferBytes(stat.getRequestBytes());
					dstats.addPendingBytes(stat.getCount());
				}
				dstats.addSuccessCount(stat.getCompletedCount());
				dstats.addErrorCount(stat.getRestartCount());
			}
			if (statsAddition) {
				regionStats.put(k.getDomain(), dstats);
			}
			if (regionAddition) {
				regions.put(region, regionStats);
			}
		}
		return regions;
	}

	/**
	 * Matches keys to entries with indexOfDomain, so keys for the same domain, or for a URL in
	 * that domain, accumulate into one entry; new entries are labeled with the domain. Unlike the
	 * other registry merges, non-tunnelled keys here also add response plus upload bytes to
	 * uptime.
	 */
	public List addTrackedDomainStats(List l) {
		{
			Map<RequestStatKey, List<StatAggregate>> map = StatsRegistry.INSTANCE.getStatsByKey();
			for (RequestStatKey k : map.keySet()) {
				int index = this.indexOfDomain(k.getDomain(), l);
				TrafficStats2 dstats = null;
				boolean arrayAddition = false;
				if (index == -1) {
					dstats = new TrafficStats2();
					dstats.setType("(d) ");
					dstats.setLabel(k.getDomain());
					arrayAddition = true;

				} else {
					dstats = (TrafficStats2) l.get(index);
				}
				// The category is set to each key's domain, so an entry matched by URL takes the
				// domain of the latest key merged into it.
				dstats.setCategory(k.getDomain());
				List<StatAggregate> list = map.get(k);
				for (StatAggregate stat : list) {
					dstats.addRetryCount(stat.getRequestBytes() + stat
							.getResponseBytes());
					dstats.addPackets(stat.getDownloadBytes() + stat
							.getUploadBytes());
					dstats.addFailureCount(stat.getCount());
					dstats.addLostBytes(stat.getNonEmptyCount());
					dstats.addActiveMillis(stat.getMaxBytes());
					dstats.addIdleMillis(stat.getRawBytes());
					dstats.addBytesPerSecond(stat.getMobileCount());
					dstats.addStallCount(stat.getRetryCount());
					dstats.addPauseMillis(stat.getThrottledCount());
					dstats.addSessionCount(stat.getSignalLevelSum());
					dstats.addConnectedAt(stat.getBondSum());
					if (k.getConnectionType() == ConnectionType.WIFI) {
						dstats.addHandovers(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addReconnects(stat.getResponseBytes());
					} else if (k.getConnectionType() == ConnectionType.CELLULAR) {
						dstats.addPeakUsage(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addTotalSamples(stat.getResponseBytes());
					} else if (k.getConnectionType() == ConnectionType.ROAMING) {

						dstats.addDownloadBytes(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addUploadBytes(stat.getResponseBytes());
					} else {
						dstats.addDropCount(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addTimeoutCount(stat.getResponseBytes());
					}
					if (k.isTunnelled()) {
						dstats.addRxBytes(stat.getRequestBytes() + stat
								.getResponseBytes());

					} else {
						dstats.addDataBytes(stat.getRequestBytes() + stat
								.getResponseBytes());
						dstats.addUptime(stat.getResponseBytes() + stat
								.getUploadBytes());
						dstats.addErrors(stat.getUploadBytes());

						dstats.addSentBytes(stat.getResponseBytes());
						if (k.isCacheable()) {
							dstats.addLatency(stat.getRequestBytes() + stat
									.getResponseBytes());
							dstats.addLossCount(stat.getDownloadBytes() + stat
									.getUploadBytes());
							dstats.addSentPackets(stat.getCount());

						}
					}
					if (k.isBytesInChunked()) {
						dstats.addBufferBytes(stat.getRequestBytes());
						dstats.addPendingBytes(stat.getCount());
					}
					dstats.addSuccessCount(stat.getCompletedCount());
					dstats.addErrorCount(stat.getRestartCount());
				}

				if (arrayAddition) {
					l.add(dstats);
				}
			}
			return l;
		}

	}

	/**
	 * Looks up and stores entries in hm by SSID, so rows sharing an SSID merge into one entry.
	 * Because the caller's map keeps these links after return, a later call with the same map
	 * updates the earlier entries without appending them again.
	 */
	public List addDomainStatsWithMap(List myList, HashMap hm) {
		HashMap domainStats = hm;
		List res = new ArrayList();
		try {
			domainDataSource.open();
			try {
				res = domainDataSource.listDomainStats();
			} finally {
				domainDataSource.close();
			}
		} catch (SQLException t) {
			log.error("Gathering stats for DomainStatisticDataSource", t);
		}
		Iterator iter = res.iterator();
		while (iter.hasNext()) {
			ConnectionStats ds = (ConnectionStats) iter.next();
			boolean arrayAddition = false;
			// Entries are looked up in the given map by SSID and new ones are stored in it, so
			// rows sharing an SSID merge into one list entry.
			TrafficStats2 dstats = (TrafficStats2) domainStats.get(ds.getSsid());
			if (dstats == null) {
				dstats = new TrafficStats2();
				dstats.setType("(d) ");
				dstats.setLabel(ds.getSsid());
				domainStats.put(ds.getSsid(), dstats);
				arrayAddition = true;
			}

			if (ds.getConnType() == ConnectionType.WIFI) {
				dstats.addHandovers(ds.getQueuedCount());
				dstats.addReconnects(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.CELLULAR) {
				dstats.addPeakUsage(ds.getQueuedCount());
				dstats.addTotalSamples(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.ROAMING) {
				dstats.addDownloadBytes(ds.getQueuedCount());
				dstats.addUploadBytes(ds.getWifiBytesSent());
			} else {
				dstats.addDropCount(ds.getQueuedCount());
				dstats.addTimeoutCount(ds.getWifiBytesSent());
			}

			dstats.setCategory(ds.getSsid());
			dstats.addLatency(ds.getAckCount());
			dstats.addLossCount(ds.getErrorCount());
			dstats.addErrors(ds.getElapsedTime());
			dstats.addSentBytes(ds.getWifiBytesSent());
			// Uptime here grows by the Wi-Fi bytes sent plus the elapsed time of each row.
			dstats.addUptime(ds.getWifiBytesSent() + ds.getElapsedTime());
			dstats.addRetryCount(ds.getQueuedCount());
			dstats.addPackets(ds.getDataTime());
			dstats.addSessionCount(ds.getRetryLimit());
			dstats.addConnectedAt(ds.getFlushTime());

			// As in addDomainStats, roaming rows count the queued count as received bytes, others
			// as data bytes.
			if (ds.isRoaming()) {
				dstats.addRxBytes(ds.getQueuedCount());
			} else {
				dstats.addDataBytes(ds.getQueuedCount());
			}

			dstats.addFailureCount(ds.getRetryBytes());
			dstats.addLostBytes(ds.getSignalStrength());
			dstats.addSentPackets(ds.getWriteBytes());
			dstats.addBufferBytes(ds.getBackoffTime());

			dstats.addPendingBytes(ds.getPollInterval());

			dstats.addSuccessCount(ds.getWriteCount());
			dstats.addErrorCount(ds.getReadCount());

			dstats.addActiveMillis(ds.getQuotaUsed());
			dstats.addIdleMillis(ds.getQuotaLimit());
			dstats.addBytesPerSecond(ds.getQuotaRemaining());
			dstats.addStallCount(ds.getCacheTime());
			dstats.addPauseMillis(ds.getThrottleCount());

			if (arrayAddition) {
				myList.add(dstats);
			}
		}
		return myList;
	}

	// Groups the domain stats by device id, keyed by SSID within each group.
	public TreeMap addDomainStatsByRegion(TreeMap regions, HashMap accounts) {
		List res = new ArrayList();
		try {
			domainDataSource.open();
			try {
				res = domainDataSource.listDomainStats();
			} finally {
				domainDataSource.close();
			}
		} catch (SQLException t) {
			log.error("Gathering stats for DomainStatisticDataSource", t);
		}
		Iterator iter = res.iterator();
		while (iter.hasNext()) {
			ConnectionStats ds = (ConnectionStats) iter.next();
			String region = ds.getDeviceId();
			if (region == null) {
				region = "Unknown";
			}
			HashMap regionStats = (HashMap) regions.get(region);
			boolean statsAddition = false;
			boolean regionAddition = false;
			if (regionStats == null) {
				regionStats = new HashMap();
				regionAddition = true;
			}
			TrafficStats2 dstats = (TrafficStats2) regionStats.get(ds.getSsid());
			if (dstats == null) {
				dstats = new TrafficStats2();
				statsAddition = true;
			}
			// An entry becomes "(a) " when accounts has a non-null value for the SSID, otherwise
			// "(d) ". The type is set again on every row, but rows with the same SSID always get
			// the same result.
			if (accounts.get(ds.getSsid()) != null) {
				dstats.setType("(a) ");
			} else {
				dstats.setType("(d) ");
			}

			if (ds.getConnType() == ConnectionType.WIFI) {
				dstats.addHandovers(ds.getQueuedCount());
				dstats.addReconnects(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.CELLULAR) {
				dstats.addPeakUsage(ds.getQueuedCount());
				dstats.addTotalSamples(ds.getWifiBytesSent());
			} else if (ds.getConnType() == ConnectionType.ROAMING) {
				dstats.addDownloadBytes(ds.getQueuedCount());
				dstats.addUploadBytes(ds.getWifiBytesSent());
			} else {
				dstats.addDropCount(ds.getQueuedCount());
				dstats.addTimeoutCount(ds.getWifiBytesSent());
			}

			dstats.setCategory(ds.getSsid());
			dstats.addLatency(ds.getAckCount());
			dstats.addLossCount(ds.getErrorCount());
			dstats.addErrors(ds.getElapsedTime());
			dstats.addSentBytes(ds.getWifiBytesSent());
			dstats.addRetryCount(ds.getQueuedCount());
			dstats.addPackets(ds.getDataTime());
			dstats.addSessionCount(ds.getRetryLimit());
			dstats.addConnectedAt(ds.getFlushTime());

			if (ds.isRoaming()) {
				dstats.addRxBytes(ds.getQueuedCount());
			} else {
				dstats.addDataBytes(ds.getQueuedCount());
			}

			dstats.addFailureCount(ds.getRetryBytes());
			dstats.addLostBytes(ds.getSignalStrength());
			dstats.addSentPackets(ds.getWriteBytes());
			dstats.addBufferBytes(ds.getBackoffTime());
			dstats.addPendingBytes(ds.getPollInterval());

			dstats.addSuccessCount(ds.getWriteCount());
			dstats.addErrorCount(ds.getReadCount());

			dstats.addActiveMillis(ds.getQuotaUsed());
			dstats.addIdleMillis(ds.getQuotaLimit());
			dstats.addBytesPerSecond(ds.getQuotaRemaining());
			dstats.addStallCount(ds.getCacheTime());
			dstats.addPauseMillis(ds.getThrottleCount());

			if (statsAddition) {
				regionStats.put(ds.getSsid(), dstats);
			}
			if (regionAddition) {
				regions.put(region, regionStats);
			}
		}
		return regions;
	}

	/**
	 * Marks existing list entries whose domain has repeat-resource data and is among the
	 * configured top sites. Each gets the tracked flag, a duration from the resource value and,
	 * when a totals row matches, a score from its bytes in. Resources outside the top sites or
	 * without a list entry are skipped, and no entries are added.
	 */
	public List addResourceTracking(List list) {
		GlobalConfig global = MoboConfigInstance.get().getGlobal();
		try {
			domainDataSource.open();
			try {
				trackedResourceDataSource.open();
				try {
					// The top-site count limit comes from the global config, and
					// getRepeatDomainBytes is always called with the fixed arguments 1 and 0L.
					List topSites = domainDataSource.getTopSites(global
							.getDataUsageResourceTrackingTopSiteLimit());
					List resources = trackedResourceDataSource
							.getRepeatDomainBytes(1, 0L);
					List scores = trackedResourceDataSource.getDomainBytesTotals();
					Iterator iter = resources.iterator();
					while (iter.hasNext()) {
						LabelValuePair resource = (LabelValuePair) iter.next();
						if (!containsSite(resource.getLabel(), topSites)) {
							continue;
						}
						// indexOfDomain matches on the category first, then on the label's domain,
						// so a resource label can mark an entry labeled with a URL.
						int index = indexOfDomain(resource.getLabel(), list);
						if (index != -1) {
							TrafficStats2 stats = (TrafficStats2) list.get(index);
							stats.setTracked(true);
							stats.setDuration(resource.getValue());
							UsageSummary score = findScore(resource.getLabel(),
									scores);
							if (score != null) {
								stats.setScore(score.getBytesIn());
							}
						}
					}
				} finally {
					trackedResourceDataSource.close();
				}
			} finally {
				domainDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gathering stats for TrackedResourceDataSource", se);
		}
		return list;
	}

	public List getWeeklyStatsDefault() {
		return getLastWeekStats(includeAll);
	}

	public List getLastMonthStatsDefault() {
		return getLastMonthStats(includeAll);
	}

	public List getLastMonthStats(boolean showAll) {
		final List myArray = new ArrayList();
		// The window runs from one month back to now; getLastMonthBytes and getLastMonthSavings use it.
		long lowerBound = DateUtils.dateWithOffset(null, -1, null, null, 0, 0,
				0, 0);
		long upperBound = System.currentTimeMillis();

		try {
			primaryDataSource.open();
			try {
				// Only the primary source is read. A SQL error is logged and the method returns
				// whatever was gathered, possibly an empty list.
				gatherTopSavers(primaryDataSource, myArray, lowerBound,
						upperBound, showAll);
			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Gather today stats error", se);
		}
		return myArray;
	}

	public List getLastWeekStats(boolean showAll) {
		final List myArray = new ArrayList();
		// Starts six days back and ends one day ahead, covering seven days; getLastWeekBytes and
		// getLastWeekSavings use this window.
		long lowerBound = DateUtils.dateWithOffset(null, null, null, -6, 0, 0,
				0, 0);
		long upperBound = DateUtils.dateWithOffset(null, null, null, 1, 0, 0,
				0, 0);
		try {

			primaryDataSource.open();
			{
				{
					try {
						// The source is closed as soon as gathering ends; if open throws, close is
						// not reached because the try starts only after it.
						gatherTopSavers(primaryDataSource, myArray, lowerBound,
								upperBound, showAll);
					} finally {
						primaryDataSource.close();
					}
				}
			}

		} catch (SQLException se) {
			log.error("Gather last week stats error", se);
		}
		return myArray;
	}

	/**
	 * Eight boundary points form seven windows: six built from day offsets -6 through 0, and a
	 * final one from the offset-0 point to now. Window index 0 is the oldest, and each window's
	 * grouped primary rows are merged with their index.
	 */
	public List getRecentTopSavers() {
		final List periodPoints = new ArrayList();
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null,
				-6, 0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null, -5,0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null,-4,0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null, -3,0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null,-2, 0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null, -1,0, 0, 0, 0)));
		periodPoints.add(new Long(DateUtils.dateWithOffset(null, null, null, 0,0, 0, 0, 0)));

		periodPoints.add(new Long(System.currentTimeMillis()));
		final List returnList = new ArrayList();
		try {

			primaryDataSource.open();
			{
				{
					try {
						for (int i = 0; i < periodPoints.size() - 1; i++) {

							final List periodConnections = primaryDataSource.findGroupedBetween(
									((Long) periodPoints.get(i)).longValue(),
									((Long) periodPoints.get(i + 1))
											.longValue());

							addTopSaversPeriod(periodConnections, returnList, i, periodPoints);

						}

					} finally {
						primaryDataSource.close();
					}
				}
			}
		} catch (SQLException se) {
			log.warn("Error getting stats: ", se);
		}
		return returnList;
	}

	/**
	 * Fetches the rows between lbound and ubound from the given source, keeps those that pass
	 * filterSites and StatFilter.CONNECTION_TYPE, and merges each into eList with
	 * findMatchingStats or appends a new entry. The includeAll parameter takes precedence over the
	 * field of the same name.
	 */
	public void gatherTopSavers(final TrafficTotals ds, final List eList, long lbound, long ubound,
			boolean includeAll) {
		// When the per-site preference is on, matching also requires the same description, so rows
		// from one title with different descriptions stay separate.
		final boolean includeLabel = settings
				.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
		final List stats;
		try {
			stats = filterSites(ds.findBetween(lbound, ubound), includeAll);
			for (Iterator iter = stats.iterator(); iter.hasNext();) {
				final ConnectionStatsView conn = (ConnectionStatsView) iter.next();
				if (!StatFilter.CONNECTION_TYPE.matches(conn)) {
					continue;
				}
				final TrafficStats2 ts = findMatchingStats(conn, eList,
						includeLabel);
				if (ts == null) {
					// no match found, so add new.
					final TrafficStats2 tsNew = new TrafficStats2();
					tsNew.setAddress(conn.getTitle());
					tsNew.setProvider(conn.getDescription());
					tsNew.setUptime(conn.getBytesFromCache());
					// A new entry stores bytes total both as retry count and as tx bytes, and a
					// merge adds to both, so the two counters stay equal for entries built here.
					tsNew.addRetryCount(conn.getBytesTotal());
					tsNew.setTxBytes(conn.getBytesTotal());
					tsNew.setPeakLatency(conn.getTimeoutMillis());
					tsNew.setConnectionType(conn.getConnectionType());
					tsNew.setLastConnectionType(conn.getNetworkKind());

					tsNew.setMinLatency(conn.getCachedRequestTime());
					tsNew.setMaxLatency(conn.getNoncachedRequestTime());
					tsNew.setDisconnectedAt(conn.getId());

					tsNew.setActiveMillis(conn.getOriginalContentLengthFromNetwork());
					tsNew.setIdleMillis(conn.getCompressedContentLengthFromNetwork());
					tsNew.setBufferedMs(conn.getBytesInEncrypted());
					tsNew.setJitterCount(conn.getBytesOutEncrypted());
					tsNew.setLastSampleTime(conn.getBytesInNonEncrypted());
					tsNew.setLastUpdateTime(conn.getBytesOutNonEncrypted());
					tsNew.setSessionCount(conn.getLevel());
					tsNew.setConnectedAt(conn.getVideoSavings());
					tsNew.setVpnBytes(conn.getSecuredWifiSessions());
					tsNew.setOtherBytes(conn.getUnSecuredWifiSessions());
					
					
					eList.add(tsNew);
				} else { // connection matches an existing connection, accumulate
					ts.addUptime(conn.getBytesFromCache());
					ts.addRetryCount(conn.getBytesTotal());
					ts.addTxBytes(conn.getBytesTotal());

					ts.addActiveMillis(conn.getOriginalContentLengthFromNetwork());
					ts.addIdleMillis(conn.getCompressedContentLengthFromNetwork());
					ts.addBufferedMs(conn.getBytesInEncrypted());
					ts.addJitterCount(conn.getBytesOutEncrypted());
					ts.addLastSampleTime(conn.getBytesInNonEncrypted());
					ts.addLastUpdateTime(conn.getBytesOutNonEncrypted());
					ts.addMaxLatency(conn.getNoncachedRequestTime());

					ts.addMinLatency(conn.getCachedRequestTime());
					ts.addSessionCount(conn.getLevel());
					ts.addConnectedAt(conn.getVideoSavings());
					ts.addVpnBytes(conn.getSecuredWifiSessions());
					ts.addOtherBytes(conn.getUnSecuredWifiSessions());
				}
			}
		} catch (android.database.SQLException se) {
			log.error("Gather top savers from userStats", se);
		}
		// The sort runs even after an error and orders the whole list, including entries from
		// earlier calls, in descending total or tx bytes depending on includeAll.
		Collections.sort(eList, new BytesComparator(includeAll));
	}

	/**
	 * Called by addTopSaversPeriod once for each row, after the row was merged into newList, with
	 * the window index i and the boundary list. Subclasses can use these to record per-window
	 * values for the row.
	 */
	public abstract void addSaverEntry(List newList, int i,
			ConnectionStatsView conn, List periodPoints, boolean includeLabel);

	/**
	 * All-time session counts: getQuotaStats gets null days and uses daysSince on the first-run
	 * time. For example, a first run 9.5 days ago gives 10 days.
	 */
	public WifiSessionCounts getTotalQuotaStats() {
		return getQuotaStats(null, getFirstRunDate());
	}

	/**
	 * Session and protected-byte figures for the period, formatted by toBytesStatus.
	 */
	public FeatureStats buildStatus(Period period, long nowMillis) {
		return toBytesStatus(computeUsage(period, nowMillis));
	}

	/**
	 * Counts the distinct descriptions among rows whose title the global config marks as a browser
	 * app. The monthly flag picks the secondary source's referer and source pairs; otherwise the
	 * primary source's domains and sources over the configured quota range are used. A SQL error
	 * returns 0.
	 */
	public long countBrowserSites(boolean isMonthly) {
		final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
		// The counter filters its input again through filterList with showAll false before
		// scanning, and returns the size of the set as an Integer.
		ValueGetter countBrowser = new ValueGetter() {
			public Integer countBrowserApps(List ds) {
				ds = filterList(StatsReportBuilder.this, ds, false);
				final Set apps = new HashSet();
				final Iterator iter2 = ds.iterator();
				while (iter2.hasNext()) {
					final ConnectionStatsView connection = (ConnectionStatsView) iter2.next();
					if (globalConfig.isBrowserApp(connection.getTitle())) {
						apps.add(connection.getDescription());
					}
				}
				return Integer.valueOf(apps.size());
			}

			@Override
			public Object func(Object obj) {
				return countBrowserApps((List) obj);
			}
		};
		UserStatisticsDataSource monthlyUseDS = null;
		MonthlyStatsDataSource monthDS = null;
		if (isMonthly) {
			try {
				// The cast requires the secondary source to be a MonthlyStatsDataSource; monthDS
				// stays null until it succeeds, which the finally block checks before closing.
				monthDS = (MonthlyStatsDataSource) this.secondaryDataSource;
				monthDS.open();
				final List ds = filterSites(
						monthDS.distinctRefererSourcePairs(), false);
				return ((Integer) countBrowser.func(ds)).intValue();
			} catch (android.database.SQLException se) {
				log.error("getWebsitesProtected error:" + se);
				return 0;
			} finally {
				if (monthDS != null) {
					monthDS.close();
				}
			}
		} else {
			try {
				monthlyUseDS = (UserStatisticsDataSource) this.primaryDataSource;
				monthlyUseDS.open();
				// The non-monthly window starts getMaxServerQuotaRange days back and ends now.
				int numDays = MoboConfigInstance.get().getGlobal()
						.getMaxServerQuotaRange();
				final List ds = filterSites(
						monthlyUseDS.distinctDomainsAndSources(
								DateUtils.dateWithOffset(null, null,
										null, -numDays, 0, 0, 0, 0),
								System.currentTimeMillis()), false);
				return ((Integer) countBrowser.func(ds)).intValue();
			} catch (android.database.SQLException se) {
				log.error("getWebsitesProtected error:" + se);
				return 0;
			} finally {
				if (monthlyUseDS != null) {
					monthlyUseDS.close();
				}
			}
		}
	}

	/**
	 * Counts the rows left after filterSites, from the secondary source's distinct stat sources
	 * when monthly, otherwise from the primary source's distinct sources over the configured quota
	 * range. Only android.database.SQLException is caught, returning 0.
	 */
	public long countAppsProtected(boolean isMonthly) {
		UserStatisticsDataSource monthlyUseDS = null;
		MonthlyStatsDataSource monthDS = null;
		if (isMonthly) {
			try {
				monthDS = (MonthlyStatsDataSource) this.secondaryDataSource;
				monthDS.open();
				final List ds = filterSites(monthDS.distinctStatSources(),
						false);
				return ds.size();
			} catch (android.database.SQLException se) {
				log.error("getAppsProtected error:" + se);
				return 0;
			} finally {
				if (monthDS != null) {
					monthDS.close();
				}
			}
		} else {
			try {
				monthlyUseDS = (UserStatisticsDataSource) this.primaryDataSource;
				monthlyUseDS.open();
				int numDays = MoboConfigInstance.get().getGlobal()
						.getMaxServerQuotaRange();
				final List ds = filterSites(
						monthlyUseDS.distinctSources(
								DateUtils.dateWithOffset(null, null,
										null, -numDays, 0, 0, 0, 0),
								System.currentTimeMillis()), false);
				return ds.size();
			} catch (android.database.SQLException se) {
				log.error("getAppsProtected error:" + se);
				return 0;
			} finally {
				if (monthlyUseDS != null) {
					monthlyUseDS.close();
				}
			}
		}
	}

	/**
	 * Removes, in place, every row that does not match the app-id filter, and returns the same
	 * list. When showAll is set, cellular rows whose network kind is Wi-Fi also get their cache
	 * bytes set to 0. A null list gives a new empty list instead.
	 */
	public final List filterSites(List connections, boolean showAll) {
		if (connections == null) {
			return new ArrayList();
		}
		StatFilter.NamedFilter nonTunnelFilter = new StatFilter.NamedFilter(
				Constants.getAppId(), null);
		for (int i = 0, j = connections.size(); i < j; i++) {
			final ConnectionStatsView connection = (ConnectionStatsView) connections
					.get(i);
			if (!nonTunnelFilter.matches(connection)) {
				// Removing an element shifts the later ones left, so i steps back and the bound is
				// refreshed so that the element now at i is checked next.
				connections.remove(i);
				i--;
				j = connections.size();
			} else if (showAll
					&& ConnectionType.CELLULAR == connection
							.getConnectionType()
					&& ConnectionType.WIFI == connection.getNetworkKind()) {
				connection.setBytesFromCache(0L);
			}
		}
		return connections;
	}

	public String normalizeUrl(String s) {
		if (s.contains("://")) {
			return s;
		}
		return "http://" + s;
	}

	/**
	 * Position of the first entry whose address equals key, or -1. A null key never matches,
	 * because equals on a non-null address returns false.
	 */
	public int indexOfAccount(String key, List l) {
		Iterator iter = l.iterator();
		int i = 0;
		while (iter.hasNext()) {
			TrafficStats2 s = (TrafficStats2) iter.next();
			if (s.getAddress() != null && s.getAddress().equals(key)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Position of the first entry whose category equals key, or whose label is in the same domain
	 * as key after normalizeUrl. Both checks run on each entry before moving to the next, so an
	 * earlier label match wins over a later category match.
	 */
	public int indexOfDomain(String key, List l) {
		Iterator iter = l.iterator();
		int i = 0;
		while (iter.hasNext()) {
			TrafficStats2 s = (TrafficStats2) iter.next();
			if (s.getCategory() != null && s.getCategory().equals(key)) {
				if (log.isDebugEnabled()) {
					log.debug("Found Domain match (Domain): " + key);
				}
				return i;
			}
			String normalizedKey = normalizeUrl(key);
			boolean val = UrlUtils.isSameDomain(s.getLabel(), normalizedKey);
			if (val) {
				if (log.isDebugEnabled()) {
					log.debug("Found Domain match (URL): " + s.getLabel());
				}
				return i;
			}

			i++;
		}
		return -1;
	}

	/**
	 * Exact, case-sensitive host-name match. It returns null when there is none, which
	 * addResourceTracking treats as no score.
	 */
	public UsageSummary findScore(String domain, List scores) {
		Iterator iter = scores.iterator();
		while (iter.hasNext()) {
			UsageSummary score = (UsageSummary) iter.next();
			if (score.getHostName().equals(domain)) {
				return score;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry with the same address as the row's title and the same peak latency
	 * as its timeout, and, when includeLabel is set, the same provider as its description. A null
	 * row returns null.
	 */
	public TrafficStats2 findMatchingStats(ConnectionStatsView conn, List returnList, boolean includeLabel) {
		if (conn == null) {
			return null;
		}
		TrafficStats2 curr = null;
		Iterator iter2 = returnList.iterator();
		while (iter2.hasNext()) {
			curr = (TrafficStats2) iter2.next();
			if (curr.getAddress().equals(conn.getTitle())
					&& (curr.getPeakLatency() == conn.getTimeoutMillis())
					&& (!includeLabel || curr.getProvider().equals(
							conn.getDescription()))) {
				return curr;
			}
		}
		return null;
	}

	/**
	 * Merges the rows of one window into newList like gatherTopSavers, but without the
	 * connection-type check or sorting. Merges here leave the retry count unchanged. Each row also
	 * sets rank, carrier and signal when it creates an entry.
	 */
	public void addTopSaversPeriod(List periodConnections, List newList, int i,
			List periodPoints) {
		final boolean includeLabel = settings
				.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
		{
			ConnectionStatsView conn = null;
			Iterator iter = periodConnections.iterator();
			while (iter.hasNext()) {
				conn = (ConnectionStatsView) iter.next();
				final TrafficStats2 ts = findMatchingStats(conn, newList,
						includeLabel);
				if (ts == null) {
					// no match found, so add new.
					final TrafficStats2 tsNew = new TrafficStats2();
					tsNew.setProvider(conn.getDescription());
					tsNew.setAddress(conn.getTitle());
					tsNew.setRank(conn.getOptimizationLevel());
					tsNew.setCarrier(conn.getServerRegionHost());
					tsNew.setSignal(conn.getRetries());
					tsNew.setUptime(conn.getBytesFromCache());
					tsNew.setTxBytes(conn.getBytesTotal());
					tsNew.setMinLatency(conn.getCachedRequestTime());
					tsNew.setMaxLatency(conn.getNoncachedRequestTime());
					tsNew.setConnectionType(conn.getConnectionType());
					tsNew.setPeakLatency(conn.getTimeoutMillis());
					tsNew.setDisconnectedAt(conn.getId());

					tsNew.setActiveMillis(conn.getOriginalContentLengthFromNetwork());
					tsNew.setIdleMillis(conn.getCompressedContentLengthFromNetwork());
					tsNew.setBufferedMs(conn.getBytesInEncrypted());
					tsNew.setJitterCount(conn.getBytesOutEncrypted());
					tsNew.setLastSampleTime(conn.getBytesInNonEncrypted());
					tsNew.setLastUpdateTime(conn.getBytesOutNonEncrypted());
					tsNew.setSessionCount(conn.getLevel());
					tsNew.setConnectedAt(conn.getVideoSavings());
					tsNew.setVpnBytes(conn.getSecuredWifiSessions());
					tsNew.setOtherBytes(conn.getUnSecuredWifiSessions());
					
					
					newList.add(tsNew);
				} else { // connection matches an existing connection, accumulate
					ts.addUptime(conn.getBytesFromCache());
					ts.addTxBytes(conn.getBytesTotal());

					ts.addActiveMillis(conn.getOriginalContentLengthFromNetwork());
					ts.addIdleMillis(conn.getCompressedContentLengthFromNetwork());
					ts.addBufferedMs(conn.getBytesInEncrypted());
					ts.addJitterCount(conn.getBytesOutEncrypted());
					ts.addLastSampleTime(conn.getBytesInNonEncrypted());
					ts.addLastUpdateTime(conn.getBytesOutNonEncrypted());
					ts.addMaxLatency(conn.getNoncachedRequestTime());

					ts.addMinLatency(conn.getCachedRequestTime());
					ts.addSessionCount(conn.getLevel());
					ts.addConnectedAt(conn.getVideoSavings());
					ts.addVpnBytes(conn.getSecuredWifiSessions());
					ts.addOtherBytes(conn.getUnSecuredWifiSessions());
				}
				// Runs for every row, whether it created an entry or was merged into one, so
				// subclasses see the same row count as the input.
				addSaverEntry(newList, i, conn, periodPoints, includeLabel);
			}
		}
	}

	/**
	 * True when any record's name equals site exactly; siteList must hold only SessionRecord
	 * objects.
	 */
	public boolean containsSite(String site, List siteList) {
		Iterator iter = siteList.iterator();
		while (iter.hasNext()) {
			SessionRecord value = (SessionRecord) iter.next();
			if (value.getName().equals(site)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wi-Fi bytes protected over every day since the first run, from the primary source only,
	 * since days is non-null.
	 */
	public long getWifiBytesProtectedToday() {
		return computeWifiBytesProtected(daysSinceFirstRun(settings));
	}

	public FeatureStats getBlockStatus(Period period, long now) {
		return buildBlockStatus(period, now);
	}

	/**
	 * Sums encrypted and non-encrypted Wi-Fi bytes for this app from the primary source over the
	 * window from numDays back to now. A null day count uses the configured quota range as the
	 * window and also adds the secondary source's sums from time zero. For example, with days 7
	 * only the last 7 days of primary data count.
	 */
	public long computeWifiBytesProtected(Integer days) {
		int numDays;
		if (days != null) {
			numDays = days.intValue();
		} else {
			numDays = MoboConfigInstance.get().getGlobal()
					.getMaxServerQuotaRange();
		}
		long value = DateUtils.dateWithOffset(null, null, null, -numDays, 0, 0,
				0, 0);
		StatFilter.NamedFilter appFilter = createAppFilter(StatFilter.WIFI_ONLY);
		long protectedValue = 0;
		try {
			primaryDataSource.open();

			protectedValue = primaryDataSource.encryptedBytes(value,
					System.currentTimeMillis(), appFilter);
			protectedValue += primaryDataSource.sumNonEncryptedBytes(value,
					System.currentTimeMillis(), appFilter);

		} catch (SQLException se) {
			// An error keeps any sum already read; for example, if the encrypted query succeeded
			// before the non-encrypted one failed, its value is returned.
			log.error("computeWifiBytesProtected error:" + se);
		} finally {
			primaryDataSource.close();
		}

		if (days == null) {
			// Total
			try {
				secondaryDataSource.open();

				protectedValue += secondaryDataSource.encryptedBytes(0,
						System.currentTimeMillis(), appFilter);
				protectedValue += secondaryDataSource.sumNonEncryptedBytes(0,
						System.currentTimeMillis(), appFilter);
			} catch (SQLException se) {
				log.error("computeWifiBytesProtected error:" + se);
			} finally {
				secondaryDataSource.close();
			}
		}
		return protectedValue;
	}

	/**
	 * Main value is the total requests scanned, sub value the blocked count, and the status text
	 * takes both per-day averages with one decimal in the default locale.
	 */
	public FeatureStats buildBlockStatus(Period period, long nowMillis) {
		FeatureStats fs = new FeatureStats();

		PeriodTotals p = computeStats(period, nowMillis);

		fs.setMainValue(TextUtils2.formatDecimal(p.getFirstTotal(), false));
		fs.setSubValue(TextUtils2.formatDecimal(p.getSecondTotal(), false));
		String firstPerDay = String.format(Locale.getDefault(),
				"%.1f", p.getFirstAverage());
		String secondPerDay = String.format(Locale.getDefault(),
				"%.1f", p.getSecondAverage());
		String generalStatus = LocalizedTextConfig
				.get(LocalizedTextConfig.CustomizableStrings.blockGeneralStatus.name());
		fs.setGeneralStatus(String.format(generalStatus, firstPerDay, secondPerDay));
		fs.setGeneralSubString(firstPerDay);
		fs.setTags(new String[] { firstPerDay, secondPerDay });
		return fs;
	}

	/**
	 * The main value is the used figure when usePercent is set and the available bytes otherwise.
	 * The sub value is the boosted percentage or the unprotected-session value with a unit suffix.
	 * The status text always shows the percentage and the formatted total bytes.
	 */
	public FeatureStats buildBondStatus(Period period, long nowMillis, boolean usePercent) {
		FeatureStats fs = new FeatureStats();
		String units[] = unitLabels();
		PeriodBandwidth bandwidth = computeBandwidth(period, nowMillis);
		fs.setMainValue(TextUtils2.formatDecimal(usePercent ? bandwidth.getUsed(): 
			bandwidth.getAvailable(), false));
		fs.setMainValueUnits("");
		fs.setMainSecondValue(TextUtils2
				.formatDecimal(bandwidth.getRemaining(), false));

		// Formatted with the default locale, unlike buildBlockStatus, which passes the locale
		// explicitly.
		String percentValue = String.format("%.1f", bandwidth.getPercent());

		if (usePercent) {
			fs.setSubValue(percentValue);
			fs.setSubValueUnits("%");
		}
		else {
			String subValue = TextUtils2.formatCountWithUnit(bandwidth.getValue(), false,
					units);
			String subValueUnits = TextUtils2.unitSuffix(bandwidth.getValue(),units);
			fs.setSubValue(subValue);
			fs.setSubValueUnits(subValueUnits);
		}
		String totalCountString = TextUtils2.formatCountWithUnit(
				bandwidth.getTotalBytes(), true, units);
		String percentageString = percentValue + "%";
		String generalStatus = LocalizedTextConfig
		.get(LocalizedTextConfig.CustomizableStrings.bondGeneralStatus.name());
		fs.setGeneralStatus(String.format(generalStatus, percentageString,
				totalCountString));
		fs.setGeneralSubString(percentageString);
		fs.setTags(new String[] { percentageString, totalCountString });
		return fs;
	}

	/**
	 * Merges entries sharing a category into the first entry seen for it, so the source entries
	 * that win are modified in place. A null category is a key like any other. The merged entries
	 * come back in reverse natural order of TrafficStats2.
	 */
	public List mergeByAccount(List src) {
		HashMap m = new HashMap();
		for (Iterator iter = src.iterator(); iter.hasNext();) {
			TrafficStats2 curr2 = (TrafficStats2) iter.next();
			TrafficStats2 curr = (TrafficStats2) m.get(curr2.getCategory());
			if (curr == null) {
				m.put(curr2.getCategory(), curr2);
				continue;
			}
			curr.addRetryCount(curr2.getRetryCount());
			curr.addRxBytes(curr2.getRxBytes());
			curr.addDataBytes(curr2.getDataBytes());
			curr.addSentBytes(curr2.getSentBytes());
			curr.addErrors(curr2.getErrors());
			curr.addUptime(curr2.getUptime());
			curr.addLatency(curr2.getLatency());

			// Score and duration are summed through their setters because there is no add method
			// for them.
			curr.setScore(curr.getScore() + curr2.getScore());
			curr.setDuration(curr.getDuration() + curr2.getDuration());
			curr.addSuccessCount(curr2.getSuccessCount());
			curr.addErrorCount(curr2.getErrorCount());
			curr.addFailureCount(curr2.getFailureCount());
			curr.addLostBytes(curr2.getLostBytes());
			curr.addSessionCount(curr2.getSessionCount());
			curr.addConnectedAt(curr2.getConnectedAt());

		}
		Set s = m.keySet();
		List l = new ArrayList();
		for (Iterator iter = s.iterator(); iter.hasNext();) {
			Object category = iter.next();
			l.add((TrafficStats2) m.get(category));
		}
		Collections.sort(l, Collections.reverseOrder());
		return l;
	}

	/**
	 * Main value is the saved bytes with unit suffix, sub value the savings percentage with one
	 * decimal, and the status text shows the total and average bytes per day from
	 * computePeriodStats.
	 */
	public FeatureStats buildOptimizeStatus(Period period, long nowMillis) {
		FeatureStats fs = new FeatureStats();

		String units[] = unitLabels();
		PeriodComparison ps = computePeriodStats(period, nowMillis);
		fs.setMainValue(TextUtils2.formatCountWithUnit(ps.getSavings(), false,
				units));
		fs.setMainValueUnits(TextUtils2.unitSuffix(ps.getSavings(), units));
		String totalCountString = TextUtils2.formatCountWithUnit(ps.getBytes(),
				true, units);
		String avgString = TextUtils2.formatCountWithUnit(ps
				.getAverageBytes(), true, units);

		fs.setSubValue(String.format("%.1f", ps.getPercent()) + "%");
		fs.setGeneralStatus(String.format(LocalizedTextConfig
				.get(LocalizedTextConfig.CustomizableStrings.optimizeGeneralStatus.name()),
				totalCountString, avgString));
		fs.setGeneralSubString(totalCountString);
		fs.setTags(new String[] { totalCountString, avgString });
		return fs;
	}

	/**
	 * Main value is the count as plain text, sub value the bytes with unit suffix, and the status
	 * text shows the per-day average with one decimal and the per-period bytes. Static, so it
	 * needs only the PeriodUsage.
	 */
	public static FeatureStats toBytesStatus(PeriodUsage p) {
		FeatureStats fs = new FeatureStats();
		String units[] = unitLabels();
		fs.setMainValue((String.valueOf(p.getCount())));
		fs.setSubValue(TextUtils2.formatCountWithUnit(p.getBytes(), false, units));
		fs.setSubValueUnits(TextUtils2.unitSuffix(p.getBytes(), units));

		String countString = String.format(Locale.getDefault(), "%.1f",
				p.getAverage());
		String unitString = TextUtils2.formatCountWithUnit(p.getPerPeriod(), true, units);
		fs.setGeneralStatus(String.format(LocalizedTextConfig
				.get(LocalizedTextConfig.CustomizableStrings.secureGeneralStatus.name()),
				countString, unitString));
		fs.setGeneralSubString(countString);
		fs.setTags(new String[] { countString, unitString });

		return fs;
	}

	public FeatureStats buildZtnaStatusFromHost(
			ZtnaStatusSource statusDataSource, ZtnaStatus status) {
		return buildZtnaStatus(toBlockStats(statusDataSource), status);
	}
	
	/**
	 * Copies the source's start and end times into a TimeWindow, unchanged.
	 */
	public TimeWindow toBlockStats(ZtnaStatusSource statusDataSource) {
		long startTime = statusDataSource.getStartTime();
		long endTime = statusDataSource.getEndTime();
		return new TimeWindow(startTime, endTime);
	}

	/**
	 * The start value is shown with unit labels as a count, and the end time is formatted by
	 * DateUtils.formatTimeSafe with "m". The status has three lines, status, server and client IP,
	 * each from a localized prefix; an empty server host or client IP shows the localized none
	 * text.
	 */
	public static FeatureStats buildZtnaStatus(TimeWindow timeWindow,
			ZtnaStatus status) {
		FeatureStats fs = new FeatureStats();

		String units[] = unitLabels();
		long startTime = timeWindow.getStart();
		fs.setMainValue((TextUtils2.formatCountWithUnit(startTime, false, units)));
		fs.setMainValueUnits(TextUtils2.unitSuffix(startTime, units));
		String endTime = DateUtils.formatTimeSafe(timeWindow.getEnd(), "m");
		fs.setSubValue(endTime);
		String clientIp = status.getClientIp();
		final String noneText = LocalizedTextConfig
				.get(LocalizedTextConfig.CustomizableStrings.ztnaValueNone.name());
		String statusT = String.format(
				LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.ztnaStatusPrefix
						.name()), status.getStatusText());
		String outSideConnection = status.getOutsideConnectionHost();
		String serverT = String.format(
				LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.ztnaServerPrefix
						.name()), TextUtils2.isEmpty2(outSideConnection) ? noneText
						: outSideConnection);
		String clientIPT = String.format(LocalizedTextConfig
				.get(LocalizedTextConfig.CustomizableStrings.ztnaClientIPPrefix.name()),
				TextUtils2.isEmpty2(clientIp) ? noneText : clientIp);

		fs.setGeneralStatus(statusT + "\n" + serverT + "\n" + clientIPT);
		return fs;
	}

	/**
	 * A null day count falls back to daysSince(nowMillis), which counts the current day as 1.
	 */
	public WifiSessionCounts getQuotaStats(Integer days, long nowMillis) {
		int currDays = days == null ? daysSince(nowMillis) : days;
		return StatsLoader.queryStats(serverQuotaSource, currDays, log);
	}

	/**
	 * Returns the Wi-Fi and cellular byte total as the boosted value and the overall byte total,
	 * both for this app from the primary source over the same window. A SQL error gives a pair of
	 * zeros.
	 */
	public DataPair getBoostedBytes(Integer days) {
		try {

			primaryDataSource.open();
			StatFilter.NamedFilter appFilter = createAppFilter(null);
			try {
				long boostedBytes = 0;
				long totalBytesLastPeriod = 0;
				// Both sums share the same window; a null day count (all time) sums from time zero.
				long since = days == null ? 0 : DateUtils.dateWithOffset(null, null, null, -days, 0, 0, 0, 0);
				boostedBytes = primaryDataSource.wifiAndCellularBytesTotal(since,
						System.currentTimeMillis(), appFilter);
				totalBytesLastPeriod = primaryDataSource.sumBytesTotal(since,
						System.currentTimeMillis(), appFilter);

				log.warn(
						"DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}",
						boostedBytes, totalBytesLastPeriod);
				return new DataPair(boostedBytes, totalBytesLastPeriod);

			} finally {
				primaryDataSource.close();
			}
		} catch (SQLException se) {
			log.error("Error getting total Boosted bytes", se);
			return new DataPair(0, 0);
		}
	}

	/**
	 * Orders TrafficStats2 entries by total bytes when the flag is true, and by tx bytes
	 * otherwise.
	 */
	public class BytesComparator implements Comparator {
		public final boolean totalNotTxBytes;
		
		public BytesComparator(boolean totalNotTxBytes) {
			this.totalNotTxBytes = totalNotTxBytes;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareBytes((TrafficStats2) o1, (TrafficStats2) o2);
		}

		// Sorts in descending order of the chosen byte count.
		public int compareBytes(TrafficStats2 x, TrafficStats2 y) {
			// Arguments are swapped so larger values sort first. For example, totals 50 and 200
			// put the 200 entry ahead.
			return Long.valueOf(totalNotTxBytes ? y.getTotal() : y.getTxBytes()).compareTo(totalNotTxBytes ? x.getTotal() : x.getTxBytes());
		}

	}

	/**
	 * The constructor takes boosted bytes first and total second, the reverse of the field order.
	 */
	public static class DataPair {
		public final long totalBytes;
		public final long boostedBytes;

		public DataPair(long boostedBytes, long totalBytes) {
			this.boostedBytes = boostedBytes;
			this.totalBytes = totalBytes;
		}

		/**
		 * Boosted bytes as a percentage of total, rounded to one decimal. For example, 50 of 200
		 * gives 25.0, and a zero in either value gives 0. The division runs in float before
		 * widening.
		 */
		public double getPerformanceIncrease() {
			if (this.totalBytes != 0 && boostedBytes != 0) {
				double rv = (float) boostedBytes / totalBytes * 100.0f;
				log.warn("DTSTAT: PerformanceIncrease: {}", rv);
				return TextUtils2.roundTo(rv, 1);
			}
			return 0;
		}

		public long getTotal() {
			return totalBytes;
		}

		public long getBoosted() {
			return boostedBytes;
		}
	}

	/**
	 * FileFilter that adds the size of every visited file to the stats and
	 * accepts none of them.
	 */
	public class FileSizeAccumulator implements FileFilter {

		/**
		 * Entry whose cached bytes grow by the length of every file the lister offers.
		 */
		public TrafficStats2 stat;

		public FileSizeAccumulator(TrafficStats2 stat) {
			this.stat = stat;

		}

		@Override
		public boolean accept(File pathname) {
			// Returning false keeps the lister's result empty; adding the file size is the only
			// effect.
			stat.addCachedBytes(pathname.length());
			return false;
		}
	}
}
