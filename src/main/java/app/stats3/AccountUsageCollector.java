package app.stats3;

import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;

import java.util.HashMap;
import java.util.Map;

import app.account.Account2;
import app.account.AppUtils;

/**
 * Collector class to hold AccountUsage data by account. This class is thread
 * safe.
 */
public class AccountUsageCollector {

    public final Map usageByAccount = new HashMap(); // map of AccountKey to
    // AccountUsageStat

    /**
     * Threadsafe method to record the tx and rx counts. Calling this method
     * causes any existing data for the account to be replaced.
     */
    public synchronized void record(Account2 account, long tx, long rx) {
        AccountKey key = new AccountKey(account);
        AccountUsageStat accountUsage = new AccountUsageStat(tx, rx);

        usageByAccount.put(key, accountUsage);
    }

    /**
     * @param batch
     *            a container whose usage map receives the account to
     *            AccountUsageStat entries
     * @param allStats
     *            The master map into which these stats will be copied
     * @param dateTimeMillis
     *            The dateTimeMillis
     */
    public synchronized void flush(UsageBatch batch, Map allStats, long dateTimeMillis) {

        for (Object key : usageByAccount.keySet()) {
            AccountKey accountKey = (AccountKey) key;
            Account2 account = accountKey.getAccount();

            AccountUsageStat value = (AccountUsageStat) usageByAccount.get(accountKey);

            if (value != null) {

                value.setDateTimeMillis(dateTimeMillis);

                AccountStat accountStat = new AccountStat();
                accountStat.setUid(account.getUid());
                accountStat.setUrl(account.getUrl());
                accountStat.setAppType(AppUtils.getAppFor(account).getName());
                accountStat.setUser(account.getLabel());

                // allStats is keyed by a new AccountStat on every flush, while the batch is keyed
                // by the Account2 itself.
                allStats.put(accountStat, value);

                batch.getUsageMap().put(account, value);
            }
        }
        usageByAccount.clear();
    }

    /**
     * Clear any existing collected data.
     */
    public synchronized void clear() {
        usageByAccount.clear();
    }
}
