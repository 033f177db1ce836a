/*
 * Holds the settings and runtime state of one account: its URL and host details, connection and
 * sync options, a password kept both encrypted and as a salted hash, and two per-account stat
 * counters. Many getters stand between callers and the public fields. Some throw NotFoundException
 * when a value is unset, such as the name, name override, template uid, app config, test timeout
 * and custom sync depth. While useDefaultHost is true, the host and port getters fall back to
 * values taken from the URL and the protocol getter returns HTTP. The URL setters normalize input
 * and clear the name override when the URL changes, which in turn changes what formatName shows.
 */
package app.account;

import com.velledex.agent.messaging.model.SyncSchedule;
import com.velledex.agent.messaging.model.TimeOfDay;
import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlPattern;
import com.velledex.web.net.UrlUtils;

import model.ManagedObject;
import com.velledex.apache.commons.StringUtils;
import app.stats4.StatCounters;
import sync.SyncStatus;
import app.core.TextUtils2;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Serializable, but appConfig and urlObjects are transient. After deserialization appConfig is
 * null until set again, and urlObjects is rebuilt from targetUrls on the next getUrlObjects call.
 */
public class Account2 extends ManagedObject implements Serializable, Cloneable {

    public static final TimeOfDay DEFAULT_START_TIME = TimeOfDay.from24HourClock(17, 0);
    public static final TimeOfDay DEFAULT_END_TIME = TimeOfDay.from24HourClock(17, 0);

    public String appType;
    public String comment;
    public String url;

    public String nameOverride;

    public String accountName;

    public byte[] passwordBytes;
    public byte[] passwordHash;

    public String description;

    public String label;

    public String hostName;

    public Integer port;

    public Protocol2 protocol = Protocol2.HTTP;

    public int chunkSize = 500;
    /**
     * Integer.MIN_VALUE marks "no test timeout": getTestTimeout throws while the field holds it,
     * and setTestTimeout(null) puts it back.
     */
    public int testTimeout = Integer.MIN_VALUE;
    public boolean preferSecure = true;
    public boolean isTemplate = false;
    public boolean useRegex = false;
    public boolean syncOnChange;
    public boolean skipValidation = false;
    public boolean autoConfigured;

    /**
     * Null means no template link; getTemplateUid then returns null and getRequiredTemplateUid
     * throws.
     */
    public Integer templateUid = null;

    public String appVersion;

    public boolean includeSubfolders = true;

    public String[] targetUrls;

    /**
     * Fixed at construction. It alone decides equals and hashCode, and it seeds both StatCounters.
     */
    public final int uid;

    public String[] headers;

    public int threads = 0;

    public boolean syncForced = false;

    /**
     * Values of zero or below count as unset, so getCustomSyncDepth throws for them.
     */
    public int customSyncDepth = 2;

    /**
     * Cap applied by setSyncDepth only when positive; the default of -1 leaves depths uncapped.
     */
    public int maxSyncDepth = -1;

    public int syncHours = 24;

    public int retryCount = 0;

    public boolean retryOnFailure;

    public boolean keepAlive = true;

    public boolean autoRefresh = false;

    public SyncSchedule.Interval interval = SyncSchedule.Interval.HOURLY;

    public boolean schedulingEnabled = true;
    public boolean recurring = true;

    public SyncSchedule.StartType startType = SyncSchedule.StartType.RELATIVE;
    public int timeoutSeconds = 10;
    public long lastSyncTime;
    public boolean syncPending;
    public boolean syncInProgress = false;
    public long lastSuccessTime = 0L;
    public long lastFailureTime = 0L;
    public boolean statusEnabled = true;
    public boolean verifyCerts = true;
    public boolean compression = true;
    public boolean cookiesEnabled = true;
    public boolean followRedirects = true;
    public boolean cacheEnabled = true;
    public boolean sendAuth = true;
    public boolean notifications = true;
    public boolean locked = false;
    public boolean debugMode = false;

    public transient AppConfig appConfig = null;
    public boolean interactive = false;

    /**
     * Cache of UrlPattern objects, built lazily from targetUrls by getUrlObjects.
     */
    public transient List urlObjects;
    /**
     * Null means the time was never set, and isTimeSet reads that as false. setLastSuccessTime and
     * setLastFailureTime both set it to true.
     */
    public Boolean timeSetFlag = null;
    public Date nextSyncDate = null;
    public Date lastUpdated = null;

