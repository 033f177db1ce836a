/*
 * Sizes the per-account caches so that their combined allocation tracks a percentage of free plus
 * used space. rebalanceCache gathers each account's used and allocated size and scores each
 * account by bytes served from cache per byte used. It then drops stale accounts and sorts by
 * score. Depending on how the target compares with the summed minimum, optimum and maximum sizes,
 * it grows, shrinks, enables, creates or removes accounts. The helpers report signed byte deltas
 * that the caller adds to a running allocated total. Results go into three atomics that
 * enableAccount and the getters read later, and allocate runs the rebalance under lock.
 */
package app.cache3;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import app.account.Account2;
import app.account.AppUtils;
import app.core.ConnectionManager;
import app.netstats.CacheUsageRecord;
import app.netstats.ConnectionStats;
import app.settings3.AccountRepository;
import datasource.DailyDomainCachedBytesDataSource;
import datasource.DomainStatisticDataSource;
import managers.AccountManager;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class DynamicCacheAllocator {
    /**
     * Byte totals published at the end of a successful rebalanceCache: allocated (the sum of chunk
     * sizes), used and target. enableAccount compares target against allocated and adds to
     * allocatedSize between runs.
     */
    public final AtomicLong allocatedSize = new AtomicLong();
    public final AtomicLong usedSize = new AtomicLong();
    public final AtomicLong targetSize = new AtomicLong();
    /**
     * Held by allocate around rebalanceCache, so rebalances started through allocate run one at a
     * time.
     */
    public final Object lock = new Object();
    public final AccountManager store;
    public final AccountRepository accountRepository;
    public final DailyDomainCachedBytesDataSource usageStatsStore;
    public final DomainStatisticDataSource domainUsageStore;
    public final GlobalConfig config;
    /**
     * When true, each rebalance refreshes every account's getLastSyncTime value from
     * accountSyncer.getCacheSize. setAccountMaxSize then asks accountSyncer to update usage
     * instead of clamping the value itself.
     */
    public final boolean useDynamicAllocation;
    public final ConnectionManager cachingSettings;
    public final CacheUsage accountSyncer;
    /**
     * Time in ms of the last ranked-account dump; starting at 0 means the first rebalance normally
     * logs the ranking.
     */
    public long lastLogTime = 0;
    /**
     * Set when a rebalance ends with a target under the minimum target size. cachingDisabledLogged
     * limits the warning to the first such rebalance, and both flags reset once the target is big
     * enough again.
     */
    public boolean cachingDisabled = false;
    public boolean cachingDisabledLogged = false;
    /**
     * Accounts enabled or created by enableRankedAccounts during the current rebalance. It is
     * reset at the start of each run and used in the final prune against the maximum account
     * count.
     */
    public int addedAccountCount = 0;
    /**
     * Seven characters; removeStaleAccounts strips this prefix from URLs in the form buildHttpUrl
     * produces.
     */
    public static final int HTTP_PREFIX_LENGTH = "http://".length();
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DynamicCacheAllocator.class.getSimpleName());
    /**
     * Percentage of free plus used bytes that rebalanceCache aims for; it can be replaced through
     * setCacheTotalPercent.
     */
    public int cacheTotalPercent;

    /**
     * One account and its score during a rebalance. The natural order is descending ratio, because
     * compareRatio compares the other object's ratio with this one's. Arrays.sort therefore puts
     * the best scorer first and, being stable for objects, keeps listAccounts order among ties.
     */
    public static class RankedAccount implements Comparable {
        public Account2 account;
        public Float ratio;
        /**
         * Bytes served from cache for this account's domain within the statistics window, filled
         * by applyUsageStats; stays 0 when no usage row matches.
         */
        public long bytesSaved;
        /**
         * 1.1 times the account's getLastSyncTime bytes, computed in float arithmetic.
         */
        public long optimalSize;

        public int compareRatio(RankedAccount s) {
            return s.ratio.compareTo(ratio);
        }

        @Override
        public int compareTo(Object o) {
            return compareRatio((RankedAccount) o);
        }

        /**
         * Used by the ranking log; cache_max is the chunk size in MB and account_size is the
         * getLastSyncTime byte count.
         */
        public String toString() {
            return String.format("%s cache_max=%d | bytes_save=%d / account_size=%d = ratio=%.4f", account.getUrl(),
                    account.getChunkSize(), bytesSaved, account.getLastSyncTime(), ratio);
        }
    }

    /**
     * Only stores its arguments; no data source is opened until a rebalance runs.
     */
    public DynamicCacheAllocator(boolean dca, AccountManager store, AccountRepository accountRepository,
            DailyDomainCachedBytesDataSource usageStatsStore,
            DomainStatisticDataSource domainUsageStore, GlobalConfig config, int cacheTotalPercent,
            ConnectionManager cachingSettings, CacheUsage accountSyncer) {
        this.store = store;
        this.accountRepository = accountRepository;
        this.usageStatsStore = usageStatsStore;
        this.domainUsageStore = domainUsageStore;
        this.config = config;
        this.useDynamicAllocation = dca;
        this.cacheTotalPercent = cacheTotalPercent;
        this.cachingSettings = cachingSettings;
        this.accountSyncer = accountSyncer;
    }

    /**
     * Runs rebalanceCache under lock only when the global default dynamic percent from
     * MoboConfigInstance is nonzero and caching is active. Otherwise it logs and returns 0 without
     * touching any account. freeSpace is in bytes and passes straight through; the rebalance
     * itself uses cacheTotalPercent, not the global default.
     */
    public long allocate(long freeSpace) {
        long totalAllocated = 0;
        if (MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault() != 0
                && cachingSettings.isActive()) {
            synchronized (lock) {
                totalAllocated = rebalanceCache(freeSpace);
            }
        } else {
            LOG.warn("Dynamic allocation disabled: dcapct={} caching={}",
                    MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault(),
                    !cachingSettings.isActive());
        }
        return totalAllocated;
    }

    /**
     * Ranks the accounts by bytes saved per account size and adds, resizes or removes
     * accounts so the total allocation approaches a percentage of free plus used space.
     * 
     * @param freeSpace free space in bytes
     */
    public final long rebalanceCache(long freeSpace) {
        // A direct call that bypasses allocate still gets this check.
        if (!cachingSettings.isActive()) {
            LOG.warn("Caching not enabled, skipping DCA");
            return 0;
        }

        // Reset per run so that the final prune counts only accounts added by this run.
        addedAccountCount = 0;

        long allocationTargetSize;
        long totalMinSize, totalOptimumSize, totalMaxSize, totalAllocatedSize, totalUsedSize;
        int minAccountCount;
        long removedSize;
        long minAccountSize;
        try {
            List<Account2> accounts = accountRepository.listAccounts();
            // Configured MB values are widened to bytes with long multipliers, so the product is
            // computed in long and does not overflow int.
            long defaultMaxSize = config.getDynamicCacheDefaultMaxMB() * 1024L * 1024L;
            int cacheMinSizeMB = config.getDynamicCacheMinSizeMB();
            // Maps each account URL to its index in queue. applyUsageStats uses it to find the
            // entry for a domain, and enableRankedAccounts uses it to skip sites that already have
            // an account.
            Map<String, Integer> apmap = new HashMap<>();
            ArrayList<RankedAccount> queue = new ArrayList<>();
            totalMinSize = 0;
            totalMaxSize = 0;
            totalAllocatedSize = 0;
            totalUsedSize = 0;
            totalOptimumSize = 0;
            for (int i = 0; i < accounts.size(); i++) {
                Account2 a = accounts.get(i);
                apmap.put(a.getUrl(), i);
                RankedAccount rem = new RankedAccount();
                rem.account = a;
                if (useDynamicAllocation) {
                    // From here on, getLastSyncTime is used as the account's used bytes; with
                    // dynamic allocation it is first refreshed from accountSyncer.
                    a.setLastSyncTime(accountSyncer.getCacheSize(a));
                }
                // The default score is 1 divided by used bytes, so without usage stats smaller
                // caches rank higher: 100 MiB outranks 200 MiB. An empty or negative size scores 0
                // and sorts after any positive score. applyUsageStats may replace the score.
                if (a.getLastSyncTime() > 0) {
                    rem.ratio = 1.0f / (float) a.getLastSyncTime();
                } else {
                    rem.ratio = 0.0f;
                }
                // The optimal size is 10% above current use; for example, 100 MiB used gives about
                // 110 MiB.
                rem.optimalSize = (long) (1.1f * a.getLastSyncTime());
                // These sums drive the branch choice below. Max counts at least the default max
                // per account, allocated is chunk MB converted to bytes, used ignores negative
                // sizes, and optimum and min floor each account at the minimum size.
                totalMaxSize += Math.max(defaultMaxSize, rem.optimalSize);
                totalAllocatedSize += a.getChunkSize() * 1024L * 1024L;
                totalUsedSize += Math.max(a.getLastSyncTime(), 0);
                // Per-account minimum in bytes here; the variable is reassigned later to a total
                // for several accounts.
                minAccountSize = cacheMinSizeMB * 1024L * 1024L;
                totalOptimumSize += Math.max(minAccountSize, rem.optimalSize);
                totalMinSize += Math.max(minAccountSize, a.getLastSyncTime());
                queue.add(rem);
            }
            // run stats for all possible top sites at once and match
            applyUsageStats(queue, apmap);

            Calendar now = Calendar.getInstance();
            // Accounts and top sites are judged fresh against this instant, which is now minus the
            // configured freshness hours in ms. With 48 hours, the cutoff is two days before now.
            now.add(Calendar.HOUR_OF_DAY, -config.getDynamicCacheDomainFreshnessHours());
            long freshnessCutoff = now.getTimeInMillis();
            ArrayList<Account2> removedAccounts = new ArrayList<>();
            // Opened before removeStaleAccounts and getTopSites read from it, and closed in the
            // finally block.
            domainUsageStore.open();

            // Must run after applyUsageStats, because it only considers entries whose bytesSaved
            // is still 0.
            removeStaleAccounts(domainUsageStore, queue, apmap, freshnessCutoff, removedAccounts);

            // From the next assignment on, minAccountSize is the total for minAccountCount
            // accounts, not for one account.
            minAccountCount = config.getDynamicCacheMinAccountCount();
            // total size of the minimum number of accounts at minimum size
            minAccountSize = config.getDynamicCacheMinSizeMB() * 1024L * 1024L * minAccountCount;
            // One-element array used as an out parameter: rankAccounts adds to it the bytes the
            // top minAccountCount accounts need. Each counts at its minimum or used size,
            // whichever is larger.
            long[] tminAccountUsed = { 0 };
            RankedAccount[] sortedAccounts = rankAccounts(queue, minAccountCount, cacheMinSizeMB, tminAccountUsed);
            // target size is a percentage of free plus used space
            allocationTargetSize = ((freeSpace + totalUsedSize) * cacheTotalPercent) / 100;
            // The ranking is dumped at warn level whenever debug is on, and otherwise at most once
            // per configured interval.
            if (LOG.isDebugEnabled() || isLogDue()) {
                LOG.warn("Ranked accounts:");
                for (RankedAccount rem : sortedAccounts) {
                    LOG.warn("DCA: " + rem);
                }
                lastLogTime = System.currentTimeMillis();
            }

            // Top sites are fetched once, up to the smaller of the tracking limit and the max
            // account count, and reused by both branches that add accounts.
            List<ConnectionStats> topSites = domainUsageStore
                    .getTopSites(Math.min(config.getDataUsageResourceTrackingTopSiteLimit(), config.getDynamicCacheMaxAccountCount()));

            // enabledCount is the number of ranked accounts, from the top of sortedAccounts, still
            // treated as enabled; branches that remove from the bottom lower it.
            int enabledCount = sortedAccounts.length;
            // Exactly one case runs, checked in order: too many accounts, too little free disk,
            // target above both total max and allocated, target below the total minimum, or the
            // remaining middle range.
            if (enabledCount > config.getDynamicCacheMaxAccountCount()) {
                // prune accounts down to Max
                int removeCount = enabledCount - config.getDynamicCacheMaxAccountCount();
                LOG.warn("Pruning accounts: {} ranked accounts, max {}, removing {}", enabledCount,
                        config.getDynamicCacheMaxAccountCount(), removeCount);
                // removeStartequals the max count, so indices from the max count to the end are
                // removed; 25 ranked accounts with a max of 20 loses indices 20 to 24.
                int removeStart = enabledCount - removeCount;
                removedSize = removeAccounts(removeStart, sortedAccounts, enabledCount);
                enabledCount = removeStart;
                // removeAccounts returns a negative delta, so adding it lowers the allocated
                // total.
                totalAllocatedSize += removedSize;
            } else if ((freeSpace / 1024L / 1024L) < config.getMinFreeSpaceMB()) {
                // we need to shrink so disable all and add back when space is available
                LOG.warn("Free space below minimum allowed, removing accounts freeSpace={} minFreeSpaceMB={}", freeSpace,
                        config.getMinFreeSpaceMB());
                removedSize = removeAccounts(0, sortedAccounts, enabledCount);
                enabledCount = 0;
                // A zero target also trips the minimum target check at the end whenever the
                // configured minimum target is above 0, which disables every account.
                allocationTargetSize = 0;
                // apply new values
                totalAllocatedSize += removedSize;

            } else if (allocationTargetSize > totalMaxSize && allocationTargetSize > totalAllocatedSize) {
                LOG.warn("Adding accounts, targetSize={} totalMaxSize={} totalAllocatedSize={}", allocationTargetSize,
                        totalMaxSize, totalAllocatedSize);
                long deltaAllocation = increaseAccounts(allocationTargetSize - totalAllocatedSize, defaultMaxSize, sortedAccounts, enabledCount, true);
                totalAllocatedSize += deltaAllocation;

                // The remaining budget is recomputed after the first growth step, so the two steps
                // together stay under the target.
                deltaAllocation = enableRankedAccounts(allocationTargetSize - totalAllocatedSize, topSites, defaultMaxSize, apmap,
                        freshnessCutoff, true);
                totalAllocatedSize += deltaAllocation;
            } else if (allocationTargetSize < totalMinSize) {
                // below minimum so removing accounts or decreasing size
                if (allocationTargetSize >= tminAccountUsed[0]) {
                    LOG.warn("Removing accounts, targetSize={} minAccountUsed={}", allocationTargetSize, tminAccountUsed[0]);
                    if (sortedAccounts.length > 0) {
                        // The loop stops at minAccountCount, so the top accounts are not removed
                        // here, and nothing is removed when enabledCount is at or below
                        // minAccountCount. enabledCount follows each removal, so the shrink below
                        // sees only the survivors.
                        for (int i = enabledCount - 1; i >= minAccountCount; i--) {
                            // remove lowest ranked accounts beyond the minimum count until under target
                            long oldSize = sortedAccounts[i].account.getChunkSize() * 1024L * 1024L;
                            removeOrDisable(removedAccounts, sortedAccounts[i].account);
                            enabledCount = i;
                            totalAllocatedSize -= oldSize;
                            if (totalAllocatedSize <= allocationTargetSize) {
                                break;
                            }
                        }

                        // Removing whole accounts can leave the total above target once the loop
                        // reaches minAccountCount; the survivors are then cut toward the minimum
                        // size, lowest rank first.
                        if (totalAllocatedSize > allocationTargetSize) {
                            LOG.warn("decreaseAllocated: totalAllocatedSize={} targetSize={}", totalAllocatedSize, allocationTargetSize);
                            totalAllocatedSize += shrinkAccounts(totalAllocatedSize - allocationTargetSize, cacheMinSizeMB, sortedAccounts,
                                    enabledCount, true);
                        }
                    }
                } else if (allocationTargetSize < minAccountSize) {
                    // keep only the minimum number of accounts at minimum size
                    LOG.warn("Less than minimum accounts, doing nothing, targetSize={} minAccountSize={}", allocationTargetSize, minAccountSize);
                    long ra = removeAccounts(minAccountCount, sortedAccounts, enabledCount);
                    totalAllocatedSize += ra;

                    long delta = shrinkAccounts(totalAllocatedSize - allocationTargetSize, cacheMinSizeMB, sortedAccounts, minAccountCount, true);
                    totalAllocatedSize += delta;
                    enabledCount = minAccountCount;
                } else {
                    LOG.warn("Minimum accounts, targetSize={} minAccountSize={}", allocationTargetSize, minAccountSize);
                    // set accounts to minimum size
                    long ra = removeAccounts(minAccountCount, sortedAccounts, enabledCount);
                    totalAllocatedSize += ra;

                    long delta = shrinkAccounts(totalAllocatedSize - allocationTargetSize, cacheMinSizeMB, sortedAccounts, minAccountCount, true);
                    totalAllocatedSize += delta;
                    enabledCount = minAccountCount;
                }
            } else {
                // Bytes gained by growing existing accounts, reused when deciding how much budget
                // remains for new accounts.
                long increaseSpace = 0;
                // increase account size
                boolean keepMinimum = true;
                // Growth happens only above the summed optimum. keepMinimum false then makes
                // increaseAccounts aim at each account's optimal size, and makes the later shrink
                // stop at optimal size instead of the plain minimum.
                if (allocationTargetSize > totalOptimumSize) {
                    LOG.warn("Increasing allocated by {} targetSize={} totalMinSize={}", allocationTargetSize - totalOptimumSize, allocationTargetSize,
                            totalMinSize);

                    keepMinimum = false;
                    // grow accounts towards their optimal size
                    increaseSpace = increaseAccounts(allocationTargetSize - totalOptimumSize, defaultMaxSize, sortedAccounts, enabledCount, keepMinimum);
                    totalAllocatedSize += increaseSpace;

                } else {
                    LOG.warn("No room to increase, targetSize={} totalMinSize={} totalOptimumSize={}", allocationTargetSize, totalMinSize,
                            totalOptimumSize);
                }

                // if room is left above the minimum, add new accounts
                if (allocationTargetSize > (totalMinSize + increaseSpace)) {
                    LOG.warn("Adding new accounts, targetSize={} totalMinSize={} deltaAllocated={}", allocationTargetSize, totalMinSize, increaseSpace);
                    long deltaAllocation = enableRankedAccounts(allocationTargetSize - (totalMinSize + increaseSpace), topSites,
                            defaultMaxSize, apmap, freshnessCutoff, false);
                    totalAllocatedSize += deltaAllocation;
                }

                // if below allocation then shrink accounts to match target
                if (allocationTargetSize < totalAllocatedSize) {
                    LOG.warn("Decreasing allocated by {} targetSize={} totalMinSize={} totalAllocatedSize={}",
                            totalAllocatedSize - allocationTargetSize, allocationTargetSize, totalMinSize, totalAllocatedSize);

                    // The lowest ranked accounts give back space first.
                    long delta = shrinkAccounts(totalAllocatedSize - allocationTargetSize, cacheMinSizeMB, sortedAccounts, enabledCount, keepMinimum);
                    totalAllocatedSize += delta;
                }
            }
            // Final cap on the total, including accounts added this run; x is bounded by
            // enabledCount, so the start index stays at or above 0. For example, 18 enabled, 5
            // added and a max of 20 gives x = 3 and removes indices 15 to 17, which are ranked
            // accounts, not the added ones.
            if (addedAccountCount + enabledCount > config.getDynamicCacheMaxAccountCount()) {
                int x = Math.min(enabledCount, enabledCount + addedAccountCount - config.getDynamicCacheMaxAccountCount());
                LOG.warn("Pruning accounts: {} ranked accounts, {} added accounts, max {}, removing {}", enabledCount,
                        addedAccountCount, config.getDynamicCacheMaxAccountCount(), x);
                long ra = removeAccounts(enabledCount - x, sortedAccounts, enabledCount);
                totalAllocatedSize += ra;
            }
            LOG.warn(String.format("%,d free + %,d used * %d%% = %,d target, %,d allocated",
                    freeSpace, totalUsedSize, cacheTotalPercent, allocationTargetSize, totalAllocatedSize));
            // Published only after every step above has succeeded; an SQLException before this
            // point leaves the previous values in place.
            allocatedSize.set(totalAllocatedSize);
            usedSize.set(totalUsedSize);
            targetSize.set(allocationTargetSize);
            // Commits the repository changes made by this run's updates and removals.
            accountRepository.commit();

            long minCacheSizeMB = config.getDynamicCacheMinTargetSizeMB();
            // When the target is under the configured minimum target, every account the repository
            // returns is disabled or removed.
            if (minCacheSizeMB * 1024L * 1024L > allocationTargetSize) {
                // switch is off, disable all caching accounts
                cachingDisabled = true;
                for (Account2 a : accountRepository.getAll()) {
                    removeOrDisable(accountRepository.getAll(), a);
                }
                // Only the first rebalance of a disabled stretch logs at warn; later ones log at
                // debug until the target recovers.
                if (!cachingDisabledLogged) {
                    LOG.warn("Disabling caching: targetSize={} > minTargetSize={}", allocationTargetSize,
                            minCacheSizeMB * 1024L * 1024L);
                    cachingDisabledLogged = true;
                } else {
                    LOG.debug("Disabled caching: targetSize={} > minTargetSize={}", allocationTargetSize, minCacheSizeMB
                            * 1024L * 1024L);
                }
            } else {
                if (cachingDisabled) {
                    LOG.warn("Re-enable caching, targetSize={} minTargetSize={}", allocationTargetSize, minCacheSizeMB
                            * 1024L * 1024L);
                }
                cachingDisabled = false;
                cachingDisabledLogged = false;
            }

        } catch (SQLException e) {
            LOG.error("Allocation error", e);
            return 0;
        } finally {
            domainUsageStore.close();
        }
        // Returns the running allocated total in bytes: the starting chunk sizes plus every delta
        // applied.
        return totalAllocatedSize;

    }

    /**
     * Overwrites bytesSaved for each queue entry whose URL matches a usage row's domain, and the
     * ratio when both saved and used bytes are positive. The window runs back from now by the
     * configured number of days, and on iOS only the top 100 rows are fetched. usageStatsStore is
     * opened here and closed even on failure; SQLException goes to the caller.
     */
    public final void applyUsageStats(ArrayList<RankedAccount> queue, Map<String, Integer> apmap) throws SQLException {
        List<CacheUsageRecord> dailyUsage;
        try {
            Calendar now = Calendar.getInstance();
            long dayEnd = now.getTimeInMillis();
            now.add(Calendar.DATE, -config.getDataUsageStatisticsCutoffDays());
            long dayStart = now.getTimeInMillis();
            usageStatsStore.open();
            if (Platform.isOS(Platform.OperatingSystem.IOS_ANY)) {
                dailyUsage = usageStatsStore.getTopDailyUsage(dayStart, dayEnd, 100);
            } else {
                dailyUsage = usageStatsStore.getDailyUsage(dayStart, dayEnd);
            }
            for (int i = 0; i < dailyUsage.size(); i++) {
                String domain = dailyUsage.get(i).getKey();
                if (domain != null) {
                    Integer index = apmap.get(buildHttpUrl(domain));
                    if (index != null) {
                        RankedAccount rem = queue.get(index);
                        rem.bytesSaved = dailyUsage.get(i).getBytesFromCache();
                        // A positive saved count replaces the default score: 50 MiB served from
                        // cache against 100 MiB used gives 0.5. Otherwise the default from
                        // rebalanceCache stays, even though bytesSaved was already overwritten.
                        if (rem.bytesSaved > 0 && rem.account.getLastSyncTime() > 0) {
                            rem.ratio = (float) rem.bytesSaved / (float) rem.account.getLastSyncTime();
                        }
                    }
                } else {
                    LOG.info("Cached domain not in top daily list: {}", domain);
                }
            }
        } finally {
            usageStatsStore.close();
        }
    }

    /**
     * Takes increaseSizeRemaining as the number of bytes to give back and walks upward from the
     * lowest ranked enabled account, lowering each chunk size to its floor. The account that would
     * cover the rest is cut by just the remaining MB, rounded up, and the walk ends. The floor is
     * the minimum size, or with keepMinimum false the larger of optimal and minimum size. Returns
     * the negative byte change, ready to add to an allocated total; a negative request returns 0.
     */
    public final long shrinkAccounts(long increaseSizeRemaining, int cacheMinSizeMB, RankedAccount[] queue, int enabledCount,
            boolean keepMinimum) {
        // does not disable accounts, just sets their size
        if (increaseSizeRemaining < 0) {
            return 0;
        }
        long deltaAllocated = 0;
        for (int i = enabledCount - 1; i >= 0; i--) {
            long minAccountSize = 0;
            if (keepMinimum) {
                minAccountSize = cacheMinSizeMB * 1024L * 1024L;
            } else {
                minAccountSize = Math.max(queue[i].optimalSize, cacheMinSizeMB * 1024L
                        * 1024L);
            }
            long accountSizeRemaining = queue[i].account.getChunkSize() * 1024L
                    * 1024L - minAccountSize;
            // Example: with 30 MiB still needed and an account at 100 MB with a 50 MiB floor, the
            // 50 MiB spare exceeds 30, so the account drops to 70 MB and the loop stops.
            if (deltaAllocated + accountSizeRemaining > increaseSizeRemaining) {
                int leftOverChunks = (int) Math.ceil((increaseSizeRemaining - deltaAllocated) / (1024.0 * 1024.0));
                deltaAllocated -= setAccountMaxSize(queue[i].account, queue[i].account.getChunkSize() - leftOverChunks);
                break;
            } else if (accountSizeRemaining > 0) {
                deltaAllocated -= setAccountMaxSize(queue[i].account, (int) (minAccountSize / 1024 / 1024));
            }
        }
        // deltaAllocated accumulated the freed bytes as a positive number, hence the negation.
        return -deltaAllocated;
    }

    /**
     * Drops from queue and apmap, and disables or deletes, each account with no used bytes and no
     * bytes saved whose first domain statistic row is older than freshnessCutoff. Accounts without
     * any statistic row stay. Index i steps back after a removal so the shifted next entry is not
     * skipped.
     */
    public final void removeStaleAccounts(DomainStatisticDataSource domainUsageStore, ArrayList<RankedAccount> queue, Map<String, Integer> apmap,
            long freshnessCutoff, List<Account2> disabled) {
        // remove stale accounts from queue (no usage or cache usage, and past the freshness cutoff)
        for (int i = 0; i < queue.size(); i++) {
            RankedAccount rm = queue.get(i);
            if (rm.account.getLastSyncTime() == 0 && rm.bytesSaved == 0) {
                // domain statistic rows (DomainStatisticMapper): update_date is read into pingTime
                List<ConnectionStats> crl = domainUsageStore.findByDomain(rm.account.getUrl().substring(HTTP_PREFIX_LENGTH,
                        rm.account.getUrl().length() - 1));
                if (crl.size() > 0) {
                    ConnectionStats cr = crl.get(0);
                    // Only the first row returned is checked against the cutoff.
                    if (cr.getPingTime() < freshnessCutoff) {
                        queue.remove(i);
                        apmap.remove(rm.account.getUrl());

                        LOG.info("Removing account: {} lastUpdateDate={} freshnessCutoff={}", rm.account, cr.getPingTime(), freshnessCutoff);
                        removeOrDisable(disabled, rm.account);
                        i -= 1;
                    }
                }
            }
        }
    }

    /**
     * True once more than the configured interval has passed since lastLogTime, which
     * rebalanceCache sets after each dump.
     */
    public final boolean isLogDue() {
        return lastLogTime < (System.currentTimeMillis() - config.getDynamicCacheRankedAccountLogIntervalMS());
    }

    /**
     * Turns on one account outside a rebalance if the room between the last published target and
     * allocated size covers its chunk size. With a target of 1000 MiB, 950 MiB allocated and a 100
     * MB account, only 50 MiB remains, so nothing happens. On success it adds the chunk bytes to
     * allocatedSize, sets getPreferSecure true, then updates and commits. A null account is
     * ignored.
     */
    public void enableAccount(Account2 account) {
        if (account == null) {
            return;
        }
        // don't turn on if the allocated size would exceed the target
        if (targetSize.longValue() - allocatedSize.longValue() < account.getChunkSize() * 1024L * 1024L) {
            return;
        }
        // The warning is logged only when the flag was off before.
        if (!account.getPreferSecure()) {
            LOG.warn("Enabling: {}", account.getUrl());
        }
        allocatedSize.addAndGet(account.getChunkSize() * 1024L * 1024L);
        account.setPreferSecure(true);
        accountRepository.update(account);
        accountRepository.commit();
    }

    /**
     * Walks topSites in the order returned, considering only sites whose pingCount value is after
     * freshnessCutoff and whose URL is not already in apmap. Each site costs maxSize against the
     * budget, and the walk stops before the site that would overshoot. An existing account for the
     * URL gets its flag set and its size set to maxSize in MB, then is updated. With
     * createMissing, a new account is submitted through AppUtils.submitTest. Both paths count
     * maxSize and bump addedAccountCount.
     */
    public final long enableRankedAccounts(long increaseSizeRemaining, List<ConnectionStats> topSites,
            long maxSize, Map<String, Integer> apmap,
            long freshnessCutoff, boolean createMissing) {
        long totalIncreased = 0;
        // domain statistic rows (DomainStatisticMapper): create_date is read into pingCount, the domain into ssid
        for (int i = 0; i < topSites.size(); i++) {
            if (topSites.get(i).getPingCount() > freshnessCutoff) {
                String httpUrl = buildHttpUrl(topSites.get(i).getSsid());
                if (!apmap.containsKey(httpUrl)) {
                    // Example: a 250 MiB budget with a 100 MiB default max admits two sites, since
                    // a third would reach 300.
                    if (totalIncreased + maxSize > increaseSizeRemaining) {
                        break;
                    }
                    try {
                        List<Account2> accountsByUrl = accountRepository.findByUrl(httpUrl);
                        if (accountsByUrl.size() > 0) {
                            // enable the account and give it the default max size
                            Account2 account = accountsByUrl.get(0);
                            LOG.info("Enabling account: {}", account.getUrl());
                            account.setPreferSecure(true);

                            setAccountMaxSize(account, (int) (maxSize / 1024 / 1024));
                            totalIncreased += maxSize;
                            accountRepository.update(account);
                            addedAccountCount += 1;
                        } else if (createMissing) {
                            // no account for this site yet, create one
                            LOG.info("Creating account: {}", topSites.get(i).getSsid());
                            AppUtils.submitTest(httpUrl, true, null, accountRepository);
                            // The created account is counted at maxSize, although no size is set
                            // on it here.
                            totalIncreased += maxSize;
                            addedAccountCount += 1;
                        }
                    } catch (MalformedURLException e) {
                    }
                }
            }
        }
        return totalIncreased;
    }

    public int getCacheTotalPercent() {
        return cacheTotalPercent;
    }

    public long getAllocatedSize() {
        return allocatedSize.longValue();
    }

    public long getUsedSize() {
        return usedSize.longValue();
    }

    public final String buildHttpUrl(String hostIP) {
        return "http://" + hostIP + "/";
    }

    /**
     * Counterpart of shrinkAccounts, walking down from the highest ranked account and raising each
     * to its target size until increaseSizeRemaining is spent. The target is the larger of optimal
     * size and maxSize when useOptimum is true, otherwise the optimal size. The account whose
     * shortfall reaches the remainder gets only the remaining MB, rounded down, and the walk
     * stops. Returns the byte change; a negative request returns 0.
     */
    public final long increaseAccounts(long increaseSizeRemaining, long maxSize,
            RankedAccount[] queue, int enabledCount, boolean useOptimum) {
        if (increaseSizeRemaining < 0) {
            return 0;
        }
        long deltaAllocated = 0;
        for (int i = 0; i < enabledCount; i++) {
            long chunksIncrease;
            if (useOptimum) {
                chunksIncrease = Math.max(queue[i].optimalSize, maxSize);
            } else {
                chunksIncrease = queue[i].optimalSize;
            }
            long accountSizeRemaining = chunksIncrease -
                    queue[i].account.getChunkSize() * 1024L * 1024L;
            // Example: with 25 MiB left and an account at 100 MB aiming for 150 MiB, the 50 MiB
            // shortfall covers it, so the account grows to 125 MB and the loop ends. Rounding down
            // keeps the growth within the request.
            if (deltaAllocated + accountSizeRemaining >= increaseSizeRemaining) {
                int leftOverChunks = (int) Math.floor((double) (increaseSizeRemaining - deltaAllocated) / (1024.0 * 1024.0));
                deltaAllocated += setAccountMaxSize(queue[i].account, queue[i].account.getChunkSize() + leftOverChunks);
                break;
            } else if (accountSizeRemaining > 0) {
                deltaAllocated += setAccountMaxSize(queue[i].account, (int) Math.floor((double) chunksIncrease / (1024.0 * 1024.0)));
            }
        }
        return deltaAllocated;
    }

    public boolean isCachingDisabled() {
        return cachingDisabled;
    }

    /**
     * Sorts a copy of queue by descending ratio. It adds to tminAccountUsed[0] the bytes the top
     * min(minAccountCount, size) accounts need, each at the larger of minAccountSizeMB and its
     * used bytes. queue keeps its own order, so apmap indices still match it.
     */
    public final RankedAccount[] rankAccounts(
            ArrayList<RankedAccount> queue, int minAccountCount, long minAccountSizeMB, long[] tminAccountUsed) {
        RankedAccount[] sortedAccounts = new RankedAccount[queue.size()];
        queue.toArray(sortedAccounts);
        Arrays.sort(sortedAccounts);
        int minCount = Math.min(minAccountCount, sortedAccounts.length);
        for (int i = 0; i < minCount; i++) {
            tminAccountUsed[0] += Math.max(1024L * 1024L * minAccountSizeMB, sortedAccounts[i].account.getLastSyncTime());
        }
        return sortedAccounts;
    }

    /**
     * Accounts for which AppUtils.hasContent is true are kept: they are switched off through
     * setPreferSecure(false), updated, and their cache purged through accountSyncer. Other
     * accounts are deleted through accountRepository.removeAccount, which also receives the given
     * list.
     */
    public final void removeOrDisable(List<Account2> disabled, Account2 account) {
        if (AppUtils.hasContent(account)) {
            LOG.info("Disabling account: {} {}", account.getUrl(), account.getChunkSize());
            account.setPreferSecure(false);
            accountRepository.update(account);
            accountSyncer.purgeCache(account, true);
        } else {
            LOG.info("Removing account: {} {}", account.getUrl(), account.getChunkSize());
            accountRepository.removeAccount(account, disabled);
        }
    }

    /**
     * Disables or removes sortedAccounts from start up to enabledCount exclusive and returns minus
     * their summed chunk bytes. A start at or past enabledCount does nothing and returns 0. Each
     * call passes a fresh list to removeOrDisable.
     */
    public final long removeAccounts(int start, RankedAccount[] sortedAccounts, int enabledCount) {
        List<Account2> disabled = new ArrayList<>();
        // enabledCount is the exclusive end index
        long deltaAlloc = 0;
        for (int i = start; i < enabledCount; i++) {
            deltaAlloc -= sortedAccounts[i].account.getChunkSize() * 1024L * 1024L;
            removeOrDisable(disabled, sortedAccounts[i].account);
        }
        return deltaAlloc;
    }

    /**
     * Sets the chunk size in MB through limitChunkSize with the configured max size, which may
     * adjust the value, and returns the actual change in bytes, negative for a shrink. An
     * unchanged request returns 0 without an update. When used bytes now exceed the new size, it
     * clamps getLastSyncTime under static allocation, or asks accountSyncer to refresh usage under
     * dynamic allocation.
     */
    public final long setAccountMaxSize(Account2 account, int newSizeMB) {
        int oldChunkSize = account.getChunkSize();
        if (oldChunkSize != newSizeMB) {
            account.limitChunkSize(newSizeMB, config.getMaxSize());
            // Re-read so that the returned delta reflects the size limitChunkSize actually set.
            newSizeMB = account.getChunkSize();
            accountRepository.update(account);
            LOG.info("Account {} CacheMax from {} to {}", account.getUrl(), oldChunkSize, newSizeMB);
            if (!useDynamicAllocation && account.getLastSyncTime() > (newSizeMB *
                    1024L * 1024L)) {
                account.setLastSyncTime(newSizeMB * 1024L * 1024L);
            }
            if (useDynamicAllocation && account.getLastSyncTime() > (newSizeMB * 1024L * 1024L)) {
                accountSyncer.updateCacheUsage(store, account.getUid(),
                        new HashSet<Integer>());
            }
        }
        return (newSizeMB - oldChunkSize) * 1024L * 1024L;
    }

    /**
     * Takes effect at the next rebalance's target calculation; the gate in allocate still reads
     * the global default.
     */
    public void setCacheTotalPercent(int i) {
        cacheTotalPercent = i;
    }
}
