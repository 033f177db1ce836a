/*
 * Detects blocked hosts from a DNS response, a raw packet or an HTTP exchange using a
 * block-detection config, and turns each detection into a user notification plus a row in a CSV
 * log. The check methods get a config cached by getBlockDetectionConfig, decide whether the host
 * is blocked, then pass the result to notifyBlocked. That method may show a notification through
 * showBlockNotification and writes the log row. Notifications are throttled by shared static
 * state: the set of hostnames already notified and the time of the last notification, both updated
 * only in recordBlockNotification.
 */
package com.velledex.web.net;

import app.core.AppInfo;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import app.files.io.CsvHandler;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;
import otp.TemplateFormatter;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.xbill.DNS.Message;

public abstract class DnsBlockNotifier {
    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(DnsBlockNotifier.class.getSimpleName());
    /**
     * Normalized hostnames that have already produced a notification; canNotifyBlock refuses a
     * repeat until updateBlockOverrideDomains or clearBlockedDomainsNotified removes the entry.
     */
    public static final Set blockedDomainsNotified = new HashSet();
    /**
     * Last set given to updateBlockOverrideDomains, kept only to work out which domains a later
     * update drops.
     */
    public static final Set blockOverrideDomains = new HashSet();
    /**
     * Column order of the block log; notifyBlocked writes its values in this same order.
     */
    public static final String[] csvColumns = new String[]{"Time", "Hostname", "App_Name", "App_Name_FQN", "DisplayedToTheUser"};
    /**
     * When true, notifyBlocked logs and records even results that were not judged blocked.
     */
    public static volatile boolean blockCheckEnabled;
    /**
     * Wall-clock millis of the last shown notification; starting at 0 makes the first interval
     * check pass.
     */
    public static long lastNotificationTime;
    public static volatile DnsProtocolConfig.BlockDetectionConfig blockDetectionConfig;
    /**
     * Null means the safe-DNS preference has not been read yet; it is read once and then kept
     * until resetCachedConfig.
     */
    public static Boolean safeDnsEnabled;

    /**
     * Applies three checks in order: notifications enabled, host not already notified, minimum
     * interval elapsed. Example: interval 60000, last notification at 1000, now 30000 gives 29000
     * < 60000, so it is skipped. It changes no state; the caller records the notification. Debug
     * builds show a toast on refusal.
     */
    public static boolean canNotifyBlock(String hostname, DnsProtocolConfig.BlockDetectionConfig blockCfg, UiHelper uiHelper) {
        boolean blockedAndNotified = blockedDomainsNotified.contains(InetHelper.normalizeHostname(hostname));
        long currentTime = System.currentTimeMillis();
        boolean canNotify = false;
        if (!uiHelper.areNotificationsEnabled()) {
            logger.debug("Skipping blocked notification: notifications disabled");
        } else if (blockedAndNotified) {
            logger.warn("Skipping blocked notification: {} previously blocked", hostname);
        } else if (currentTime - lastNotificationTime < blockCfg.getMinNotificationInterval()) {
            logger.warn("Skipping blocked notification: {} {}<{}", hostname, currentTime - lastNotificationTime, blockCfg.getMinNotificationInterval());
        } else {
            canNotify = true;
        }
        if (!canNotify && Preconditions2.isDebugBuild()) {
            uiHelper.showToast("Blocked, can't show: " + hostname, 1);
        }
        return canNotify;
    }

    public static boolean showBlockNotification(String hostname, String appName, String appNameFqn, String url, DnsProtocolConfig.BlockDetectionConfig blockCfg, UiHelper uiHelper) {
        if (canNotifyBlock(hostname, blockCfg, uiHelper)) {
            recordBlockNotification(hostname, DnsBlockNotifier.buildNotificationTitle(blockCfg, hostname, appName, appNameFqn, uiHelper), DnsBlockNotifier.buildNotificationText(blockCfg, hostname, appName, appNameFqn, uiHelper), url, blockCfg, uiHelper);
            return true;
        }
        return false;
    }

