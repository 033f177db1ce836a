/*
 * Holds mutable SDK runtime state in one process-wide object, obtained through getInstance, which
 * creates it lazily on first call. RunTimeData reads from it, copying most values at construction
 * time. Config-service switches are kept in a private map keyed by enum name. A lookup returns the
 * stored value, or a default when nothing was stored: false for MULTI_CARRIER_TOKEN and true for
 * every other service.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

@Keep
class RunTimeVariables {
    var userId: String? = null
    var clientId: String = ""
    var transId: String = ""
    var isAuthCode: Boolean = false
    var isAccessToken: Boolean = false
    var environment: String = "PROD"
    var isSilentLogin: Boolean = false
    var isTurnSpinnerOff: Boolean = false
    var encodeDevicePublicKey: String? = null
    var login: LoginState? = null
    var isFromNal: Boolean = false
    var isFromForgotPassword: Boolean = false
    var isAkaTokenReceived: Boolean = false
    var isAgentInitialized: Boolean = false
    var nokNokDeviceId: String? = null
    var language: Int = 0
    var isBioRegistered: Boolean = false
    var storedDatRemReport: String? = null
    var fallBackLoginMessage: String? = null
    var webViewAction: String? = null
    var isRnRConfigTextHint: Boolean = false
    var isWebFlowToolbarVisibility: Boolean = false
    var isWebFlowToolbarCustomized: Boolean = false
    var isCanShowBioAuthenticationAfterLogout: Boolean = false
    var isLifeCycleEventsEnabled: Boolean = false
    var isFromLogout: Boolean = false
    var isWebFlowToolbarCloseIconClicked: Boolean = false
    var isConfigServiceCalled: Boolean = false
    /**
     * Both flags start true, so they stay on unless a caller turns them off.
     */
    var isShouldDeleteCookies: Boolean = true
    var isClearCache: Boolean = true
    var oauthParams: Map<String, String> = mapOf()
    var popTokenTTL: Long = 86400
    var defaultNotificationType: String = "1FA"
    var datRefreshRate: Long = 4L
    var isKeepMeLogin: Boolean = false
    var webFlowToolbarColor: Int = 0
    var webFlowToolbarCloseIcon: Int = 0
    var useOldDat: Boolean = false
    var isSpinnerBackgroundClear = false
    var isNotMeUser = false
    var notMeUserId: String? = null
    var notMeSessionId: String? = null
    var notMeSessionTtl: String? = null
    var notMeUUID: String? = null
    var notMeAccessToken: String? = null
    var customToolbar: CustomToolbar = CustomToolbar()
    /**
     * A missing key means no caller has set that service, which makes configServiceEnabled fall
     * back to the default.
     */
    private val configurationMap: HashMap<String, Boolean> = HashMap()
    var sdkVersion: String = ""
    var displayType: String? = null
    var acId: String? = null
    var isWebSession: Boolean = false
    var allowedCarriers: List<String> = emptyList()
    var netAuthPriority = NET_AUTH_PRIORITY_EAPAKA
    var ssoCodeUrl: String = ""
    var useRasRefactoredCode = AtomicBoolean(false)
    var donotShowBioInterruptScreen: Long = 30L

    /**
     * Only MULTI_CARRIER_TOKEN starts disabled; any service added to the enum later starts
     * enabled.
     */
    private fun getDefaultValueForConfigService(configService: ConfigService): Boolean {
        return when (configService) {
            ConfigService.MULTI_CARRIER_TOKEN -> false
            else -> true
        }
    }

    /**
     * With an empty map, MULTI_CARRIER_TOKEN gives false; after
     * setConfigServiceEnabled(MULTI_CARRIER_TOKEN, true), it gives true.
     */
    fun configServiceEnabled(configService: ConfigService): Boolean {
        return configurationMap[configService.name]
            ?: getDefaultValueForConfigService(configService)
    }

    /**
     * Overwrites any earlier value, and no entry is ever removed, so once a service is set its
     * default no longer applies.
     */
    fun setConfigServiceEnabled(configService: ConfigService, isEnabled: Boolean) {
        configurationMap[configService.name] = isEnabled
    }

    companion object {
        const val NET_AUTH_PRIORITY_EAPAKA = "EAPAKA"

        /**
         * Volatile ensures that a thread reading without the lock sees a fully published instance.
         */
        @Volatile
        private var instance: RunTimeVariables? = null

        // Returns the single shared instance, creating it on first use
        @Keep
        @JvmStatic
        fun getInstance(): RunTimeVariables {
            // The unlocked read is the fast path, and the second check inside the lock keeps two
            // racing threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: RunTimeVariables().also { instance = it }
            }
        }

    }
}
