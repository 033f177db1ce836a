package blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.identity.BlacklistStore;
import datasources.DomainStatsSource;

/**
 * The domain blacklist of the program over the blacklist database: the domains of each category
 * (filled line by line from the downloaded blacklist file, whose name, read position and installed
 * version the database keeps so an interrupted import resumes), the domains blocked under the
 * categories the user enabled, and the record of blocked items.
 */
public class DomainStatsSyncer implements BlacklistStore {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DomainStatsSyncer.class.getSimpleName());

    public final DomainStatsSource source;
    public final PreferenceApi prefs;

    public DomainStatsSyncer(DomainStatsSource source, PreferenceApi prefs) {
        this.source = source;
        this.prefs = prefs;
    }

    public static BlacklistConfig config() {
        return MoboConfigInstance.get().getGlobal().getBlacklistConfig();
    }

    /** Whether the host is listed under one of the categories the user's blacklist level enables. */
    @Override
    public boolean isBlacklisted(String host) {
        Set<String> enabled = new HashSet<>(Arrays.asList(config().getBlacklistCategories(prefs)));
        // containsDomain needs at least one category; with the blacklist off nothing is blocked.
        return !enabled.isEmpty() && source.containsDomain(host, enabled);
    }

    @Override
    public boolean matchesAny(String host, Set<String> blacklistSet) {
        return blacklistSet != null && !blacklistSet.isEmpty() && source.containsDomain(host, blacklistSet);
    }

    /** An added line of the blacklist file: the domain under its category. */
    @Override
    public void add(String domain, String category) throws SQLException {
        source.addDomains(Collections.singleton(domain), category);
    }

    /** A removed line of the blacklist file: the domain leaves that category. */
    @Override
    public void update(String domain, String category) {
        source.remove(Collections.singleton(domain), category);
    }

    /** Takes the host out of the blacklist, whatever its category. */
    @Override
    public void remove(String host) {
        String category = source.getCategory(host);
        if (category != null) {
            source.remove(Collections.singleton(host), category);
        }
    }

    @Override
    public void delete(String host) {
        remove(host);
    }

    /** Whether no blacklist file has been installed yet. */
    @Override
    public boolean isEmpty() {
        String installed = source.getInstalledVersion();
        return installed == null || installed.isEmpty();
    }

    /** The read position in the blacklist file being imported. */
    @Override
    public long count() {
        return source.getWorkingFilePosition();
    }

    @Override
    public void prune(long position) throws SQLException {
        source.setWorkingFilePosition(position);
    }

    /** The name of the blacklist file being imported. */
    @Override
    public String getVersion() {
        return source.getWorkingFileName();
    }

    @Override
    public void removeByKey(String fileName) throws SQLException {
        source.setWorkingFileName(fileName);
    }

    /** The version of the blacklist installed last. */
    @Override
    public String getSource() {
        return source.getInstalledVersion();
    }

    @Override
    public void removeByHost(String version) throws SQLException {
        source.setInstalledVersion(version);
    }

    /** Drops the blocked items recorded before the given time (the cut-off of kept blocked items). */
    @Override
    public void setLastUpdate(long cutoffMillis) {
        source.deleteBlockedItemsBefore(cutoffMillis);
    }

    /** Drops every recorded blocked item (the user's "clear blocked sites"). */
    @Override
    public void clearAll() {
        source.deleteBlockedItemsBefore(Long.MAX_VALUE);
    }

    /** The blacklist database has no size limit of its own; nothing sets one. */
    @Override
    public void setMaxSize(int defaultBlacklistSize) {
        throw new UnsupportedOperationException("The domain blacklist has no size limit");
    }

    /** The configured category group (malware, phishing, porn) the host's blacklist category belongs to. */
    @Override
    public BlacklistConfig.BlacklistCategories getCategory(String host) {
        String category = source.getCategory(host);
        if (category == null) {
            return BlacklistConfig.BlacklistCategories.CATEGORY_NONE;
        }
        BlacklistConfig config = config();
        if (Arrays.asList(config.getMalwareCategories()).contains(category)) {
            return BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE;
        }
        if (Arrays.asList(config.getPhishingCategories()).contains(category)) {
            return BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING;
        }
        if (Arrays.asList(config.getPornCategories()).contains(category)) {
            return BlacklistConfig.BlacklistCategories.CATEGORY_PORN;
        }
        LOG.debug("Category {} of {} is in no configured group", category, host);
        return BlacklistConfig.BlacklistCategories.CATEGORY_NONE;
    }
}
