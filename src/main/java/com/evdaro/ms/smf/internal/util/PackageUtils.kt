/*
 * Answers package and caller-identity questions and gathers per-package usage and storage
 * statistics. Caller checks turn a uid into its package names through PackageManager. Those names
 * are then tested against a client package found by SHA-1 signer fingerprints, against the signers
 * of the "android" package, or against a list of accepted fingerprints, and isCallerPrivileged
 * chains these tests in that order. Client lookups keep their results in process-wide fields, so
 * after one success later calls skip the PackageManager and digest work. The statistics methods
 * pick a query by UsageTypeOfRequest and return one record per package with a status: 1 for data,
 * -1 for none recorded, -2 for not installed, -3 for not authorized and -4 for an OS too old for
 * storage stats. Signatures are read with GET_SIGNING_CERTIFICATES from P on and with
 * GET_SIGNATURES before it.
 */
package com.evdaro.ms.smf.internal.util

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.usage.UsageManager.UsageTypeOfRequest
import com.evdaro.ms.smf.usage.UsageStatsInfo
import com.evdaro.ms.smf.usage.UsageStorageStatsInfo
import support.logging.Logger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

@SuppressWarnings("PMD.TooManyMethods")
object PackageUtils {
    /**
     * Tag passed to logException with each logged failure; it is built from the class simple name,
     * so it reads SMF_PackageUtils.
     */
    private val logTag = "SMF_${PackageUtils::class.java.simpleName}"
    /**
     * Installer package name that installedBySprint compares against, ignoring case.
     */
    private const val SPRINT_UPDATER_PACKAGE: String = "com.evdaro.ce.updater"
    /**
     * Checked through checkSelfPermission only when the usage-stats app-op is in its default mode.
     */
    private const val PERMISSION_PACKAGE_USAGE_STATS: String =
        android.Manifest.permission.PACKAGE_USAGE_STATS
    const val PERMISSION_OMADM = "com.evdaro.internal.permission.OMADM"
    const val CONNECTIVITY_INTERNAL = "android.permission.CONNECTIVITY_INTERNAL"
    const val READ_PRIVILEGED_PHONE_STATE = "android.permission.READ_PRIVILEGED_PHONE_STATE"
    const val PERMISSION_READ_SYSTEM_PROPERTIES = "com.evdaro.internal.permission.SYSTEMPROPERTIES"

    /**
     * These caches live in the object for the whole process, and nothing here clears them. Each is
     * set only after a positive result, so failed lookups are repeated on every call.
     */
    private var cachedPreloadedClientPackage: String? = null
    /**
     * Set by findCdmClientPackage on a signature match, whether or not the package is a system
     * app.
     */
    private var cachedCdmClientPackage: String? = null
    private var cachedPermissionGranted: Boolean? = null
    /**
     * Pairs with cachedPermissionGranted: the cached grant applies only when the queried name
     * equals this one.
     */
    private var cachedPermissionPackage: String? = null