    public SyncSchedule.SyncMode syncMode = SyncSchedule.SyncMode.ALL;

    /**
     * While true, getHostName returns the URL, getPort derives the port from the URL and
     * getProtocol returns HTTP. The stored hostName, port and protocol are ignored in that case.
     */
    public boolean useDefaultHost = true;

    public StatCounters primaryState;
    public StatCounters secondaryState;

    /**
     * Uses the uid as given, without the sign and ordinal checks that the no-argument constructor
     * applies.
     */
    public Account2(int uid) {
        this.uid = uid;
    }

    public Account2() {
        // Draw random UIDs until one is non-negative and not a valid ordinal.
        int tempUid;

        do {
            tempUid = UUID.randomUUID().hashCode();
        } while (AppUtils.isValidOrdinal(tempUid) || (tempUid < 0));

        uid = tempUid;
    }


    /**
     * Status of the most recent sync of this account. None is kept, so this always throws.
     */
    public SyncStatus getLastSyncStatus() throws NotFoundException {
        throw new NotFoundException("No status for last sync");
    }

    public boolean isSkipValidation() {
        // Validation counts as skipped when the flag is set or when the label is non-empty.
        // Clearing the flag alone therefore does not turn validation back on for a labeled
        // account.
        return skipValidation || StringUtils.isNotEmpty(label);
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    public int getTestTimeout() throws NotFoundException {
        if (testTimeout == Integer.MIN_VALUE) {
            throw new NotFoundException("No test timeout set");
        }
        return testTimeout;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public void setTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public boolean isUseRegex() {
        return useRegex;
    }

    public void setUseRegex(boolean useRegex) {
        this.useRegex = useRegex;
    }

    public boolean isSyncOnChange() {
        return syncOnChange;
    }

    public void setSyncOnChange(boolean syncOnChange) {
        this.syncOnChange = syncOnChange;
    }

    /**
     * Strict form of getTemplateUid: it throws instead of returning null.
     */
    public int getRequiredTemplateUid() throws NotFoundException {
        if (templateUid == null) {
            throw new NotFoundException("No associated template UID for acct UID=" + this.uid);
        }
        return templateUid;
    }

    public Integer getTemplateUid() {
        return templateUid;
    }

    /**
     * Takes a primitive, so this setter can set a template link but cannot clear it back to null.
     */
    public void setTemplateUid(int templateUid) {
        this.templateUid = templateUid;
    }

    /**
     * Host name, used only when the default host is off; otherwise the URL is returned.
     */
    public final String getHostName() {
        if (useDefaultHost == false && hostName != null) {
            return hostName;
        }
        return url;
    }

    public final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns the explicit port only when the default host is off and a port was set. In every
     * other case resolvePort works the port out from the URL.
     */
    public final int getPort() {
        if (useDefaultHost == false && port != null) {
            return port.intValue();
        }
        else {
            return resolvePort();
        }
    }

    public final void setPort(int port) {
        this.port = Integer.valueOf(port);
    }

    /**
     * The stored protocol matters only while the default host is off.
     */
    public final Protocol2 getProtocol() {
        if (isUseDefaultHost()) {
            return Protocol2.HTTP;
        }
        else {
            return protocol;
        }
    }

    public final void setProtocol(Protocol2 protocol2) {
        this.protocol = protocol2;
    }

    public final int getChunkSize() {
        return chunkSize;
    }

    public final void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Keeps the smaller of the two arguments and never reads the current chunkSize. For example,
     * limitChunkSize(800, 500) stores 500 whatever the field held before.
     */
    public final void limitChunkSize(int currentChunkSize, int maxChunkSize) {
        chunkSize = Math.min(maxChunkSize, currentChunkSize);
    }

    public final Boolean getPreferSecure() {
        return preferSecure;
    }

    /**
     * The Boolean is unboxed into a boolean field, so passing null throws NullPointerException.
     */
    public final void setPreferSecure(Boolean value) {
        this.preferSecure = value;
    }

    public final int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public final void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public boolean isAutoConfigured() {
        return autoConfigured;
    }

    public int getUid() {
        return this.uid;
    }

    public final String getUrl() {
        return url;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * Stores the text as is. It skips the normalization of setUrlValidated and leaves the name
     * override in place.
     */
    public final void setUrlRaw(String newUrl) {
        this.url = newUrl;
    }

    public AppConfig getAppConfig() throws NotFoundException {
        if (appConfig == null) {
            throw new NotFoundException("App not set");
        }
        else {
            return appConfig;
        }
    }

    public boolean hasAppConfig() {
        return appConfig != null;
    }

    /**
     * Never returns null; an unset label reads as an empty string.
     */
    public final String getLabel() {
        return (label == null) ? "" : label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public void setThreads(int maxThreads) {
        this.threads = maxThreads;
    }

    public void setInteractive(boolean isInteractive) {
        this.interactive = isInteractive;
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    /**
     * Starts from super.clone() and gives the copy its own headers array, so edits to the copy's
     * headers do not reach the original. Every other field keeps what super.clone() produced.
     */
    public Object clone() {
        try {
            Account2 cloned = (Account2) super.clone();
            cloned.headers = this.headers != null ? ((String[]) headers.clone()) : null;

            prepareClone();

            // With both password fields null, matchesPassword returns false for the copy until
            // setPassword runs on it. The original keeps its password.
            cloned.clearPassword();

            return cloned;
        }
        catch (CloneNotSupportedException e) {
            // Wraps the checked exception in an unchecked one, so clone() declares no throws
            // clause.
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    public enum Protocol2 {
        TCP,
        HTTP;

        /**
         * Matches names ignoring case, so "tcp" and "Http" both resolve. Any other text throws
         * NotFoundException, and null input throws NullPointerException from equalsIgnoreCase.
         */
        public static Protocol2 fromString(String test) throws NotFoundException {
            if (test.equalsIgnoreCase(TCP.toString())) {
                return TCP;
            }
            else if (test.equalsIgnoreCase(HTTP.toString())) {
                return HTTP;
            }
            else throw new NotFoundException("Unknown test type: " + test);
        }

        /**
         * Same members as values(), in declaration order, in a new array on each call.
         */
        public static Protocol2[] allValues() {
            return new Protocol2[]{TCP, HTTP};
        }
    }

    /**
     * Only template accounts can match. Their url holds either a regex or a literal host name,
     * depending on useRegex. The regex must cover the whole host name and is case-sensitive, while
     * the literal form ignores case; for example, url "web.*" matches "web01" but not "Web01". An
     * invalid pattern, a null hostName or a null url raises a RuntimeException inside the try, and
     * the method then reports no match.
     */
    public boolean matchesHost(String hostName) throws NotFoundException {
        if (!isTemplate) {
            throw new NotFoundException("Account is not a template");
        }
        try {
            return useRegex ? hostName.matches(url) : hostName.equalsIgnoreCase(url);
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns an empty array rather than null when unset. Otherwise it returns the stored array
     * itself, not a copy.
     */
    public synchronized String[] getTargetUrls() {
        if (targetUrls == null) {
            return new String[0];
        }
        else {
            return targetUrls;
        }
    }

    public synchronized void setTargetUrls(String[] targetUrls) {
        // Dropping the cache makes the next getUrlObjects build patterns from the new array.
        urlObjects = null;
        this.targetUrls = targetUrls;
    }

    /**
     * After any change, the first call builds one UrlPattern per target URL string, in array
     * order; later calls return the same list. With no target URLs the list is empty. The method
     * shares its monitor with setTargetUrls, so a rebuild and a replacement cannot interleave.
     */
    public synchronized List getUrlObjects() {
        if (urlObjects == null) {
            urlObjects = new LinkedList();
            String[] patternTexts = targetUrls;
            if (patternTexts != null) {
                for (String patternText : patternTexts) {
                    UrlPattern pattern = new UrlPattern(patternText);
                    urlObjects.add(pattern);
                }
            }
        }
        return urlObjects;
    }

    public boolean hasAppType() {
        return appType != null;
    }

    public String getRequiredAppType() throws NotFoundException {
        if (appType == null) {
            throw new NotFoundException("App type not set");
        }
        return appType;
    }

    public String getAppType() {
        return appType;
    }

    public void setName(String name) {
        this.accountName = name;
    }

    /**
     * Treats a null name and an empty name alike as unset.
     */
    public String getName() throws NotFoundException {
        if (accountName == null || accountName.length() == 0) {
            throw new NotFoundException("No name is set");
        }
        else {
            return this.accountName;
        }
    }

    public void setNameOverride(String name) {
        this.nameOverride = name;
    }

    /**
     * Unlike getName, this returns an empty override instead of treating it as missing.
     */
    public String getNameOverride() throws NotFoundException {
        if (nameOverride == null) {
            throw new NotFoundException("No name defined");
        }
        else {
            return nameOverride;
        }
    }

    /**
     * Full-length form of formatName.
     */
    public String getDisplayName() {
        return formatName(null);
    }

    public String formatName(Integer maxLength) {
        String name;
        String suffix = "";
        try {
            name = this.getName();
        }
        catch (NotFoundException e) {
            // try the name override
            try {
                String nameOverride = this.getNameOverride();
                if (nameOverride.length() > 0) {
                    nameOverride += " - ";

                }
                suffix = nameOverride + this.getUrl();
                name = suffix;
            }
            catch (NotFoundException e1) {
                name = String.valueOf(this.getUrl());
            }
        }
        if (maxLength != null) {
            name = TextUtils2.truncateMiddle(name, maxLength, 3);
        }
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Always takes the validating path, because both skip flags are false. The value is
     * normalized, and a changed URL clears the name override.
     */
    public final void setUrl(String value) throws MalformedURLException {
        this.setUrlValidated(false, false, value);
    }

    /**
     * Stores the raw value only when both skip flags are true. If either flag is false, the value
     * goes through UrlUtils.normalizeUrl. A MalformedURLException from that call propagates before
     * url is assigned, so the field is left unchanged.
     */
    public final void setUrlValidated(boolean skipLocalValidation, boolean skipServerValidation, String value)
            throws MalformedURLException {
        // Should we validate the URL?
        if (skipLocalValidation && skipServerValidation) {
            // On this path the name override stays as it is, even when the URL differs.
            this.url = value;
        }
        else {
            // Normalize the URL before storing it.
            URL expanded = UrlUtils.normalizeUrl(value);
            // If new URL remains the same, then no need to nullify the name override.
            boolean changed = url == null || url.equals(expanded.toString()) == false;

            url = expanded.toString();

            if (changed) {
                this.setNameOverride(null);
            }

        }
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    public boolean isSyncPending() {
        return syncPending;
    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    public void setLastSuccessTime(long lastSuccessTime) {
        this.timeSetFlag = true;
        this.lastSuccessTime = lastSuccessTime;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public void setLastFailureTime(long lastFailureTime) {
        this.timeSetFlag = true;
        this.lastFailureTime = lastFailureTime;
    }

    public long getLastFailureTime() {
        return lastFailureTime;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }

    public void setVerifyCerts(boolean verifyCerts) {
        this.verifyCerts = verifyCerts;
    }

    public boolean isVerifyCerts() {
        return verifyCerts;
    }

    public void setTestTimeout(Integer testTimeout) {
        if (testTimeout == null) {
            this.testTimeout = Integer.MIN_VALUE;
        }
        else {
            this.testTimeout = testTimeout;
        }
    }

    public int getCustomSyncDepth() throws NotFoundException {
        if (customSyncDepth <= 0) {
            throw new NotFoundException("No custom sync depth defined");
        }
        else {
            return customSyncDepth;
        }
    }

    /**
     * Clamps the new depth to maxSyncDepth only when that cap is positive. With a cap of 5,
     * setSyncDepth(8) stores 5 and setSyncDepth(3) stores 3. With the default cap of -1 any value
     * is stored as given, and zero or a negative value then reads as unset in getCustomSyncDepth.
     */
    public void setSyncDepth(int indent) {
        if (maxSyncDepth > 0) {
            customSyncDepth = indent > maxSyncDepth ? maxSyncDepth : indent;
        }
        else {
            customSyncDepth = indent;
        }
    }

    public boolean isCompression() {
        return compression;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setCookiesEnabled(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    public boolean isCookiesEnabled() {
        return this.cookiesEnabled;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public boolean isFollowRedirects() {
        return this.followRedirects;
    }

    public void setSendAuth(boolean sendAuth) {
        this.sendAuth = sendAuth;
    }

    public boolean isSendAuth() {
        return this.sendAuth;
    }

    public void setCacheEnabled(boolean isCacheEnabled) {
        this.cacheEnabled = isCacheEnabled;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public void setNotifications(boolean notificationsEnabled) {
        this.notifications = notificationsEnabled;
    }

    public boolean isNotifications() {
        return this.notifications;
    }

    /**
     * Matches equals, which treats accounts with the same uid as equal.
     */
    public int hashCode() {
        return uid;
    }

    public boolean equals(Object aThat) {
        // Two Account2 objects with the same uid are equal whatever their other fields hold. Any
        // other comparison is left to super.equals.
        if (aThat instanceof Account2 && ((Account2) aThat).getUid() == this.getUid()) {
            return true;
        }
        else {
            return super.equals(aThat);
        }
    }

    /**
     * Returns label@URL, or just the URL when there is no label.
     */
    public String toString() {
        if (label == null || label.length() == 0) {
            return url;
        }
        else {
            return label + "@" + url;
        }
    }

    public final int resolvePort() {
        int effectivelyUsedPort;
        try {
            URL parsedUrl = new URL(url);
            effectivelyUsedPort = parsedUrl.getPort();
            if (effectivelyUsedPort == -1) {
                effectivelyUsedPort = parsedUrl.getDefaultPort();
            }
        }
        catch (MalformedURLException e) {
            effectivelyUsedPort = -1;
        }
        int finalPort = effectivelyUsedPort != -1 ? effectivelyUsedPort : 80;
        return finalPort;
    }

    /**
     * Created lazily on first access and kept. Synchronized, so concurrent first calls get the
     * same instance. Both counters are built from the uid.
     */
    public synchronized StatCounters getPrimaryState() {
        if (primaryState == null) {
            primaryState = new StatCounters(uid);
        }
        return primaryState;
    }

    public synchronized StatCounters getSecondaryState() {
        if (secondaryState == null) {
            secondaryState = new StatCounters(uid);
        }
        return secondaryState;
    }

    public void setTimeSetFlag(boolean timeSetFlag) {
        this.timeSetFlag = timeSetFlag;
    }

    public boolean isTimeSet() {
        Boolean timeSet = this.timeSetFlag;
        if (timeSet == null) {
            return false;
        }
        return timeSet;
    }

    public void setIncludeSubfolders(boolean includeSubfolders) {
        this.includeSubfolders = includeSubfolders;
    }

    public boolean isIncludeSubfolders() {
        return includeSubfolders;
    }

    public void setDebugMode(boolean isDebugMode) {
        this.debugMode = isDebugMode;
    }

    /**
     * Afterwards matchesPassword returns false for every input.
     */
    public void clearPassword() {
        passwordBytes = null;
        passwordHash = null;
    }

    /**
     * The bytes encrypted with the given key and a salted hash are both kept. A null password throws
     * before either field changes.
     */
    public final void setPassword(String password, Key cryptoKey) {
        // The plain bytes are zeroed in the finally block, whether encryption succeeds or fails.
        byte[] plain = password.getBytes(TextUtils2.UTF8);
        try {
            // Only the key's algorithm name is passed to getInstance, so mode and padding are the
            // provider's defaults for that algorithm.
            Cipher cipher = Cipher.getInstance(cryptoKey.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, cryptoKey);
            passwordBytes = cipher.doFinal(plain);
        }
        catch (GeneralSecurityException e) {
            // Because hashing runs only after encryption, a failure here leaves passwordHash
            // untouched.
            throw new IllegalStateException("Password could not be encrypted", e);
        }
        finally {
            Arrays.fill(plain, (byte) 0);
        }
        // A fresh 16-byte salt on each call. matchesPassword reads back exactly this many bytes
        // from the front of passwordHash.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        passwordHash = hashPassword(password, salt);
    }

    /**
     * Returns whether given password matches the current one.
     */
    public boolean matchesPassword(String passCompare) {
        // Takes the first 16 bytes of the stored value as the salt, rehashes the candidate with
        // it, and compares the whole salt-plus-hash arrays. Returns false when no hash is stored.
        // A null candidate throws NullPointerException from hashPassword.
        return passwordHash != null && MessageDigest.isEqual(passwordHash, hashPassword(passCompare, Arrays.copyOf(passwordHash, 16)));
    }

    /**
     * The salt followed by the PBKDF2 hash of the password with that salt.
     */
    public static byte[] hashPassword(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key length yields 32 bytes. A
            // 16-byte salt therefore gives a 48-byte result.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // copyOf pads the salt with zeros to the full length, and the hash then fills the
            // tail. With a 16-byte salt, the salt occupies indexes 0 to 15 and the hash 16 to 47.
            byte[] saltAndHash = Arrays.copyOf(salt, salt.length + hash.length);
            System.arraycopy(hash, 0, saltAndHash, salt.length, hash.length);
            return saltAndHash;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Password could not be hashed", e);
        }
    }

    public boolean isUseDefaultHost() {
        return useDefaultHost;
    }

    public void setUseDefaultHost(boolean useDefault) {
        this.useDefaultHost = useDefault;
    }
}