    /**
     * The caller's body replaces the config text, while the title is still built from the config
     * template.
     */
    public static boolean showBlockNotificationWithText(String hostname, String body, String url, String appName, String appNameFqn, DnsProtocolConfig.BlockDetectionConfig blockCfg, UiHelper uiHelper) {
        if (canNotifyBlock(hostname, blockCfg, uiHelper)) {
            recordBlockNotification(hostname, DnsBlockNotifier.buildNotificationTitle(blockCfg, hostname, appName, appNameFqn, uiHelper), body, url, blockCfg, uiHelper);
            return true;
        }
        return false;
    }

    /**
     * A non-empty config URL overrides the given url, with %%BLOCKED_HOSTNAME%% replaced by the
     * raw hostname rather than the normalized one. The host and time are marked before the
     * notification is shown, and an empty title is passed as null.
     */
    public static void recordBlockNotification(String hostname, String title, String body, String url, DnsProtocolConfig.BlockDetectionConfig blockCfg, UiHelper uiHelper) {
        String deepLink = blockCfg.getUrl();
        url = TextUtils2.isNotEmpty(deepLink) ? deepLink.replaceAll("%%BLOCKED_HOSTNAME%%", hostname) : url;
        logger.warn("Block notified: title={} body={} url={} (blockCfg notifDeepLink={})", title, body, url, deepLink);
        blockedDomainsNotified.add(InetHelper.normalizeHostname(hostname));
        lastNotificationTime = System.currentTimeMillis();
        uiHelper.showNotification(UiHelper.NotificationType.DNS_BLOCKED, TextUtils2.isEmpty2(title) ? null : title, body, true, true, false, url);
    }