    /**
     * Returns the fixed CDM package name when it is installed and enabled (or disabled with
     * includeDisabled) and every one of its signers has the single accepted SHA-1 fingerprint;
     * otherwise it returns null. A hit is cached, and the cache is returned before includeDisabled
     * is looked at, so a later call that excludes disabled apps still gets the cached name.
     */
    private fun findCdmClientPackage(context: Context, includeDisabled: Boolean): String? {
        val logger = Logger.logger
        cachedCdmClientPackage?.let {
            return it
        }

        val packageManager = context.packageManager

        val sha1: MessageDigest
        try {
            // One digest serves the whole signer loop, because digest() resets it after producing
            // each hash.
            sha1 = MessageDigest.getInstance("SHA-1")
        } catch (ex: NoSuchAlgorithmException) {
            logger.error(ex, "getFrameworkClientPackage(): Error: %s Failed to get SHA-1 MD", "1113")
            logException(logTag, ex, "1113")
            return null
        }

        try {
            // From P on, GET_SIGNING_CERTIFICATES is the flag that fills signingInfo; below P only
            // signatures is filled, and the matching field is read below with the same SDK split.
            val packageInfo: PackageInfo = (if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageManager.getPackageInfo(
                "com.evdaro.ms.cdm",
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            else packageManager.getPackageInfo(
                "com.evdaro.ms.cdm", PackageManager.GET_SIGNATURES
            )) ?: return null

            val applicationInfo = packageInfo.applicationInfo
            // A missing applicationInfo is treated like a disabled package.
            if (applicationInfo == null || (!includeDisabled && !applicationInfo.enabled)) {
                return null
            }

            logger.debug(
                "getFrameworkClientPackage(): Found potential client match (%s), checking signature",
                "com.evdaro.ms.cdm"
            )

            // Only apkContentsSigners is read on P and later, so certificates from an earlier
            // signing history are not consulted.
            val signatures = if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageInfo.signingInfo.apkContentsSigners else packageInfo.signatures

            if (signatures == null) {
                logger.warn("getFrameworkClientPackage(): No signatures found?")
                return null
            } else {
                // check the fingerprint
                var sigRuleCheck = 1

                for (sig in signatures) {
                    // The fingerprint is compared by exact string equality, so the hex text
                    // produced by bytesToHexString must match the literal character for character.
                    val fprint = bytesToHexString(
                        sha1.digest(
                            sig.toByteArray()
                        )
                    )
                    logger.debug("Evaluating fingerprint: %s", fprint)
                    val fpFlag =
                        if (fprint == "f86014539f4897a81f264f411cea45eeedd98594") 1 else 0
                    sigRuleCheck = sigRuleCheck and fpFlag
                }

                if (sigRuleCheck != 0) {
                    logger.debug("getFrameworkClientPackage(): Found a client with a matching signature")
                    cachedCdmClientPackage = "com.evdaro.ms.cdm"
                    return "com.evdaro.ms.cdm"
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            logger.debug(
                "getFrameworkClientPackage(): Package did not exist: %s",
                "com.evdaro.ms.cdm"
            )
        } catch (ex: Exception) {
            logger.debug(
                "getFrameworkClientPackage(): Failed to check this package: %s",
                "com.evdaro.ms.cdm"
            )
        }
        logger.debug("getFrameworkClientPackage(): CDM does not exist on the device")
        return null
    }

    /**
     * Feeds the name of every installed application, system apps included, into
     * queryUsageStorageStats, so each one gets its own status record.
     */
    private fun getAllUsageStorageStats(
        context: Context,
        anyPackage: Boolean
    ): List<UsageStorageStatsInfo> {
        val packageManager = context.packageManager
        val packageList = ArrayList<String>()
        // Retrieve all known applications.
        val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        apps.forEach {
            packageList.add(it.packageName)
        }
        // anyPackage is passed through, so when it is false only apps whose installer matches the
        // updater constant get real sizes.
        return queryUsageStorageStats(context, packageList, anyPackage)
    }

    @JvmStatic
    fun getFrameworkClientPackage(context: Context): String? {
        return getFrameworkClientPackage(context, false)
    }

    @JvmStatic
    fun getFrameworkClientPackage(context: Context, includeDisabled: Boolean): String? {
        val logger = Logger.logger
        cachedPreloadedClientPackage?.let {
            return it
        }

        val packageManager = context.packageManager

        val sha1: MessageDigest
        try {
            sha1 = MessageDigest.getInstance("SHA-1")
        } catch (ex: NoSuchAlgorithmException) {
            logger.error(ex, "getFrameworkClientPackage(): Error: %s Failed to get SHA-1 MD", "1112")
            logException(logTag, ex, "1112")
            return null
        }

        // Exceptions for each name are caught inside the loop, so a missing or unreadable package
        // only moves the scan on to the next name.
        for (packageName in SmfContract.SMF_PACKAGE_NAMES) {
            try {
                val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                else packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES
                )

                packageInfo?.let {
                    // A package with no applicationInfo is passed over like a disabled one.
                    it.applicationInfo?.let { applicationInfo ->
                        if (includeDisabled || applicationInfo.enabled) {
                            logger.debug(
                                "getFrameworkClientPackage(): Found potential client match (%s), checking signature",
                                packageName
                            )

                            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                it.signingInfo.apkContentsSigners
                            } else it.signatures

                            // No signatures skips this name and moves on to the next, whereas
                            // findCdmClientPackage returns null in this case.
                            if (signatures == null) {
                                logger.warn("getFrameworkClientPackage(): No signatures found?")
                            } else {
                                // check the fingerprint
                                var sigRuleCheck = 1

                                for (sig in signatures) {
                                    val fprint = bytesToHexString(
                                        sha1.digest(
                                            sig.toByteArray()
                                        )
                                    )
                                    logger.debug("Evaluating fingerprint: %s", fprint)
                                    val fpFlag =
                                        if (fprint == "f86014539f4897a81f264f411cea45eeedd98594" ||
                                            fprint == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                                            fprint == "9af4b2d17f62a23508200a1e70a0b67d737be6df" ||
                                            fprint == "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
                                        ) 1 else 0
                                    sigRuleCheck = sigRuleCheck and fpFlag
                                }

                                if (sigRuleCheck != 0) {
                                    logger.debug(
                                        "getFrameworkClientPackage(): Found a client with a matching signature=%s",
                                        packageName
                                    )
                                    // FLAG_SYSTEM serves as the preloaded test. The name is
                                    // returned either way, but only a system app goes into the
                                    // cache.
                                    if (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                                        logger.debug("getFrameworkClientPackage(): client is preloaded")
                                        cachedPreloadedClientPackage = packageName
                                    }
                                    return packageName
                                }
                            }
                        }
                    }
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
                logger.debug("getFrameworkClientPackage(): Package did not exist: %s", packageName)
            } catch (ex: Exception) {
                logger.debug("getFrameworkClientPackage(): Failed to check this package: %s", packageName)
            }
        }
        logger.debug("getFrameworkClientPackage(): SMF does not exist on the device")
        return null
    }

    /**
     * Returns true when this process holds the permission. With includeCarrierPrivileges it also
     * returns true when TelephonyManager reports carrier privileges for the calling app, but only
     * after the normal check fails.
     */
    @SuppressLint("NewApi")
    fun checkSelfPermission(context: Context, permission: String, includeCarrierPrivileges: Boolean = false): Boolean {
        val sdk = android.os.Build.VERSION.SDK_INT
        // Context.checkSelfPermission exists from M on; earlier releases check this process's own
        // pid and uid, which answers the same question.
        val result = if (sdk >= android.os.Build.VERSION_CODES.M) {
            context.checkSelfPermission(permission)
        } else {
            context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // LOLLIPOP_MR1 is the release that added TelephonyManager.hasCarrierPrivileges.
        if (includeCarrierPrivileges && sdk >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return (tm != null) && (tm.hasCarrierPrivileges())
        }
        return false
    }

    /**
     * Returns the SHA-1 hex fingerprints of the package's signers, joined by commas in signer
     * order; two signers give "fp1,fp2". A null name gives an empty string. Any failure is logged
     * and the text built so far is returned, so an unknown package also yields an empty string.
     */
    fun getFingerprintsForPackage(packageManager: PackageManager, packageName: String?): String {
        if (packageName == null) {
            return ""
        }
        val fpsBuilder = StringBuilder()
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            else packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

            val signatures = if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageInfo.signingInfo.apkContentsSigners else packageInfo.signatures
            val sha1 = MessageDigest.getInstance("SHA-1")
            (0..signatures.size-1).forEachIndexed { index, i ->
                if (index > 0) {
                    fpsBuilder.append(",")
                }
                val fprint = bytesToHexString(sha1.digest(signatures[index].toByteArray()))
                fpsBuilder.append(fprint)
            }
        } catch (ex: Exception) {
            Logger.logger.error(ex, "Failed to get fingerprints")
        }
        return fpsBuilder.toString()
    }

    /**
     * Only the first package the uid maps to is fingerprinted, so a uid shared by several packages
     * reports just that one. An empty string means no package manager, no packages or a failed
     * lookup.
     */
    fun getFingerprintsForUid(context: Context, uid: Int): String {
        val pm = context.packageManager
        var result = ""
        if (pm != null) {
            // getPackagesForUid returns null for an unknown uid, which is handled the same as no
            // packages.
            val packages = pm.getPackagesForUid(uid)
            if ((packages != null) && (packages.isNotEmpty())) {
                result = getFingerprintsForPackage(pm, packages[0])
            }
        }
        return result
    }

    /**
     * Comma-joins every package name under the uid; a shared uid with packages a and b gives
     * "a,b". An empty string means no packages or no package manager.
     */
    fun getPackagesForUid(context: Context, uid: Int): String {
        val builder = StringBuilder()
        val pm = context.packageManager ?: return builder.toString()
        val packages = pm.getPackagesForUid(uid) ?: return builder.toString()
        packages.forEachIndexed { index, s ->
            if (index > 0) {
                builder.append(",")
            }
            builder.append(s)
        }
        return builder.toString()
    }

    /**
     * Dispatches on typeOfRequest to one of three UsageStatsManager queries between queryBeginTime
     * and queryEndTime at intervalType, logs each record and returns the list. For SINGLE_PACKAGE
     * and LIST_PACKAGES, a null usageForPackageList leaves the result empty. anyPackage matters
     * only for LIST_PACKAGES.
     */
    fun getUsageStats(
        context: Context,
        usageForPackageList: ArrayList<String>?,
        intervalType: Int,
        queryBeginTime: Long,
        queryEndTime: Long,
        typeOfRequest: UsageTypeOfRequest,
        anyPackage: Boolean
    ): List<UsageStatsInfo> {
        val logger = Logger.logger
        var usageStatsList: List<UsageStatsInfo> = mutableListOf()

        when (typeOfRequest) {
            UsageTypeOfRequest.ALL_PACKAGES -> {
                usageStatsList = queryAllUsageStats(
                    context, intervalType, queryBeginTime, queryEndTime
                )
            }
            UsageTypeOfRequest.SINGLE_PACKAGE -> {
                // Only element 0 of the list is queried; any further names are ignored in this
                // mode.
                usageForPackageList?.let {
                    val usageForPackage = usageForPackageList[0]
                    usageStatsList = queryUsageStatsForPackage(
                        context, usageForPackage, intervalType,
                        queryBeginTime, queryEndTime
                    )
                }
            }
            UsageTypeOfRequest.LIST_PACKAGES -> {
                usageForPackageList?.let {
                    usageStatsList = queryUsageStatsForPackages(
                        context, usageForPackageList, intervalType,
                        queryBeginTime, queryEndTime, anyPackage
                    )
                }
            }
        }
        // An empty result is only logged; callers get an empty list, not an error.
        if (usageStatsList.isEmpty()) {
            logger.debug(
                "getUsageStats(): Requested App Usage Not found."
            )
        } else {
            usageStatsList.forEach {
                logger.debug(
                    "getUsageStats(): Results: %s<br>" +
                            "Package: %s<br>" +
                            "Total time in Foreground: %s<br>" +
                            "Last Time Used: %s<br>" +
                            "First TimeStamp: %s<br>" +
                            "Last TimeStamp: %s<br>" +
                            "Status: %s",
                    it.toString(),
                    it.packageName,
                    it.totalTimeInForeground,
                    it.lastTimeUsed,
                    it.firstTimeStamp,
                    it.lastTimeStamp,
                    it.status
                )
            }
        }
        return usageStatsList
    }

    /**
     * Works like getUsageStats, but reports on-disk size. SINGLE_PACKAGE and LIST_PACKAGES take
     * the same path, so in single mode every name in the list is still processed, not just the
     * first. ALL_PACKAGES uses every installed application instead, and a null list in the two
     * list modes gives an empty result.
     */
    fun getUsageStorageStats(
        context: Context,
        usageForPackageList: ArrayList<String>?,
        typeOfRequest: UsageTypeOfRequest,
        anyPackage: Boolean

    ): List<UsageStorageStatsInfo> {
        val logger = Logger.logger
        var usageStorageStatsList: List<UsageStorageStatsInfo> = mutableListOf()

        when (typeOfRequest) {
            UsageTypeOfRequest.ALL_PACKAGES -> {
                usageStorageStatsList = getAllUsageStorageStats(context, anyPackage)
            }
            UsageTypeOfRequest.SINGLE_PACKAGE -> {
                usageForPackageList?.let {
                    usageStorageStatsList =
                        queryUsageStorageStats(context, usageForPackageList, anyPackage)
                }
            }
            UsageTypeOfRequest.LIST_PACKAGES -> {
                usageForPackageList?.let {
                    usageStorageStatsList =
                        queryUsageStorageStats(context, usageForPackageList, anyPackage)
                }
            }
        }
        if (usageStorageStatsList.isEmpty()) {
            logger.debug(
                "getUsageStorageStats(): Requested App Usage Not found."
            )
        } else {
            usageStorageStatsList.forEach {
                logger.debug(
                    "getUsageStorageStats(): Results: %s<br>" +
                            "Package: %s<br>" +
                            "Bytes: %s<br>" +
                            "Cache Bytes: %s<br>" +
                            "Data Bytes: %s<br>" +
                            "Status: %s",
                    it.toString(),
                    it.packageName,
                    it.packageBytes,
                    it.packageCacheBytes,
                    it.packageDataBytes,
                    it.status
                )
            }
        }

        return usageStorageStatsList
    }

    /**
     * Returns whether this app may read usage stats, judged by the GET_USAGE_STATS app-op for its
     * own uid and package. MODE_ALLOWED means yes, and MODE_DEFAULT defers to whether
     * PACKAGE_USAGE_STATS is granted. Any other mode, a missing AppOpsManager or any exception
     * gives false.
     */
    fun hasUsagePermissionGranted(context: Context): Boolean {
        val logger = Logger.logger
        try {
            val applicationInfo: ApplicationInfo =
                context.packageManager.getApplicationInfo(context.packageName, 0)
            val usageStatsService = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            var modeValue: Int = AppOpsManager.MODE_ERRORED
            usageStatsService?.let {
                // checkOpNoThrow is deprecated from Q, so from Q on the same check goes through
                // unsafeCheckOpNoThrow with identical arguments.
                modeValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    usageStatsService.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid,
                        applicationInfo.packageName
                    )
                } else {
                    usageStatsService.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid,
                        applicationInfo.packageName
                    )
                }
                logger.debug(
                    "hasUsagePermissionGranted(): Mode Value: %s",
                    modeValue
                )
                // MODE_DEFAULT carries no explicit app-op decision, so the manifest permission
                // grant decides.
                if (modeValue == AppOpsManager.MODE_DEFAULT) {
                    return checkSelfPermission(context, PERMISSION_PACKAGE_USAGE_STATS)
                } else {
                    return modeValue == AppOpsManager.MODE_ALLOWED
                }
            }
        } catch (e: Exception) {
            logger.error(
                e,
                "hasUsagePermissionGranted(): Not found for package: %s",
                context.packageName
            )
            return false
        }
        return false
    }

    @SuppressWarnings("PMD.PreserveStackTrace")
    fun installedBySprint(
        context: Context,
        packageName: String?
    ): Boolean {
        val logger = Logger.logger
        try {
            packageName?.let {
                if (packageName.isNotEmpty()) {

                    val installerPackage = context.packageManager.getInstallerPackageName(packageName)

                    if (installerPackage.isNullOrEmpty()) {
                        logger.debug("installedBySprint(): Installed By is null or empty ")
                        return false
                    } else {
                        logger.debug(
                            "installedBySprint(): Installed By: %s",
                            installerPackage
                        )
                        return (installerPackage.equals(SPRINT_UPDATER_PACKAGE, ignoreCase = true))
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(
                e,
                "installedBySprint(): Exception while retrieving the package installer of %s",
                packageName
            )
            return false
        }
        return false
    }

    /**
     * Returns true when any package under the uid equals the CDM package found by
     * findCdmClientPackage with disabled packages excluded. A negative uid, no CDM package, or a
     * uid without packages gives false.
     */
    fun isCallerCdmClient(context: Context, uid: Int): Boolean {
        val logger = Logger.logger
        // Negative values cannot be app uids, so they are rejected before any PackageManager call.
        if (uid < 0) {
            logger.debug("isCallerCdmClient(): Uid issue: %s", uid)
            return false
        }

        val clientId = findCdmClientPackage(context, false) ?: return false
        val packageManager = context.packageManager
        val packages = packageManager.getPackagesForUid(uid) ?: return false

        packages.forEach { packageName ->
            if (packageName == clientId) {
                logger.debug("isCallerCdmClient(): Success, package match")
                return true
            } else {
                logger.debug("isCallerCdmClient(): No package match for: %s", packageName)
            }
        }
        return false
    }

    /**
     * Runs the same name test against the framework client from getFrameworkClientPackage,
     * excluding disabled ones. Matching is by name only, because the client's signers were checked
     * when it was looked up.
     */
    fun isCallerClient(context: Context, uid: Int): Boolean {
        if (uid < 0) {
            return false
        }
        val clientId = getFrameworkClientPackage(context) ?: return false
        val packageManager = context.packageManager
        val packages = packageManager.getPackagesForUid(uid) ?: return false
        // Any one package sharing the uid is enough.
        packages.firstOrNull { it == clientId }?.let { return true }
        return false
    }

    /**
     * Returns true when some package under the uid has signers that compareSignatures accepts
     * against those of the "android" framework package. Any exception, such as a package vanishing
     * between calls, is logged and gives false.
     */
    fun isCallerPlatformApplication(context: Context, uid: Int): Boolean {
        if (uid < 0) {
            return false
        }
        val packageManager = context.packageManager
        try {
            // The framework package's info is read once before the loop and reused for every
            // caller package.
            val myPackageInfo = if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageManager.getPackageInfo(
                "android",
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            else packageManager.getPackageInfo(
                "android", PackageManager.GET_SIGNATURES
            )

            val packages = packageManager.getPackagesForUid(uid) ?: return false

            packages.forEach {
                val pInfo = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) packageManager.getPackageInfo(it, PackageManager.GET_SIGNING_CERTIFICATES)
                else packageManager.getPackageInfo(it, PackageManager.GET_SIGNATURES)

                val caller: Array<Signature>? = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) pInfo.signingInfo.apkContentsSigners else pInfo.signatures

                val mine: Array<Signature>? = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) myPackageInfo.signingInfo.apkContentsSigners else myPackageInfo.signatures

                // Direction matters here: each caller signer must appear among the framework's
                // signers, not the other way round.
                if (compareSignatures(caller, mine)) {
                    return true
                }
            }
        } catch (ex: Exception) {
            Logger.logger.error(ex, "isPrivilegedApplication(): Couldn't get our signature")
        }
        return false
    }

    @SuppressWarnings("PMD.PreserveStackTrace")
    fun isCallerPrivileged(context: Context, uid: Int): Boolean {
        val logger = Logger.logger
        if (uid < 0) {
            return false
        }
        val packageManager = context.packageManager
        try {
            val clientPackage = getFrameworkClientPackage(context) ?: return false
            val packageInfo = if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) packageManager.getPackageInfo(
                clientPackage,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            else packageManager.getPackageInfo(clientPackage, PackageManager.GET_SIGNATURES)

            logger.debug("isCallerPrivileged(): uid=%s", uid)
            val packages = packageManager.getPackagesForUid(uid) ?: return false

            packages.forEach {
                logger.debug("isCallerPrivileged(): package=%s", it)
                val pInfo = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) packageManager.getPackageInfo(it, PackageManager.GET_SIGNING_CERTIFICATES)
                else packageManager.getPackageInfo(it, PackageManager.GET_SIGNATURES)

                val caller = if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) pInfo.signingInfo.apkContentsSigners else pInfo.signatures

                // The client's signer array is read again from packageInfo for each caller
                // package; it is the same on every iteration.
                if (compareSignatures(caller, if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.P
                    ) packageInfo.signingInfo.apkContentsSigners else packageInfo.signatures)) {
                    return true
                }
                // Checked for each package after the signer comparison fails, so one accepted
                // fingerprint among the caller's signers is enough.
                if (hasPrivilegedSignature(caller)) {
                    return true
                }
            }
        } catch (ex: Exception) {
            logger.error(ex, "isPrivilegedApplication(): Required: %s Couldn't get our signature","1177")
            logException(logTag, ex, "1177")
        }

        return isCallerPlatformApplication(context, uid)
    }

    /**
     * Returns true when the named package requests READ_PRIVILEGED_PHONE_STATE or READ_PHONE_STATE
     * and the matching entry in requestedPermissionsFlags carries REQUESTED_PERMISSION_GRANTED.
     * Null, empty or unknown names, and packages that request no permissions, give false.
     */
    fun isClientPermissionGranted(context: Context, packageName: String?): Boolean {
        val logger = Logger.logger
        if (packageName == null || packageName.isEmpty())
            return false

        // The positive result is cached for the package name that was found to hold the
        // permission, so a later call with that same name returns true without a check. Only a
        // READ_PRIVILEGED_PHONE_STATE grant is cached, and a READ_PHONE_STATE grant is not.
        cachedPermissionGranted?.let {
            if (packageName == cachedPermissionPackage) {
                return it
            }
        }

        val packageInfo: PackageInfo?
        try {
            // GET_PERMISSIONS is the flag that fills requestedPermissions and its flags array.
            packageInfo =
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                    ?: return false
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        val requestedPermissions = packageInfo.requestedPermissions ?: return false

        logger.debug(
            "isClientPermissionGranted() requested permissions=%s",
            requestedPermissions.toString()
        )
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so index picks
        // the grant flags of the same permission. The loop returns on the first granted match of
        // either permission, in manifest order.
        requestedPermissions.forEachIndexed { index, permission ->
            logger.debug("isClientPermissionGranted() requested permission=%s", permission)
            if (permission == READ_PRIVILEGED_PHONE_STATE) {
                logger.debug(
                    "isClientPermissionGranted() requested permission=%s",
                    permission
                )
                val packageRequestedFlags = packageInfo.requestedPermissionsFlags[index]
                if (packageRequestedFlags and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                    logger.debug(
                        "isClientPermissionGranted() permission is granted"
                    )
                    cachedPermissionPackage = packageName
                    cachedPermissionGranted = true
                    return true
                }

            } else if (permission == android.Manifest.permission.READ_PHONE_STATE) {
                val packageRequestedFlags = packageInfo.requestedPermissionsFlags[index]
                if (packageRequestedFlags and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Uses getPackageInfo with no flags as an existence test. The NameNotFoundException thrown for
     * an unknown package is logged as an error and turned into false, as is a null or empty name.
     */
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        val logger = Logger.logger

        packageName?.let {
            if (it.isNotEmpty()) {

                return try {
                    context.packageManager.getPackageInfo(it, 0)
                    logger.debug("isPackageInstalled(): Found package: %s", packageName)
                    true
                } catch (e: Exception) {
                    logger.error(e, "isPackageInstalled(): Not found for package:%s", packageName)
                    false
                }
            }
        }
        return false
    }

    /**
     * Tests existence through getApplicationEnabledSetting, which throws IllegalArgumentException
     * for an unknown package. A known package gives true whatever its enabled state, disabled
     * included.
     */
    fun isPackageStateInstalled(context: Context, packageName: String): Boolean {
        val logger = Logger.logger

        return try {
            context.packageManager.getApplicationEnabledSetting(packageName)
            logger.debug("isPackageInstalled(): Found package: %s", packageName)
            true
        } catch (e: IllegalArgumentException) {
            logger.error(e, "isPackageInstalled(): Not found for package:%s", packageName)
            false
        }
    }

    /**
     * Turns every UsageStats record in the interval into a status-1 UsageStatsInfo; a missing
     * service or a null or empty result gives an empty list. A package can appear several times
     * when the interval type splits the range into more than one bucket.
     */
    private fun queryAllUsageStats(
        context: Context,
        intervalType: Int,
        queryBeginTime: Long,
        queryEndTime: Long
    ): List<UsageStatsInfo> {

        val usageStatsList = mutableListOf<UsageStatsInfo>()
        val usageStatsService = context.getSystemService(getUsageStatsServiceName())
            as UsageStatsManager?

        usageStatsService?.run {
            val usageStatsQueryResult =
                queryUsageStats(intervalType, queryBeginTime, queryEndTime)

            if (usageStatsQueryResult != null && usageStatsQueryResult.isNotEmpty()) {
                usageStatsQueryResult.forEach {
                    usageStatsList.add(
                        UsageStatsInfo(
                            it.packageName,
                            1,
                            it.lastTimeUsed,
                            it.totalTimeInForeground,
                            it.firstTimeStamp,
                            it.lastTimeStamp
                        )
                    )
                }
            }
        }

        return usageStatsList
    }

    /**
     * Runs the same query as queryAllUsageStats, keeping only records whose package name equals
     * usageForPackageName ignoring case. A name with no records gives an empty list, not a status
     * record.
     */
    private fun queryUsageStatsForPackage(
        context: Context,
        usageForPackageName: String,
        intervalType: Int,
        queryBeginTime: Long,
        queryEndTime: Long
    ): List<UsageStatsInfo> {

        val usageStatsList = mutableListOf<UsageStatsInfo>()
        val usageStatsService = context.getSystemService(getUsageStatsServiceName())
            as UsageStatsManager?

        usageStatsService?.run {
            val usageStatsQueryResult =
                queryUsageStats(intervalType, queryBeginTime, queryEndTime)

            if (usageStatsQueryResult != null && usageStatsQueryResult.isNotEmpty()) {
                usageStatsQueryResult.forEach {
                    if (usageForPackageName.equals(it.packageName, ignoreCase = true)) {
                        usageStatsList.add(
                            UsageStatsInfo(
                                it.packageName,
                                1,
                                it.lastTimeUsed,
                                it.totalTimeInForeground,
                                it.firstTimeStamp,
                                it.lastTimeStamp
                            )
                        )
                    }
                }
            }
        }
        return usageStatsList
    }

    /**
     * Builds one status record per requested package. Records found in the query become status 1
     * when anyPackage is set or the installer check passes, and -3 with zero values otherwise.
     * Names left in packageList then get -2 if not installed or -1 if installed without usage.
     * Matching uses List.contains and is case-sensitive, unlike queryUsageStatsForPackage. If the
     * query returns nothing at all, no records are built, not even -1 or -2 ones.
     */
    private fun queryUsageStatsForPackages(
        context: Context,
        usageForPackageList: ArrayList<String>,
        intervalType: Int,
        queryBeginTime: Long,
        queryEndTime: Long,
        anyPackage: Boolean
    ): List<UsageStatsInfo> {
        val logger = Logger.logger
        val usageStatsList = mutableListOf<UsageStatsInfo>()
        val usageStatsService = context.getSystemService(getUsageStatsServiceName())
            as UsageStatsManager?

        usageStatsService?.let {
            val usageStatsQueryResult =
                it.queryUsageStats(intervalType, queryBeginTime, queryEndTime)

            if (usageStatsQueryResult != null && usageStatsQueryResult.isNotEmpty()) {
                val listOfStatsSize = usageStatsQueryResult.size
                // A copy of the request, so found names can be struck off without touching the
                // caller's list.
                val packageList: MutableList<String> = ArrayList(usageForPackageList)

                if (listOfStatsSize > 0) {
                    usageStatsQueryResult.forEach result@{
                        if (usageForPackageList.contains(it.packageName)) {
                            if (anyPackage || installedBySprint(context, it.packageName)) {
                                usageStatsList.add(
                                    UsageStatsInfo(
                                        it.packageName,
                                        1,
                                        it.lastTimeUsed,
                                        it.totalTimeInForeground,
                                        it.firstTimeStamp,
                                        it.lastTimeStamp
                                    )
                                )
                            } else {
                                logger.debug(
                                    "getUsageStatsListPackages(): Not authorized for Package Name: %s",
                                    it.packageName
                                )
                                usageStatsList.add(
                                    UsageStatsInfo(
                                        it.packageName,
                                        -3,
                                        0, 0, 0, 0
                                    )
                                )
                            }
                            // remove drops one occurrence, so a name listed twice and found once
                            // leaves a copy that later gets -1. For example, request [a, a] with
                            // stats for a gives one status-1 record plus one -1 record.
                            packageList.remove(it.packageName)
                        }
                    }
                }

                if (packageList.size > 0) {
                    var packageStatus: Int
                    packageList.forEach packageList@{
                        // isPackageInstalled is asked for each leftover name, so each costs one
                        // PackageManager lookup.
                        packageStatus = if (!isPackageInstalled(context, it)) {
                            logger.warn(
                                "getUsageStatsListPackages(): Not installed on the device for package: %s",
                                it
                            )
                            -2
                        } else {
                            logger.warn(
                                "getUsageStatsListPackages(): No usage information exists for package: %s",
                                it
                            )
                            -1
                        }
                        usageStatsList.add(
                            UsageStatsInfo(
                                it,
                                packageStatus,
                                0, 0, 0, 0
                            )
                        )
                    }
                }
            }
        }
        return usageStatsList
    }

    @SuppressWarnings("PMD.LoopInvertCondition")
    private fun queryUsageStorageStats(
        context: Context,
        packageList: ArrayList<String>,
        anyPackage: Boolean
    ): List<UsageStorageStatsInfo> {
        val logger = Logger.logger
        val usageStorageStatsList = mutableListOf<UsageStorageStatsInfo>()
        var packageSizeBytes = 0L
        var packageCacheSizeBytes = 0L
        var packageDataSizeBytes = 0L
        var packageStatus: Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageStatsService =
                context.getSystemService(Context.STORAGE_STATS_SERVICE)
                    as StorageStatsManager

            val storageManager = context.getSystemService(Context.STORAGE_SERVICE)
                as StorageManager

            val volumes = storageManager.storageVolumes
            val userHandle = Process.myUserHandle()
            // Checks run in order: installed, then authorized, then size, so only an installed and
            // authorized package reaches the volume queries.
            packageList.forEach {
                if (!isPackageInstalled(context, it)) {
                    packageSizeBytes = 0L
                    packageCacheSizeBytes = 0L
                    packageDataSizeBytes = 0L
                    logger.warn(
                        "processUsageStorageStats(): Not installed on the device for package: %s",
                        it
                    )
                    packageStatus = -2
                    usageStorageStatsList.add(
                        UsageStorageStatsInfo(
                            it, packageStatus,
                            packageSizeBytes, packageCacheSizeBytes, packageDataSizeBytes, 0
                        )
                    )
                } else
                    if (anyPackage || installedBySprint(context, it)) {
                        // The running sums are shared across packages, so they must be reset here
                        // before this package's volumes are added.
                        packageSizeBytes = 0L
                        packageCacheSizeBytes = 0L
                        packageDataSizeBytes = 0L
                        var totalPackageSizeBytes = 0L


                        volumes.forEach { storageVolume ->

                            try {
                                // A null volume uuid denotes the primary shared volume, which is
                                // queried as UUID_DEFAULT. Other uuids are parsed as UUIDs; one
                                // not in UUID form throws here, and the catch skips that volume.
                                val storageStatsUuid: UUID = if (storageVolume.uuid == null) {
                                    StorageManager.UUID_DEFAULT
                                } else {
                                    UUID.fromString(storageVolume.uuid)
                                }

                                val stats: StorageStats =
                                    storageStatsService.queryStatsForPackage(
                                        storageStatsUuid,
                                        it,
                                        userHandle
                                    )
                                // For example, volumes reporting app 100, cache 20, data 30 and
                                // app 0, cache 0, data 5 sum to 100, 20 and 35, a total of 155,
                                // which gives a status-1 record.
                                packageSizeBytes += stats.appBytes
                                packageCacheSizeBytes += stats.cacheBytes
                                packageDataSizeBytes += stats.dataBytes
                            } catch (e: Exception) {
                                logger.error(
                                    e,
                                    "processUsageStorageStats(): " +
                                            "Issue attempting to retrieve storage stats for a given package: %s ",
                                    it
                                )
                            }
                        }

                        // The total is the plain sum of the three parts, so a package with only
                        // cache bytes still counts as having storage.
                        totalPackageSizeBytes =
                            packageSizeBytes + packageCacheSizeBytes + packageDataSizeBytes
                        logger.debug(
                            "processUsageStorageStats(): Total Package size: %s ",
                            totalPackageSizeBytes
                        )
                        if (totalPackageSizeBytes > 0L) {
                            usageStorageStatsList.add(
                                UsageStorageStatsInfo(
                                    it, 1,
                                    packageSizeBytes, packageCacheSizeBytes, packageDataSizeBytes,
                                    totalPackageSizeBytes
                                )
                            )
                        } else {
                            // no storage reported for the package
                            usageStorageStatsList.add(
                                UsageStorageStatsInfo(
                                    it, -1,
                                    0, 0, 0, 0
                                )
                            )
                        }
                    } else {
                        logger.warn(
                            "processUsageStorageStats(): Not authorized for Package: %s",
                            it
                        )
                        packageSizeBytes = 0L
                        packageCacheSizeBytes = 0L
                        packageDataSizeBytes = 0L
                        packageStatus = -3
                        usageStorageStatsList.add(
                            UsageStorageStatsInfo(
                                it, packageStatus,
                                packageSizeBytes, packageCacheSizeBytes, packageDataSizeBytes, 0
                            )
                        )
                    }
            }
        } else {
            // StorageStatsManager exists only from O on, so older releases answer -4 for each
            // requested name.
            logger.debug("processUsageStorageStats(): OS not supported for Usage Storage Request.")
            packageSizeBytes = 0L
            packageCacheSizeBytes = 0L
            packageDataSizeBytes = 0L
            packageStatus = -4

            packageList.forEach {
                usageStorageStatsList.add(
                    UsageStorageStatsInfo(
                        it, packageStatus,
                        packageSizeBytes, packageCacheSizeBytes, packageDataSizeBytes, 0
                    )
                )
            }
        }
        return usageStorageStatsList
    }

    /**
     * Returns true when every signer in sigs1 equals some signer in sigs2, comparing toCharsString
     * text while ignoring case. Order does not matter, and sigs2 may hold extras: sigs1 {A}
     * against {A, B} is true, while {A, B} against {A} is false because B finds no match. Either
     * array being null gives false.
     */
    private fun compareSignatures(sigs1: Array<Signature>?, sigs2: Array<Signature>?): Boolean {
        val logger = Logger.logger
        if (sigs1 == null || sigs2 == null)
            return false
        var sigRuleCheck = true
        for (sigA in sigs1) {
            var matchCheck = false
            for (sigB in sigs2) {
                val sigbStr = sigB.toCharsString()
                logger.debug("compareSignatures(): sigA=%s", sigA.toCharsString())
                logger.debug("compareSignatures(): sigB=%s", sigbStr)
                if (sigbStr != null &&
                    sigbStr.equals(sigA.toCharsString(), ignoreCase = true)
                ) {
                    matchCheck = true
                    break
                }
            }

            sigRuleCheck =
                sigRuleCheck and matchCheck

        }
        return sigRuleCheck
    }

    /**
     * Returns true as soon as any one signer's SHA-1 hex matches one of three fixed fingerprints,
     * each also accepted by getFrameworkClientPackage; the client lookups, by contrast, need every
     * signer to match. Null signatures or a missing SHA-1 algorithm give false.
     */
    private fun hasPrivilegedSignature(signatures: Array<Signature>?): Boolean {
        val logger = Logger.logger
        if (signatures == null)
            return false
        val sha1: MessageDigest

        try {
            sha1 = MessageDigest.getInstance("SHA-1")
        } catch (ex: NoSuchAlgorithmException) {
            logger.error(ex, "privilegedSignature(): Error: %s Failed to get SHA-1 MD","1112")
            logException(logTag, ex, "1112")
            return false
        }

        for (sig in signatures) {
            val fprint = bytesToHexString(sha1.digest(sig.toByteArray()))
            logger.debug("privilegedSignature(): Evaluating fingerprint: %s",fprint)
            if (fprint == "f86014539f4897a81f264f411cea45eeedd98594" ||
                fprint == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                fprint == "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
            )
                return true
        }
        return false
    }

    /**
     * Gives the service name for getSystemService in the usage queries. Below LOLLIPOP, a literal
     * name is used instead of the Context constant.
     */
    private fun getUsageStatsServiceName(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context.USAGE_STATS_SERVICE
        } else {
            "usagestats"
        }
    }
}
