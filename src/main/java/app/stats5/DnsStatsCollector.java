/*
 * Collects DNS and per-request statistics. It keeps atomic counters, running averages and five
 * bucketed timing sources, and it queues SessionInfo records by base domain. attachStore seeds the
 * counters from a DnsStatisticStore. getStats exports them as a MetricType-keyed map, and
 * getScheduler summarises them in a DnsStatisticsSnapshot. Records come either from one-shot calls
 * that funnel into updateStats, or from a single pending connection that openConnection fills and
 * closeConnection turns into a record. addRequest queues them until drainRequests hands them over,
 * and it fires the flush callback once the queue reaches flushThreshold.
 */
package app.stats5;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import datasource.DnsStatisticStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.problemreport.ConnectionState;
import app.problemreport.PushAuthController;

import app.stats3.MmcSession;
import app.stats4.DnsStatisticsSnapshot;
import app.stats4.TimedValues;
import app.stats.WifiDeadZoneEntry;
import aggregation.DataUsageAggregator;
import session.SessionInfo;
import app.database.tables.DomainStatisticTable;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.MetricType;

import org.slf4j.Logger;

public class DnsStatsCollector
		implements ConnectionState, MmcSession {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(DnsStatsCollector.class.getSimpleName());

	/**
	 * Mutable holder for the one connection that openConnection has opened and closeConnection has
	 * not yet closed. Both methods synchronize on the instance. A null domain is the marker for
	 * "no connection open".
	 */
	public static class PendingRequest {
		public PendingRequest() {
		}
		public String getDomain() {
			return this.domain;
		}
		
		/**
		 * Clears the fields so getDomain returns null again. The source, serverHost and dnsPort
		 * fields are left as they are; openConnection overwrites them on the next open.
		 */
		public void reset() {
			this.domain = null;
			this.host = null;
			this.serverRegion = null;
			this.requestTime = null;
			this.dtWinner = false;
			// Goes back to the empty string rather than null, matching the field initializer, so
			// getProxyMode returns a non-null value after a reset.
			this.proxyMode = "";
			this.boosted = false;
			this.connectionType = null;
			this.apNameHolder = null;
			this.optimizationLevel = 0;
			this.serverRegionHost = null;
			this.serverRegionPort = 0;
			this.networkApId = 0L;
		}
		public String domain = null;
		public String host = null;
		public String source = null;
		public String serverHost = null;
		public String serverRegion = null;
		public Date requestTime = null;
		public boolean dtWinner = false;
		public String proxyMode = "";
		public boolean boosted = false;
		public ConnectionType connectionType = null;
		public String apNameHolder = null;
		public int optimizationLevel = 0;
		public String serverRegionHost = null;
		public int serverRegionPort = 0;
		public long networkApId = 0L;
		public int dnsPort = 0;
		
		public boolean isBoosted() {
			return this.boosted;
		}
		
		public boolean isDtWinner() {
			return this.dtWinner;
		}

		public String getApNameHolder() {
			return this.apNameHolder;
		}

		public void setApNameHolder(String apNameHolder) {
			this.apNameHolder = apNameHolder;
		}

		public ConnectionType getConnectionType() {
			return connectionType;
		}

		public void setConnectionType(ConnectionType connType) {
			this.connectionType = connType;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		public void setBoosted(boolean boosted) {
			this.boosted = boosted;
		}

		public void setNetworkApId(long id) {
			this.networkApId = id;
		}

		public long getNetworkApId() {
			return this.networkApId;
		}

		public void setProxyMode(String proxyMode) { this.proxyMode = proxyMode; }
		
		public void setOptimizationLevel(int optimizationLevel) {
			this.optimizationLevel = optimizationLevel;
		}

		public void setServerHost(String serverHost) {
			this.serverHost = serverHost;
		}

		public void setServerRegion(String serverRegion) {
			this.serverRegion = serverRegion;
		}

		public String getProxyMode() {
			return this.proxyMode;
		}

		public int getOptimizationLevel() {
			return this.optimizationLevel;
		}

		public String getServerHost() {
			return this.serverHost;
		}

		public String getServerRegion() {
			return this.serverRegion;
		}

		public String getServerRegionHost() {
			return this.serverRegionHost;
		}
		public int getServerRegionPort() {
			return this.serverRegionPort;
		}
		public int getDnsPort() {
			return this.dnsPort;
		}

		public void setServerRegionHost(String serverRegionHost) {
			this.serverRegionHost = serverRegionHost;
		}

		public void setServerRegionPort(int serverRegionPort) {
			this.serverRegionPort = serverRegionPort;
		}
		public void setDnsPort(int dnsPort) {
			this.dnsPort = dnsPort;
		}

		public Date getRequestTime() {
			return this.requestTime;
		}

		public void setRequestTime(Date requestTime) {
			this.requestTime = requestTime;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setDtWinner(boolean winner) {
			this.dtWinner = winner;
		}
	}

	/**
	 * Number of SessionInfo records queued across all domains since the last drain. It is read and
	 * written only while holding the m_requestsByDomain lock.
	 */
	public int numberOfRequestStatistics;
	/**
	 * Auto-flush trigger for addRequest. Zero or a negative value disables it.
	 */
	public int flushThreshold;
	/**
	 * Invoked by addRequest with a null argument when the threshold is reached. It must be set
	 * whenever flushThreshold is positive.
	 */
	public SimpleCallbackAPI cbSchedulerFlushCallback;
	/**
	 * Source and sink for persisted counters. It is assigned by attachStore, and loadInitialValues
	 * requires it to be non-null.
	 */
	public DnsStatisticStore statsStore;
	/**
	 * Bucketed timing sources built from the bound arrays below. putTimings and loadTimings
	 * require each one to expose exactly six counters, one per TIER1..TIER6 key.
	 */
	public final BaseStatisticsDataSource dnsProbeTimings;
	public final BaseStatisticsDataSource dnsQueryTimings;
	public final BaseStatisticsDataSource dotQueryTimings;
	public final BaseStatisticsDataSource dotProbeTimings;
	
	public final BaseStatisticsDataSource proxyProbeTimings;
	
	/**
	 * Maps a base domain to a LinkedList of SessionInfo records. Every access in this class
	 * synchronizes on the map itself.
	 */
	public final Map m_requestsByDomain = new HashMap();
	public PushAuthController m_reporter = null;

	public final Object lockObj = new Object();

	/**
	 * Stays 0 until initStartTime stores the first start time; later calls leave it unchanged.
	 */
	public final AtomicLong statsStartTime = new AtomicLong(0L);
	public final AtomicLong offnetStartTime = new AtomicLong();
	public final AtomicLong offnetTime = new AtomicLong();
	/**
	 * Holds a running average maintained by updateAverage, not a sum. dnsResponseCountTotal is its
	 * sample count.
	 */
	public final AtomicLong dnsResponseTimeTotal = new AtomicLong();
	public final AtomicLong dnsResponseCountTotal = new AtomicLong();
	public final AtomicLong dnsTruncatedCount = new AtomicLong();
	public final AtomicLong dnsFormatErrorCount = new AtomicLong();
	public final AtomicLong dnsServerErrorCount = new AtomicLong();
	public final AtomicLong dnsNotImplementedCount = new AtomicLong();
	public final AtomicLong dnsUnknownErrorCount = new AtomicLong();
	/**
	 * Running averages with their sample counts, split by whether configureDns saw the default
	 * server or an explicit one.
	 */
	public final AtomicLong dnsServerDefaultTime = new AtomicLong();
	public final AtomicLong dnsServerDefaultCount = new AtomicLong();
	public final AtomicLong dnsServerExplicitTime = new AtomicLong();
	public final AtomicLong dnsServerExplicitCount = new AtomicLong();
	public final AtomicLong dnsRequestCount = new AtomicLong();
	public final AtomicLong dnsBlockCount = new AtomicLong();
	public final AtomicLong collectionStartMillis = new AtomicLong();
	public final AtomicLong dnsProbesCount = new AtomicLong();
	public final AtomicLong dotProbesCount = new AtomicLong();
	public final AtomicLong dotQueriesCount = new AtomicLong();

	public final AtomicLong proxyProbesCount = new AtomicLong();

	/**
	 * Bucket bounds passed to each BaseStatisticsDataSource. The timing values added later are
	 * response times in milliseconds.
	 */
	public static final Long[] dnsProbeBounds = {50L, 100L, 200L, 400L, 800L};
	public static final Long[] dotProbeBounds = {50L, 100L, 200L, 400L, 800L};
	public static final Long[] dnsQueryBounds = {50L, 100L, 200L, 400L, 800L};
	public static final Long[] dotQueryBounds = {50L, 100L, 200L, 400L, 800L};
	public static final Long[] proxyProbeBounds = {50L, 100L, 200L, 400L, 800L};
	
	public DnsStatsCollector() {
		dotProbeTimings = new BaseStatisticsDataSource(dotProbeBounds);
		dnsProbeTimings = new BaseStatisticsDataSource(dnsProbeBounds);
		dnsQueryTimings = new BaseStatisticsDataSource(dnsQueryBounds);
		dotQueryTimings = new BaseStatisticsDataSource(dotQueryBounds);
		proxyProbeTimings = new BaseStatisticsDataSource(proxyProbeBounds);
	}

	/**
	 * Copies each bucket counter's current value into stats. Keys are paired with counters by
	 * position: keys[i] goes with the i-th key of the getCounters map, so TIER order follows that
	 * map's iteration order. checkState fails if the key count differs from the counter count.
	 */
	public final void putTimings(Map stats, MetricType[] keys, BaseStatisticsDataSource dataSource) {
		Map m = dataSource.getCounters();
		Preconditions2.checkState(keys.length == m.keySet().size());
		Object[] dTimes = m.keySet().toArray(new Long[]{});
		for (int i = 0; i < dTimes.length; i++) {
			stats.put(keys[i], ((AtomicLong)m.get((Long)dTimes[i])).get());
		}
	}

	/**
	 * Inverse of putTimings. It reads each keys[i] from the store and writes it into the counter
	 * at the same position, with the same ordering rule and the same size check.
	 */
	public final void loadTimings(final DnsStatisticStore source, MetricType[] keys, BaseStatisticsDataSource dataSource) {
		Map m = dataSource.getCounters();
		Preconditions2.checkState(keys.length == m.keySet().size());
		Long[] dTimes = (Long[])(m.keySet().toArray(new Long[]{}));
		for (int i = 0; i < keys.length; i++) {
			long value = source.getValue(keys[i]);
			((AtomicLong)m.get(dTimes[i])).set(value);
		}
	}

	/**
	 * Seeds every counter that getStats exports, plus the five timing sources, from the store. If
	 * an SQLException occurs, the counters set before the failing read keep their new values, the
	 * rest keep their old ones, and the error is only logged. The finally block closes the store
	 * on both paths.
	 */
	public final void loadInitialValues() {
		DnsStatisticStore store = statsStore;
		try {
			store.open();
			offnetStartTime.set(store.getValue(MetricType.OFFNET_START_TIME_MILLIS));
			offnetTime.set(store.getValue(MetricType.OFFNET_TIME_MILLIS));
			dnsResponseTimeTotal.set(store.getValue(MetricType.DNS_RESPONSE_TIME_AVG_TOTAL));
			dnsResponseCountTotal.set(store.getValue(MetricType.DNS_RESPONSE_COUNT_TOTAL));
			dnsServerDefaultTime.set(store.getValue(MetricType.DNS_RESPONSE_TIME_AVG_SERVER_DEFAULT));
			dnsServerDefaultCount.set(store.getValue(MetricType.DNS_RESPONSE_COUNT_SERVER_DEFAULT));
			dnsServerExplicitTime.set(store.getValue(MetricType.DNS_RESPONSE_TIME_AVG_SERVER_EXPLICIT));
			dnsServerExplicitCount.set(store.getValue(MetricType.DNS_RESPONSE_COUNT_SERVER_EXPLICIT));
			dnsRequestCount.set(store.getValue(MetricType.DNS_REQUEST_COUNT));
			dnsBlockCount.set(store.getValue(MetricType.DNS_BLOCK_COUNT));
			dnsTruncatedCount.set(store.getValue(MetricType.DNS_TRUNCATED_COUNT));
			dnsFormatErrorCount.set(store.getValue(MetricType.DNS_FORMATERROR_COUNT));
			dnsServerErrorCount.set(store.getValue(MetricType.DNS_SERVERERROR_COUNT));
			dnsNotImplementedCount.set(store.getValue(MetricType.DNS_NOTIMPLEMENTED_COUNT));
			dnsUnknownErrorCount.set(store.getValue(MetricType.DNS_UNKNOWNERROR_COUNT));
			dnsProbesCount.set(store.getValue(MetricType.DNS_PROBES_COUNT));
			dotProbesCount.set(store.getValue(MetricType.DOT_PROBES_COUNT));
			dotQueriesCount.set(store.getValue(MetricType.DOT_QUERIES_COUNT));
			proxyProbesCount.set(store.getValue(MetricType.PROXY_PROBES_COUNT));

			// These TIER key lists must stay in the same order as the ones in getStats, or values
			// would be reloaded into the wrong buckets.
			loadTimings(store, new MetricType[] {MetricType.DNS_PROBES_TIMINGS_TIER1,
					MetricType.DNS_PROBES_TIMINGS_TIER2,
					MetricType.DNS_PROBES_TIMINGS_TIER3,
					MetricType.DNS_PROBES_TIMINGS_TIER4,
					MetricType.DNS_PROBES_TIMINGS_TIER5,
					MetricType.DNS_PROBES_TIMINGS_TIER6},
					dnsProbeTimings);
			
			loadTimings(store, new MetricType[] {MetricType.DNS_QUERIES_TIMINGS_TIER1,
					MetricType.DNS_QUERIES_TIMINGS_TIER2,
					MetricType.DNS_QUERIES_TIMINGS_TIER3,
					MetricType.DNS_QUERIES_TIMINGS_TIER4,
					MetricType.DNS_QUERIES_TIMINGS_TIER5,
					MetricType.DNS_QUERIES_TIMINGS_TIER6},
					dnsQueryTimings);

			loadTimings(store, new MetricType[] {MetricType.DOT_PROBES_TIMINGS_TIER1,
					MetricType.DOT_PROBES_TIMINGS_TIER2,
					MetricType.DOT_PROBES_TIMINGS_TIER3,
					MetricType.DOT_PROBES_TIMINGS_TIER4,
					MetricType.DOT_PROBES_TIMINGS_TIER5,
					MetricType.DOT_PROBES_TIMINGS_TIER6},
					dotProbeTimings);

			loadTimings(store, new MetricType[] {MetricType.DOT_QUERIES_TIMINGS_TIER1,
					MetricType.DOT_QUERIES_TIMINGS_TIER2,
					MetricType.DOT_QUERIES_TIMINGS_TIER3,
					MetricType.DOT_QUERIES_TIMINGS_TIER4,
					MetricType.DOT_QUERIES_TIMINGS_TIER5,
					MetricType.DOT_QUERIES_TIMINGS_TIER6},
					dotQueryTimings);

			loadTimings(store, new MetricType[] {MetricType.PROXY_PROBES_TIMINGS_TIER1,
					MetricType.PROXY_PROBES_TIMINGS_TIER2,
					MetricType.PROXY_PROBES_TIMINGS_TIER3,
					MetricType.PROXY_PROBES_TIMINGS_TIER4,
					MetricType.PROXY_PROBES_TIMINGS_TIER5,
					MetricType.PROXY_PROBES_TIMINGS_TIER6},
					proxyProbeTimings);

			
			log.debug("DnsStats: Initial values offnetStartTime={} offnetTime={} dnsResponseTimeTotal={} dnsResponseCountTotal={} dnsResponseTimeServerDefault={} "
					+ "dnsResponseCountServerDefault={} dnsResponseTimeServerExplicit={} dnsResponseCountServerExplicit={} requestCount={} blockCount={}",
					offnetStartTime,
					offnetTime,
					dnsResponseTimeTotal,
					dnsResponseCountTotal,
					dnsServerDefaultTime,
					dnsServerDefaultCount,
					dnsServerExplicitTime,
					dnsServerExplicitCount,
					dnsRequestCount,
					dnsBlockCount);
		} catch (SQLException ex) {
			log.error("DnsStats: Load Initial values error", ex);
		} finally {
			store.close();
		}
	}

	public void initStartTime(long startTime) {
		// compareAndSet from 0 means only the first call takes effect. For example,
		// initStartTime(1000) followed by initStartTime(2000) leaves 1000. A call with 0 leaves
		// the field at 0, so a later non-zero call still wins.
		statsStartTime.compareAndSet(0L, startTime);
	}

	public void attachStore(DnsStatisticStore store) {
		// Reloading right after assignment overwrites whatever the in-memory counters held with
		// the stored values.
		statsStore = store;
		loadInitialValues();
	}

	public final void updateStats(String host, final String clientName, final String originalUrl,
							 String domain,
							 String webClientHost,
							 long rxBytes,
							 long rxRefiner,
							 long rxTotal,
							 long txBytes,
							 boolean wasPersisted,
							 boolean mustRevalidate,
							 String serverRegion,
							 boolean status,
							 ConnectionType requestConnectionType,
							 String holder,
							 boolean isDtoWinnerLoser,
							 int optimizationLevel,
							 String serverRegionHost,
							 int serverRegionPort,
							 boolean getFailure,
							 long requestDate,
							 Long dtWinnerDate,
							 Long dtLastWinnerDate,
							 long seqKeyLong,
							 long offerKey,
							 long anotherTotal,
							 long connectionTimeMillis,
							 boolean tlsTrusted,
							 boolean tlsSignatureValid,
							 int receiveMmTtlSec,
							 long defaultKey,
							 int wipBytes,
							 int probeBytes,
							 long mmLived,
							 long timeFromNetwork,
							 long networkId,
							 ConnectionType dtConnectionType,
							 boolean isDtWinner,
							 int wasBoosted,
							 final DomainStatisticTable.BondingMode bondingMode,
							 final int prevNetworkId,
							 boolean wasCancelled,
							 boolean serverKeyInfoValid,
							 boolean serverSignatureValid,
							 boolean uncacheable) {

		// A null domain is dropped before the config check, so nothing is logged or queued for it.
		if (domain == null) {
			return;
		}

		// When data-usage stats are disabled globally, the call logs and returns without building
		// a record.
		if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
			log.info("DTSTAT: Skipping data usage stats collection");
			return;
		}

		String parsedDomain = null;

		// The record and its queue key use the base domain computed here, not the raw domain
		// argument.
		parsedDomain = InetHelper.getBaseDomain(domain);

		String parsedServerUrl = null;
		// originalUrl is parsed as a URL and its host reduced to a base domain. A bare name such
		// as "example.com" has no protocol, so new URL throws MalformedURLException and the raw
		// string is reduced instead.
		try {
			URL url = new URL(originalUrl);
			parsedServerUrl = InetHelper.getBaseDomain(url.getHost());
		} catch (MalformedURLException e) {
			parsedServerUrl = InetHelper.getBaseDomain(originalUrl);
		}

		log.debug("updateStats: domain={}, networkApId={} conn={} active={} isDTWinner={}", parsedDomain, networkId, requestConnectionType, dtConnectionType, isDtWinner);

		// Null winner dates become 0L because the SessionInfo constructor takes primitive longs.
		SessionInfo request = new SessionInfo(
				parsedDomain,
				host,
				clientName,
				parsedServerUrl,
				webClientHost,
				rxBytes,
				rxRefiner,
				rxTotal,
				txBytes,
				wasPersisted,
				mustRevalidate,
				serverRegion,
				status,
				requestConnectionType,
				holder,
				isDtoWinnerLoser,
				optimizationLevel,
				serverRegionHost,
				serverRegionPort,
				getFailure,
				requestDate,
				dtWinnerDate == null? 0L:dtWinnerDate.longValue(),
				dtLastWinnerDate == null? 0L:dtLastWinnerDate.longValue(), seqKeyLong, offerKey, anotherTotal, connectionTimeMillis, tlsTrusted, tlsSignatureValid,
				receiveMmTtlSec, defaultKey, wipBytes, probeBytes, mmLived, timeFromNetwork, networkId, dtConnectionType,
				isDtWinner, wasBoosted, bondingMode, serverSignatureValid, uncacheable);
		// These three values are applied through setters after construction rather than as
		// constructor arguments.
		request.setState(prevNetworkId);
		request.setCancelled(wasCancelled);
		request.setPaused(serverKeyInfoValid);
		addRequest(parsedDomain, request);

	}

	// Running average: folds newValue into average and bumps the sample count
	public void updateAverage(long newValue, AtomicLong average, AtomicLong count) {
		// Incremental mean: avg += (x - avg) / n, with n incremented first. Example: avg 100 with
		// count 1 and new value 200 gives n 2 and avg 150. Another sample of 151 gives n 3 and 150
		// + 1/3, which integer division truncates to 150.
		long currAverage = average.get();
		currAverage = currAverage + (newValue - currAverage) / count.incrementAndGet();
		average.set(currAverage);
	}

	@Override
	public Map drainRequests() {
		// The existing lists are moved into the result map, not copied. Clearing the map and the
		// count under the same lock means records added later start new lists, and the caller owns
		// the returned ones.
		Map results = new HashMap();
		
		synchronized(m_requestsByDomain) {
			for (Iterator i = m_requestsByDomain.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry) i.next();

				List requests = (List) entry.getValue();
				results.put(entry.getKey(), requests);
			}
			numberOfRequestStatistics = 0;
			m_requestsByDomain.clear();
		}
		
		return results;
	}

	@Override
	public void setReportInterval(int intervalMillis) {
		// Reads the field once so the null check and the call use the same reference.
		PushAuthController reporter = m_reporter;
		if (reporter != null) {
			reporter.setReportInterval(intervalMillis);
		}
	}

	@Override
	public void attachReporter(PushAuthController reporter) {
		// Starts the reporter immediately. A previously attached reporter is not stopped here.
		m_reporter = reporter;
		reporter.start();
	}

	@Override
	public synchronized boolean consumeDtWinner(ConnectionType connType) {

		// WIFI always yields false and leaves the flag armed for a later non-WIFI call.
		if(connType == ConnectionType.WIFI)
			return false;
		
		// One-shot flag. It returns true once after setDtWinnerDate armed it, then false until it
		// is armed again. It shares the instance lock with setDtWinnerDate.
		if (dtWinnerFlag) {
			dtWinnerFlag = false;
			return true;
		}
		
		return false;
	}
	
	
	
	@Override
	public void recordDtRequest(String domain,
			String clientName,
			String clientReferrer,
			long rxBytes,
			long headerBytes,
			String webClientUserAgent,
			ConnectionType connectionType,
			String webClientIp,
			ConnectionType dtConnectionType,
			long networkApId,
			int wasBoosted,
			boolean isDtWinner,
			final DomainStatisticTable.BondingMode bondingMode) {

		// Fills zero, empty and false defaults for everything the caller does not supply, then
		// forwards to recordStats.
		String serverUrl = "";
		String serverIp = "";
		long txRefiner = 0;
		long txTotal = 0;
		boolean wasPersisted = false;
		boolean mustRevalidate = false;
		boolean status = false;
		int errorCode = 0;
		String requestedHost = "";
		int serverPort = 0;
		boolean getFailure = false;
		Long dtWinnerDate = null;
		Long dtLastWinnerDate = null;
		long seqKeyLong = 0;
		long offerKey = 0;
		long anotherTotal = 0;
		long connectionTimeMillis = 0;
		boolean tlsTrusted = false;
		boolean tlsSignatureValid = false;
		int receiveMmTtlSec = 0;
		long defaultKey = 0;
		int wipBytes = 0;
		int probeBytes = 0;
		long mmLived = 0;
		long timeFromNetwork = 0;
		int prevNetworkApId = 0;
		boolean wasCancelled = false;
		boolean serverKeyInfoValid = false;
		boolean serverSignatureValid = false;
		// Arguments are positional. recordStats names its parameters differently, so match by
		// position when changing this call.
		recordStats(domain, clientName, serverUrl, clientReferrer, serverIp, rxBytes, txRefiner, headerBytes, txTotal, wasPersisted, mustRevalidate, webClientUserAgent, status, connectionType, webClientIp, getFailure, errorCode, requestedHost, serverPort, status, seqKeyLong, dtWinnerDate, dtLastWinnerDate, seqKeyLong, offerKey, anotherTotal, connectionTimeMillis, tlsTrusted, tlsSignatureValid,
				receiveMmTtlSec, defaultKey, wipBytes, probeBytes, mmLived, timeFromNetwork, networkApId, dtConnectionType,
				isDtWinner, wasBoosted,bondingMode,prevNetworkApId,wasCancelled, serverKeyInfoValid, serverSignatureValid);
	}

	@Override
	public PushAuthController getReporter() throws NotFoundException {
		PushAuthController reporter = m_reporter;
		// Callers get NotFoundException instead of null when attachReporter has not been called.
		if (reporter == null) {
			throw new NotFoundException("No statistics reporter");
		}
		return reporter;
	}

	@Override
	public synchronized void setDtWinnerDate(Date date) {
		// A non-null date arms the one-shot flag read by consumeDtWinner, and null disarms it.
		dtWinnerDate = date;
		if(date==null)
			dtWinnerFlag=false;
		else
			dtWinnerFlag = true;
	}

	@Override
	public void closeConnection() {

		// Nothing is open, so there is nothing to record.
		if(this.getDomain() == null){
			log.debug("closeConnection domain is null");
			return;
		}

		if(log.isDebugEnabled()) {
			log.debug("closeConnection for: " + this.getDomain());
		}

		synchronized(currentConnection) {
			// Snapshots the pending connection. Its request time is the start, new Date() is the
			// end, and the connection type is passed twice.
			SessionInfo request = new SessionInfo(
					currentConnection.getDomain(),
					currentConnection.getHost(),
					currentConnection.getSource(),
					currentConnection.getServerHost(),
					currentConnection.getServerRegion(),
					currentConnection.isDtWinner(),
					currentConnection.getProxyMode(),
					currentConnection.isBoosted(),
					currentConnection.getConnectionType(),
					currentConnection.getApNameHolder(),
					currentConnection.getOptimizationLevel(),
					currentConnection.getServerRegionHost(),
					currentConnection.getServerRegionPort(),
					currentConnection.getRequestTime(),
					new Date(),
					0L,
					currentConnection.getNetworkApId(),
					currentConnection.getConnectionType(),
					currentConnection.getDnsPort(),
					false);
			addRequest(currentConnection.getDomain(), request);
			// Resetting after queuing makes getDomain return null, so the next openConnection does
			// not close this connection a second time.
			currentConnection.reset();
		}
	}

	@Override
	public void setPaused(final long responseTimeMillis, final boolean withTiming) {
		// Every call updates the total running average and its count. Only calls with withTiming
		// also feed the DNS query histogram.
		updateAverage(responseTimeMillis, dnsResponseTimeTotal, dnsResponseCountTotal);
		log.debug("DnsStats: Server Response Time total={} avg={} count={}",
				responseTimeMillis,
				dnsResponseTimeTotal,
				dnsResponseCountTotal);
		if (withTiming) {
			log.debug("Timing: dns {}", responseTimeMillis);
			dnsQueryTimings.addTiming(responseTimeMillis);
		}
	}

	@Override
	public void stop() {
		// Counts one blocked request.
		dnsBlockCount.incrementAndGet();
	}

	@Override
	public void setInterval(
			final long interceptedCount
	) {
		// Adds a batch of intercepted requests to the same block counter that stop increments by
		// one.
		dnsBlockCount.addAndGet(interceptedCount);
	}

	@Override
	public void configureDns(final long serverResponseTimeMillis, final boolean isDefaultServer,
							 final boolean isProxyProbe,
							 final InetHelper.DnsProtocol dnsProtocol,
							 final boolean withTiming) {

		// Proxy probes are ignored entirely here: no average, count or timing changes.
		if (isProxyProbe) {
			return;
		}

		if (isDefaultServer) {
			updateAverage(serverResponseTimeMillis, dnsServerDefaultTime, dnsServerDefaultCount);
			log.debug("DnsStats: Server Response Time default={} avg={} count={}",
					serverResponseTimeMillis,
					dnsServerDefaultTime,
					dnsServerDefaultCount);
		} else {
			updateAverage(serverResponseTimeMillis, dnsServerExplicitTime, dnsServerExplicitCount);
			log.debug("DnsStats: Server Response Time explicit={} avg={} count={}",
					serverResponseTimeMillis,
					dnsServerExplicitTime,
					dnsServerExplicitCount);
			// DoT queries are counted and timed only on the explicit-server path. A default-server
			// response never touches the DoT counters.
			if (dnsProtocol == InetHelper.DnsProtocol.DOT ) {
				dotQueriesCount.incrementAndGet();
				if (withTiming) {
					log.debug("Timing: dot {}", serverResponseTimeMillis);
					dotQueryTimings.addTiming(serverResponseTimeMillis);
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean dotEnabled) {
		// A DNS request is counted only when the argument is false. A true argument returns with
		// no change.
		if (dotEnabled) {
			return;
		}
		dnsRequestCount.incrementAndGet();
	}
	
	@Override
	public void applyConfig(final PreferenceApi configApi, long sessionMillis) {
		return;
	}

	@Override
	public Map getStats() {
		// Builds a fresh map on each call with the current values. Its key set mirrors what
		// loadInitialValues reads, including the TIER keys of all five timing sources.
		Map allStats = new HashMap();
		allStats.put(MetricType.OFFNET_START_TIME_MILLIS, offnetStartTime.get());
		allStats.put(MetricType.OFFNET_TIME_MILLIS, offnetTime.get());
		allStats.put(MetricType.DNS_RESPONSE_TIME_AVG_TOTAL, dnsResponseTimeTotal.get());
		allStats.put(MetricType.DNS_RESPONSE_COUNT_TOTAL, dnsResponseCountTotal.get());
		allStats.put(MetricType.DNS_RESPONSE_TIME_AVG_SERVER_DEFAULT, dnsServerDefaultTime.get());
		allStats.put(MetricType.DNS_RESPONSE_COUNT_SERVER_DEFAULT, dnsServerDefaultCount.get());
		allStats.put(MetricType.DNS_RESPONSE_TIME_AVG_SERVER_EXPLICIT, dnsServerExplicitTime.get());
		allStats.put(MetricType.DNS_RESPONSE_COUNT_SERVER_EXPLICIT, dnsServerExplicitCount.get());
		allStats.put(MetricType.DNS_REQUEST_COUNT, dnsRequestCount.get());
		allStats.put(MetricType.DNS_BLOCK_COUNT, dnsBlockCount.get());
		allStats.put(MetricType.DNS_TRUNCATED_COUNT, dnsTruncatedCount.get());
		allStats.put(MetricType.DNS_FORMATERROR_COUNT, dnsFormatErrorCount.get());
		allStats.put(MetricType.DNS_SERVERERROR_COUNT, dnsServerErrorCount.get());
		allStats.put(MetricType.DNS_NOTIMPLEMENTED_COUNT, dnsNotImplementedCount.get());
		allStats.put(MetricType.DNS_UNKNOWNERROR_COUNT, dnsUnknownErrorCount.get());
		allStats.put(MetricType.DNS_PROBES_COUNT, dnsProbesCount.get());
		allStats.put(MetricType.DOT_PROBES_COUNT, dotProbesCount.get());
		allStats.put(MetricType.DOT_QUERIES_COUNT, dotQueriesCount.get());

		allStats.put(MetricType.PROXY_PROBES_COUNT, proxyProbesCount.get());

		putTimings(allStats,
					new MetricType[] {MetricType.DNS_PROBES_TIMINGS_TIER1,
						MetricType.DNS_PROBES_TIMINGS_TIER2,
						MetricType.DNS_PROBES_TIMINGS_TIER3,
						MetricType.DNS_PROBES_TIMINGS_TIER4,
						MetricType.DNS_PROBES_TIMINGS_TIER5,
						MetricType.DNS_PROBES_TIMINGS_TIER6},
					dnsProbeTimings);
		
		putTimings(allStats,
					new MetricType[] {MetricType.DNS_QUERIES_TIMINGS_TIER1,
						MetricType.DNS_QUERIES_TIMINGS_TIER2,
						MetricType.DNS_QUERIES_TIMINGS_TIER3,
						MetricType.DNS_QUERIES_TIMINGS_TIER4,
						MetricType.DNS_QUERIES_TIMINGS_TIER5,
						MetricType.DNS_QUERIES_TIMINGS_TIER6},
					dnsQueryTimings);
		
		putTimings(allStats,
					new MetricType[] {MetricType.DOT_PROBES_TIMINGS_TIER1,
						MetricType.DOT_PROBES_TIMINGS_TIER2,
						MetricType.DOT_PROBES_TIMINGS_TIER3,
						MetricType.DOT_PROBES_TIMINGS_TIER4,
						MetricType.DOT_PROBES_TIMINGS_TIER5,
						MetricType.DOT_PROBES_TIMINGS_TIER6},
					dotProbeTimings);

		putTimings(allStats,
				new MetricType[] {MetricType.DOT_QUERIES_TIMINGS_TIER1,
								  MetricType.DOT_QUERIES_TIMINGS_TIER2,
								  MetricType.DOT_QUERIES_TIMINGS_TIER3,
								  MetricType.DOT_QUERIES_TIMINGS_TIER4,
								  MetricType.DOT_QUERIES_TIMINGS_TIER5,
								  MetricType.DOT_QUERIES_TIMINGS_TIER6},
				dotQueryTimings);

		putTimings(allStats,
				new MetricType[] {MetricType.PROXY_PROBES_TIMINGS_TIER1,
								  MetricType.PROXY_PROBES_TIMINGS_TIER2,
								  MetricType.PROXY_PROBES_TIMINGS_TIER3,
								  MetricType.PROXY_PROBES_TIMINGS_TIER4,
								  MetricType.PROXY_PROBES_TIMINGS_TIER5,
								  MetricType.PROXY_PROBES_TIMINGS_TIER6},
				proxyProbeTimings);

		// The log receives the AtomicLong objects themselves, so it prints their values at the
		// moment of logging.
		log.debug("DnsStats: Current values offnetStartTime={} offnetTime={} dnsResponseTimeTotal={} dnsResponseCountTotal={} dnsResponseTimeServerDefault={} "
				+ "dnsResponseCountServerDefault={} dnsResponseTimeServerExplicit={} dnsResponseCountServerExplicit={} requestCount={} blockCount={}",
				offnetStartTime,
				offnetTime,
				dnsResponseTimeTotal,
				dnsResponseCountTotal,
				dnsServerDefaultTime,
				dnsServerDefaultCount,
				dnsServerExplicitTime,
				dnsServerExplicitCount,
				dnsRequestCount,
				dnsBlockCount);

		return allStats;
	}

	@Override
	public void reportError(final ErrorType errorType) {
		log.debug("DnsStats: adding error {}", errorType);
		AtomicLong errorTypeCounter = null;
		// Maps the error type to its counter. Any other enum constant leaves the counter null and
		// raises IllegalStateException below.
		switch (errorType) {
			case TRUNCATED:
				errorTypeCounter = dnsTruncatedCount;
				break;

			case FORMAT_ERROR:
				errorTypeCounter = dnsFormatErrorCount;
				break;

			case SERVER_ERROR:
				errorTypeCounter = dnsServerErrorCount;
				break;

			case NOT_IMPLEMENTED:
				errorTypeCounter = dnsNotImplementedCount;
				break;

			case UNKNOWN_ERROR:
				errorTypeCounter = dnsUnknownErrorCount;
				break;
		}
		if(errorTypeCounter == null) {
			throw new IllegalStateException("Unknown/unsupported DNS error type");
		}
		// Checked before incrementing, so an error count may reach the request count plus one. For
		// example, with 3 requests and 3 truncations the check passes and truncations become 4.
		Preconditions2.checkState(dnsRequestCount.get() >= errorTypeCounter.get());
		errorTypeCounter.incrementAndGet();
	}

	public final void addRequest(String domain, SessionInfo request) {
		if(log.isDebugEnabled() && request.isManual()) {
			log.debug("DTSTAT: addRequest DTWinner: domain: " + " {}", request.getDomain());
		}
		// Appends under the map lock and creates the list on the first record for a domain. The
		// put on every call keeps the map holding the list it just appended to.
		synchronized(m_requestsByDomain) {
			List requests = (List) m_requestsByDomain.get(domain);
			if (requests == null) {
				requests = new LinkedList();
			}
			requests.add(request);
			m_requestsByDomain.put(domain, requests);
			numberOfRequestStatistics++;
			// Fires on every add while the count is at or above the threshold, until a drain
			// resets it. For example, with a threshold of 100, the 100th and 101st adds both
			// trigger if nothing drained in between. The callback runs under the map lock, and
			// because Java locks are reentrant it can call drainRequests on the same thread.
			if (flushThreshold > 0 && numberOfRequestStatistics >= flushThreshold){
				log.warn("numberOfRequestStatistics {} meets threshold, triggering auto flush callback", numberOfRequestStatistics);
				cbSchedulerFlushCallback.callback(null);
			}
		}
	}

	public final long elapsedMillis() {
		// Measured from collectionStartMillis. If that is still 0, the result is the current epoch
		// time.
		return System.currentTimeMillis() - collectionStartMillis.get();
	}

	public final synchronized long updateOffnetTime() {
		// A non-zero start means the interval is still running. The time since the start is added,
		// and the start moves to now so the same span is never added twice. For example, start
		// 1000 and now 1500 add 500 and set the start to 1500. A zero start returns the
		// accumulated total unchanged.
		long stopTime = System.currentTimeMillis();
		long startTime = offnetStartTime.get();
		if (startTime != 0) {
			offnetStartTime.set(stopTime);
			return offnetTime.addAndGet(stopTime - startTime);
		} else {
			return offnetTime.get();
		}

	}

	
	@Override
	public synchronized DnsStatisticsSnapshot getScheduler() {
		// Each error counter is read once so the same values feed both the individual fields and
		// the summed second value of the query TimedValues.
		long truncatedCount = dnsTruncatedCount.get();
		long formatErrorCount = dnsFormatErrorCount.get();
		long serverErrorCount = dnsServerErrorCount.get();
		long notImplementedCount = dnsNotImplementedCount.get();
		long unknownErrorCount = dnsUnknownErrorCount.get();

		log.debug("Timing: getDnsStatisticsResult");
		// updateOffnetTime has side effects, so every snapshot also folds the running off-net
		// interval into offnetTime. For the probe and DoT sources, the second TimedValues value is
		// the total count minus the source's timed count.
		return new DnsStatisticsSnapshot(
				elapsedMillis(),
				updateOffnetTime(),
				dnsResponseTimeTotal.get(),
				dnsServerExplicitTime.get(),
				dnsRequestCount.get(),
				dnsBlockCount.get(),
				truncatedCount,
				formatErrorCount,
				serverErrorCount,
				notImplementedCount,
				unknownErrorCount,
				statsStartTime.get(),
				collectionStartMillis.get(),
				new TimedValues(dnsProbesCount.get(),
						dnsProbesCount.get() - dnsProbeTimings.getTimedCount(),
						dnsProbeTimings.getTimingValues()),
				new TimedValues(dnsRequestCount.get(),
						truncatedCount + formatErrorCount + serverErrorCount
						+ notImplementedCount + unknownErrorCount,
						dnsQueryTimings.getTimingValues()),
				new TimedValues(dotProbesCount.get(), dotProbesCount.get() - dotProbeTimings.getTimedCount(),
						dotProbeTimings.getTimingValues()),
				new TimedValues(dotQueriesCount.get(), dotQueriesCount.get() - dotQueryTimings.getTimedCount(),
						dotQueryTimings.getTimingValues()),
				new TimedValues(proxyProbesCount.get(), proxyProbesCount.get() - proxyProbeTimings.getTimedCount(),
						proxyProbeTimings.getTimingValues())
		);
	}
	
	/**
	 * Guarded by the instance lock through consumeDtWinner and setDtWinnerDate.
	 */
	public boolean dtWinnerFlag  = false;	
	public Date dtWinnerDate = null;
	/**
	 * Final because it doubles as the lock that openConnection and closeConnection hold while
	 * reading or writing it.
	 */
	public final PendingRequest currentConnection = new PendingRequest();

	
	public String getDomain(){
		// A null result means no pending connection.
		return this.currentConnection.getDomain();
	}

	@Override
	public void openConnection(String webClientHost, final String clientName, final String clientReferrer, String domain, final String webClientUserAgent, boolean isDtWinner,
							   String serverRegion, boolean wasBoosted, ConnectionType reqConnType, String holder,
							   int optimizationLevel, String serverRegionHost, int serverRegionPort,
							   long networkApId, int dnsPort) {

		if (log.isDebugEnabled()) {
			log.debug("openConnection domain: " + domain
					+ " OptimizationLevel: " + optimizationLevel
					+ " ServerRegionHost: " + serverRegionHost
					+ " ServerRegionPort: " + serverRegionPort
					+ " NetworkAccessPointid: " + networkApId);
		}

		// Returns after the debug log, so null domains are still logged.
		if(domain == null)
			return;

		if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
			log.info("Skipping data usage stats collection");
			return;
		}

		// Any connection already open is queued first. This happens before the WIFI check, so a
		// WIFI open still closes the previous connection but opens nothing.
		if(currentConnection.getDomain() != null){
			closeConnection();
		}

		if (reqConnType == ConnectionType.WIFI) {
			log.warn("Received Open Dormant Connection request with connection type = WIFI ");
			return;
		}

		synchronized(currentConnection) {

			// Values go to the setters by position, not by name: clientReferrer becomes
			// serverHost, webClientUserAgent becomes serverRegion, and serverRegion becomes
			// proxyMode. Only the domain is reduced to its base domain.
			currentConnection.setDomain(InetHelper.getBaseDomain(domain));
			currentConnection.setHost(webClientHost);
			currentConnection.setSource(clientName);
			currentConnection.setServerHost(clientReferrer);
			currentConnection.setServerRegion(webClientUserAgent);
			currentConnection.setDtWinner(isDtWinner);
			currentConnection.setProxyMode(serverRegion);
			currentConnection.setBoosted(wasBoosted);
			currentConnection.setConnectionType(reqConnType);
			currentConnection.setApNameHolder(holder);
			currentConnection.setOptimizationLevel(optimizationLevel);
			currentConnection.setServerRegionHost(serverRegionHost);
			currentConnection.setServerRegionPort(serverRegionPort);
			// Start time of the connection; closeConnection pairs it with the close time.
			currentConnection.setRequestTime(new Date());
			currentConnection.setNetworkApId(networkApId);
			currentConnection.setDnsPort(dnsPort);
		}

	}

	@Override
	public void recordGeoSample(
			boolean isDeadZone,
			String mobileCountryCode,
			String mobileNetworkCode,
			double latitude,
			double longitude,
			double accuracyMeters
	) {
		// Forwards to the aggregator singleton and changes no state in this collector.
		WifiDeadZoneEntry e = new WifiDeadZoneEntry(
				isDeadZone, mobileCountryCode, mobileNetworkCode,
				latitude, longitude, accuracyMeters);
		DataUsageAggregator.INSTANCE.addWifiDeadZone(e);
	}

	@Override
	public void recordDnsStat(
			String webClientHost,
			String clientName,
			String requestedDomainName,
			String webClientUserAgent,
			ConnectionType connectionType,
			String holderString,
			boolean isTcp,
			boolean usesEncryptedTransport
	) {
		log.debug("DNS stat: source={} domain={} opmode={} conntype={}/{}", clientName,
		requestedDomainName, webClientUserAgent, connectionType, holderString);

		// Placeholder zeros and falses for byte counts and flags this path does not measure.
		long offset = 0;
		Long nullLong = 0L;
		boolean isCachedByAgent = false;
		boolean wlanGetBool = false;

		// requestedDomainName fills both the originalUrl and domain positions. So a null name
		// records nothing, and a bare name takes the MalformedURLException path. The last two
		// arguments land in updateStats's serverSignatureValid and uncacheable positions.
		updateStats(webClientHost,
				clientName,
				requestedDomainName,
				requestedDomainName,
				"",
				nullLong,
				nullLong,
				nullLong,
				offset,
				isCachedByAgent,
				wlanGetBool,
				webClientUserAgent,
				false,
				connectionType,
				holderString,
				false,
				0,
				null,
				0,
				false,
				0,
				nullLong,
				nullLong,
				nullLong,
				nullLong,
				nullLong,
				offset,
				false,
				false,
				0,
				nullLong,
				0,
				0,
				nullLong,
				nullLong,
				offset,
				ConnectionType.NA,
				false,0, DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0, false, false,
				usesEncryptedTransport, isTcp);
	}

	@Override
	public void recordStats(
			String webClientHost,
			String clientName,
			String clientReferrer,
			String serverUrl,
			String serverIp,
			long rxBytes,
			long rxRefiner,
			long rxTotal,
			long txBytes,
			boolean wasPersisted,
			boolean mustRevalidate,
			String webClientUserAgent,
			boolean status,
			ConnectionType requestConnectionType,
			String requestedHost,
			boolean getFailure,
			int errorCode,
			String requestedDomain,
			int serverPort,
			boolean getUri,
			long rxOffset,
			Long dtWinnerDate,
			Long dtLastWinnerDate,
			long seqKeyLong,
			long offerKey,
			long anotherTotal,
			long connectionTimeMillis,
			boolean tlsTrusted,
			boolean tlsSignatureValid,
			int receiveMmTtlSec,
			long defaultKey,
			int wipBytes,
			int probeBytes,
			long mmLived,
			long timeFromNetwork,
			long networkApId,
			ConnectionType dtConnectionType,
			boolean isDTWinnerBool,
			int isAcceleratedInt,
			final DomainStatisticTable.BondingMode bondingMode,
			final int prevNetworkApId,
			boolean canceledBool,
			boolean serverCertInfoValid,
			boolean hasSecretKey
	) {
		// Pure positional forward with uncacheable fixed at false. clientReferrer fills
		// originalUrl, serverUrl fills domain, and serverIp fills webClientHost, so a null
		// serverUrl makes updateStats drop the record.
		updateStats(webClientHost,
				clientName,
				clientReferrer,
				serverUrl,
				serverIp,
				rxBytes,
				rxRefiner,
				rxTotal,
				txBytes,
				wasPersisted,
				mustRevalidate,
				webClientUserAgent,
				status,
				requestConnectionType,
				requestedHost,
				getFailure,
				errorCode,
				requestedDomain,
				serverPort,
				getUri,
				rxOffset,
				dtWinnerDate ,
				dtLastWinnerDate,
				seqKeyLong,
				offerKey,
				anotherTotal,
				connectionTimeMillis,
				tlsTrusted,
				tlsSignatureValid,
				receiveMmTtlSec,
				defaultKey,
				wipBytes,
				probeBytes,
				mmLived,
				timeFromNetwork,
				networkApId,
				dtConnectionType,
				isDTWinnerBool,
				isAcceleratedInt,
				bondingMode,
				prevNetworkApId,
				canceledBool,
				serverCertInfoValid,
				hasSecretKey,
				false
		);
	}
}