    /**
     * Loads the config directly instead of through the cache. A non-empty query becomes the
     * notification body and the path the url. A missing config is reported and yields false.
     */
    public static boolean handleBlockNotification(NetworkController.RequestTarget requestTarget, String appName, String appNameFqn, PreferenceApi prefs, UiHelper uiHelper, ConnectionType connectionType) {
        boolean success = false;
        try {
            DnsProtocolConfig.BlockDetectionConfig blockCfg = DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType).getBlockDetection();
            if (StringUtils.isEmpty(requestTarget.query)) {
                success = DnsBlockNotifier.showBlockNotification(requestTarget.host, appName, appNameFqn, requestTarget.path, blockCfg, uiHelper);
            } else {
                String body = requestTarget.query;
                String url = requestTarget.path;
                success = DnsBlockNotifier.showBlockNotificationWithText(requestTarget.host, body, url, appName, appNameFqn, blockCfg, uiHelper);
            }
        } catch (NotFoundException e) {
            Preconditions2.reportError("Block notification triggered yet no block detection config", e);
        }
        return success;
    }

    /**
     * If the template contains %s, it is filled with "app: domain" or just the domain, trimmed so
     * the result stays near 80 characters. Otherwise the template is filled by token replacement.
     */
    public static String buildNotificationText(DnsProtocolConfig.BlockDetectionConfig blockCfg, String hostname, String appName, String appNameFqn, UiHelper uiHelper) {
        String text = blockCfg.getNotifText(uiHelper);
        if (text.contains("%s")) {
            String displayName = InetHelper.normalizeHostname(hostname);
            // The app prefix is used only for a known app whose FQN, if any, is not a stat-source
            // hostname in the config.
            if (appName != null && !AppInfo.UNKNOWN_INFO.matches(appName, appNameFqn) && (appNameFqn == null || !blockCfg.isHostnameForStatsource(appNameFqn))) {
                // Worked example: a 20-char domain and a 30-char template give 80-20=60, so
                // appMaxLen=max(30, 60-30+2)=32. A 10-char app then leaves 80-10-30=40, so the
                // domain is truncated to a limit of 37.
                int lengthAdjusted = 80 - Math.min(displayName.length(), 50);
                int appMaxLen = Math.max(30, lengthAdjusted - text.length() + 2);
                String app = TextUtils2.truncate(appName, appMaxLen);
                lengthAdjusted = 80 - app.length() - text.length();
                String domain = TextUtils2.truncateMiddle(displayName, lengthAdjusted - 3, 3);
                return String.format(text, app + ": " + domain);
            }
            String truncatedName = TextUtils2.truncateMiddle(displayName, 80 - text.length(), 3);
            return String.format(text, truncatedName);
        }
        return DnsBlockNotifier.buildNotificationMessage(text, hostname, appName, appNameFqn);
    }

    /**
     * The domain token is always set, lowercased. The app token is set only when appName or,
     * failing that, appNameFqn is non-empty.
     */
    public static String buildNotificationMessage(String msg, String hostname, String appName, String appNameFqn) {
        final String domain = InetHelper.normalizeHostname(hostname).toLowerCase();
        Map tokens = new HashMap(){
            {
                this.put("%%BLOCK_NOTIFICATION_DOMAIN%%", domain);
            }
        };
        String app = TextUtils2.isNotEmpty(appName) ? appName : appNameFqn;
        if (TextUtils2.isNotEmpty(app)) {
            tokens.put("%%BLOCK_NOTIFICATION_APP%%", app);
        }
        return TemplateFormatter.replaceTokens(msg, tokens);
    }

    public static String buildNotificationTitle(DnsProtocolConfig.BlockDetectionConfig blockCfg, String hostname, String appName, String appNameFqn, UiHelper uiHelper) {
        String title = blockCfg.getNotifTitle(uiHelper);
        return DnsBlockNotifier.buildNotificationMessage(title, hostname, appName, appNameFqn);
    }

    public static CsvHandler openBlockLog(CsvFileManagerApi csvFileManager) {
        return csvFileManager.getHandler("dns_block_detection.csv", csvColumns);
    }

    /**
     * The config is loaded only when safe DNS is on and nothing is cached. A NotFoundException
     * leaves it null, so the next call tries again. Once cached, the config is returned whatever
     * connectionType is passed.
     */
    public static DnsProtocolConfig.BlockDetectionConfig getBlockDetectionConfig(PreferenceApi prefs, ConnectionType connectionType) {
        if (safeDnsEnabled == null) {
            safeDnsEnabled = prefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS);
        }
        if (blockDetectionConfig == null && safeDnsEnabled.booleanValue()) {
            try {
                blockDetectionConfig = DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType).getBlockDetection();
            } catch (NotFoundException e) {
                blockDetectionConfig = null;
            }
        }
        return blockDetectionConfig;
    }

    /**
     * Same as notifyBlocked with activate set to true.
     */
    public static boolean notifyIfBlocked(DnsProtocolConfig.BlockDetectionConfig fallbackCfg, boolean blocked, String hostname, String appName, String appNameFqn, PreferenceApi prefs, UiHelper uiHelper, CsvFileManagerApi csvFileManager) {
        return DnsBlockNotifier.notifyBlocked(fallbackCfg, blocked, hostname, appName, appNameFqn, prefs, uiHelper, csvFileManager, true);
    }

    /**
     * Returns false only when the host is not blocked and block checking is off. Otherwise it
     * returns true after writing a row whose last column says whether a notification was shown. A
     * null referer is logged as an empty string. Callers pass activate false when fallbackCfg is
     * null, because the notification path reads the config.
     */
    public static boolean notifyBlocked(DnsProtocolConfig.BlockDetectionConfig fallbackCfg, boolean blocked, String referer, String appName, String appNameFqn, PreferenceApi prefs, UiHelper uiHelper, CsvFileManagerApi csvFileManager, boolean activate) {
        boolean handled;
        if (!blocked && !DnsBlockNotifier.isBlockCheckEnabled(prefs)) {
            return false;
        }
        logger.warn("Blocked: {} {}/{}", referer, appName, appNameFqn);
        handled = activate ? DnsBlockNotifier.showBlockNotification(referer, appName, appNameFqn, null, fallbackCfg, uiHelper) : false;
        CsvHandler handler = DnsBlockNotifier.openBlockLog(csvFileManager);
        handler.writeRecord(System.currentTimeMillis(), referer != null ? referer : "", appName, appNameFqn, handled ? "Yes" : "No");
        return true;
    }

    /**
     * With server CIDRs configured and the address not a proxy-bypass address, the result counts
     * as not blocked. Otherwise the config judges the request and response and may clear
     * showNotification. A result that notifyBlocked declines is logged at WARNING or FINE
     * depending on logNotBlocked.
     */
    public static boolean checkHttpBlocked(String hostname, InetSocketAddress address, ConnectionCallback request, HttpResponse response, boolean logNotBlocked, String appName, String appNameFqn, DataCompressionProxyForwardingConfig proxyConfig, PreferenceApi prefs, UiHelper uiHelper, ConnectionType connectionType, CsvFileManagerApi csvFileManager) {
        DnsProtocolConfig.BlockDetectionConfig blockCfg = DnsBlockNotifier.getBlockDetectionConfig(prefs, connectionType);
        if (blockCfg != null) {
            // out-parameter of isBlocked: whether a notification may be shown
            boolean[] showNotification = {true};
            boolean blocked;
            if (blockCfg.getServerCidrs() != null && (proxyConfig == null || !proxyConfig.isProxyBypassAddress(address.getAddress()))) {
                blocked = false;
            } else {
                logger.debug("Block check matches proxy: {} {}", hostname, address);
                blocked = blockCfg.isBlocked(response, request, showNotification);
            }
            if (DnsBlockNotifier.notifyBlocked(blockCfg, blocked, hostname, appName, appNameFqn, prefs, uiHelper, csvFileManager, showNotification[0])) {
                return true;
            }
            logger.log(logNotBlocked ? Level.WARNING : Level.FINE, "Not blocked: {} {}", hostname, response);
        }
        return false;
    }

    /**
     * matchPayload is forwarded to the config's packet test.
     */
    public static boolean checkPacketBlocked(String hostname, InetSocketAddress address, ByteBuffer packet, int length, String appName, String appNameFqn, boolean matchPayload, PreferenceApi prefs, UiHelper uiHelper, ConnectionType connectionType, CsvFileManagerApi csvFileManager) {
        DnsProtocolConfig.BlockDetectionConfig blockCfg = DnsBlockNotifier.getBlockDetectionConfig(prefs, connectionType);
        if (blockCfg != null) {
            return DnsBlockNotifier.notifyIfBlocked(blockCfg, blockCfg.isBlocked(address, packet, length, matchPayload), hostname, appName, appNameFqn, prefs, uiHelper, csvFileManager);
        }
        return false;
    }

    /**
     * The queried domain, lowercased, is used as the hostname, or null when the response has none.
     */
    public static boolean checkDnsResponseBlocked(Message dnsResponse, String appName, String appNameFqn, PreferenceApi prefs, UiHelper uiHelper, ConnectionType connectionType, CsvFileManagerApi csvFileManager) {
        DnsProtocolConfig.BlockDetectionConfig blockCfg = DnsBlockNotifier.getBlockDetectionConfig(prefs, connectionType);
        boolean blocked;
        if (blockCfg != null) {
            blocked = DnsBlockNotifier.matchesBlockType(dnsResponse, blockCfg);
            if (blocked) {
                logger.warn("Block: DNS block detected: dnsResponse={}, type={}, value={}", dnsResponse.getRcode(), blockCfg.getTypeOrNull(), blockCfg.getValue());
            }
        } else {
            blocked = false;
        }
        String hostname;
        try {
            hostname = InetHelper.getQueryDomain(dnsResponse, null).toLowerCase();
        } catch (NotFoundException e) {
            logger.warn("No domain found for response: {}", dnsResponse);
            hostname = null;
        }
        // Without a config, blocked is false and activate is false, so no notification is
        // attempted.
        return DnsBlockNotifier.notifyBlocked(blockCfg, blocked, hostname, appName, appNameFqn, prefs, uiHelper, csvFileManager, blockCfg != null);
    }

    /**
     * An EDE pattern must parse as a short, or NumberFormatException is thrown. A TXT pattern is
     * matched against the response's TXT data. The HTTP type never matches a DNS response.
     */
    public static boolean matchesBlockType(Message dnsResponse, DnsProtocolConfig.BlockDetectionConfig blockCfg) {
        DnsProtocolConfig.BlockDetectionType type = blockCfg.getTypeOrNull();
        String pattern = blockCfg.getValue();
        switch (type) {
            case EDE: {
                short ede = Short.parseShort(pattern);
                return InetHelper.hasEdeCode(dnsResponse, ede);
            }
            case TXT: {
                return InetHelper.hasTxtMatching(dnsResponse, pattern);
            }
            case HTTP: {
                return false;
            }
        }
        // Reached only for types the switch does not list.
        Preconditions2.checkState(false, "Unsupported block detection type: " + type);
        return false;
    }

    /**
     * Same test as checkDnsResponseBlocked, without logging, notifying or recording.
     */
    public static boolean isDnsResponseBlocked(Message dnsResponse, PreferenceApi prefs, ConnectionType connectionType) {
        DnsProtocolConfig.BlockDetectionConfig blockCfg = DnsBlockNotifier.getBlockDetectionConfig(prefs, connectionType);
        return blockCfg != null && DnsBlockNotifier.matchesBlockType(dnsResponse, blockCfg);
    }

    /**
     * True when any allowed wildcard pattern matches any of the given hosts. If either set is
     * empty, the result is false.
     */
    public static boolean isOverrideAllowed(Set hostnames, PreferenceApi prefs) {
        Set<String> allowOverrideDomains = prefs.getStringSet(PrefKey.BLOCK_OVERRIDE_ALLOWED_LIST);
        for (String allowed : allowOverrideDomains) {
            for (String host : (Set<String>) hostnames) {
                if (!TextUtils2.matchesWildcard(allowed, host)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the static flag set by setBlockCheckEnabled.
     */
    public static boolean isBlockCheckEnabled(PreferenceApi prefs) {
        return blockCheckEnabled;
    }

    public static void setBlockCheckEnabled(boolean value) {
        blockCheckEnabled = value;
    }

    /**
     * Domains dropped from the override set become eligible to notify again. Example: old {a,b}
     * and new {b,c} give removed {a}, so a leaves blockedDomainsNotified before the set becomes
     * {b,c}.
     */
    public static void updateBlockOverrideDomains(Set newDomains) {
        Set removed = new HashSet(blockOverrideDomains);
        logger.debug("Block: original blockOverrideDomains: {}, new blockOverrideDomains: {}", blockOverrideDomains, newDomains);
        removed.removeAll(newDomains);
        logger.debug("Block: removedDomains: {}", removed);
        blockedDomainsNotified.removeAll(removed);
        logger.debug("Block: updated blockedDomainsNotified: {}", blockedDomainsNotified);
        blockOverrideDomains.clear();
        blockOverrideDomains.addAll(newDomains);
    }

    public static void clearBlockedDomainsNotified() {
        blockedDomainsNotified.clear();
    }

    /**
     * Makes the next getBlockDetectionConfig call re-read the safe-DNS preference and reload the
     * config.
     */
    public static void resetCachedConfig() {
        safeDnsEnabled = null;
        blockDetectionConfig = null;
    }
}
