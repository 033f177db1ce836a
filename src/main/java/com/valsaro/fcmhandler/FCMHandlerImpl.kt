/*
 * Sets up a named Firebase app for one environment, fetches its messaging token, and routes
 * incoming FCM data messages. Building the singleton runs init, which first creates or reuses the
 * app and assigns firebaseAppInstance, then starts the token fetch that reads it. The fetched
 * token is written to the shared DATPrefs. onMessageReceived checks the data payload for a DAT
 * payload or a push payload. A DAT payload is stored by type and, when a client id is given, saved
 * in per-environment DAT preferences; a push payload goes to PushHandlerAgentImpl.
 */
package com.valsaro.fcmhandler

import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.valsaro.datsdk.dat.utils.DATPreferences
import com.valsaro.datsdk.utils.DATPrefs
import com.valsaro.datsdk.utils.DatUtils
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.PushHandlerAgentImpl
import com.valsaro.tmoidentity.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Handles FCM messages and DAT tokens.
 * env selects the Firebase app instance and the DAT preferences used per client id.
 */
@Keep
class FCMHandlerImpl private constructor(private val env: String) : FCMHandler {

    /**
     * Shared preferences store where prepareFcmId writes the token once it arrives.
     */
    private val datPrefs: DATPrefs = DATPrefs.getInstance()

    /**
     * getKey joins the two parts in this order before decodeString runs, so the halves are only
     * meaningful together.
     */
    private val KEY_PART_ONE = "BlkehNVeDdVbkdzVH1yTiF2Yn"
    private val KEY_PART_TWO = "hkdu5UNpFjYMBDem1WOSd3UwR2b"

    private val APP_ID_PART_ONE = "xoDO4UTMzYTMwMTN0AjOh5GZy"
    private val APP_ID_PART_TWO = "9WakpzY1IDN1EjZlVjZxYzMiZmM"

    /**
     * Assigned only inside createFCMInstanceByEnvironment during init; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAppInstance: FirebaseApp
    companion object {
        private var INSTANCE: FCMHandlerImpl? = null
        const val ENVIRONMENT_PREFIX = "TMOID_FCM_SDK_"

    // env defaults to PROD
    fun getInstance(env: String = "PROD"): FCMHandlerImpl {
            // Double-checked creation: env only matters on the first call, and later calls return
            // the existing instance whatever env they pass, until release clears it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FCMHandlerImpl(env).also { INSTANCE = it }
            }
        }
        /**
         * Only the reference is dropped; the named FirebaseApp stays registered, so the next
         * getInstance with the same env reuses it through getFBApp.
         */
        fun release(){
            INSTANCE = null
        }
        const val F_DAT = "Device_Details"
        const val APP_ID = "tmoID"
    }

    /**
     * Order matters: prepareFcmId reads firebaseAppInstance, which exists only after
     * createFCMInstanceByEnvironment returns.
     */
    init {
        createFCMInstanceByEnvironment(env, getString(AsdkContextProvider.context, R.string.asdk_fcm_database_url),
            getString(AsdkContextProvider.context, R.string.asdk_fcm_project_id)
        )
        prepareFcmId(firebaseAppInstance)
    }

    private fun encodeKeyString(keyString: String) {
        AsdkLog.d("encodeKeyString keyString:$keyString")
        val reversedString = keyString.reversed()
        AsdkLog.d("encodeKeyString reversedString:$reversedString")
        val key = Base64.encodeToString(reversedString.toByteArray(), Base64.DEFAULT)
        AsdkLog.d("encodeKeyString key:$key")
        val reversedEncodedKey = key.reversed()
        AsdkLog.d("encodeKeyString reversedEncodedKey:$reversedEncodedKey")
        val index = reversedEncodedKey.length / 2
        AsdkLog.d("encodeKeyString index:$index")
        val firstHalf = reversedEncodedKey.subSequence(0, index)
        val secondHalf = reversedEncodedKey.subSequence(index, reversedEncodedKey.length)
        AsdkLog.d("encodeKeyString firstHalf:$firstHalf   secondHalf:$secondHalf")
    }

    private fun getString(context: Context, id: Int): String {
        return context.resources.getString(id)
    }

    /**
     * For env "PROD" the app name is "TMOID_FCM_SDK_PROD"; an existing app with that name is
     * reused, because FirebaseApp.initializeApp throws when the name is already taken.
     */
    private fun createFCMInstanceByEnvironment(environment: String, databaseUrl: String, projectId: String) {
        val newEnv = ENVIRONMENT_PREFIX + environment
        val instance = getFBApp(newEnv)
        if (instance == null) {
            val options = FirebaseOptions.Builder().setApiKey(getKey()).setApplicationId(getAppId()).setDatabaseUrl(databaseUrl).setProjectId(projectId).build() //FIREBASE_DATABASE_URL
            firebaseAppInstance = FirebaseApp.initializeApp(AsdkContextProvider.context, options, newEnv)    //initializing new instance
        } else {
            firebaseAppInstance = instance    //using the existing instance
        }
    }

    /**
     * Linear scan by exact name; returns null when no registered app matches.
     */
    private fun getFBApp(env: String): FirebaseApp? {
        val list: MutableList<FirebaseApp> = FirebaseApp.getApps(AsdkContextProvider.context)
        for (app in list) {
            if (app.name == env) return app
        }
        return null
    }

    /**
     * Reverses the input, Base64-decodes it, then reverses the decoded text, so it undoes that
     * transform when applied to stored parts.
     */
    private fun decodeString(s: String): String {
        return String((Base64.decode(s.reversed().toByteArray(Charsets.UTF_8), Base64.DEFAULT)), Charsets.UTF_8).reversed()
    }

    private fun getKey(): String {
        return decodeString(s = KEY_PART_ONE + KEY_PART_TWO)
    }

    private fun getAppId(): String {
        return decodeString(s = APP_ID_PART_ONE + APP_ID_PART_TWO)
    }

    /**
     * Implementation of [FCMHandler.onMessageReceived]
     */
    @Throws(ASDKException::class)
    override fun onMessageReceived(remoteMessage: RemoteMessage?, optionsMap: Map<String, String>?) {
        // A null message is rejected with a NULL_VALUE exception instead of being ignored.
        if(remoteMessage == null) {
            AsdkLog.v("onMessageReceived: RemoteMessage is null")
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE,
                    "RemoteMessage should not be null")
        }
        AsdkLog.d("From: " + remoteMessage.from)
        AsdkLog.d("FCM Message Id: " + remoteMessage.messageId)
        // Check if message contains a data payload.

        val data = remoteMessage.data
        // Messages without a data payload are logged only.
        if (!data.isEmpty()) {
            // F_DAT is tested first, so a payload carrying both keys is treated only as a DAT
            // token.
            when {
                data.containsKey(F_DAT) -> {
                    val fDat: String = data[F_DAT] ?: return
                    val dat_type: Int = DatUtils.getDatType(fDat)
                    AsdkLog.d("Received FDat : Requested Dat type : %s \n FDat : %s", dat_type, fDat)
                    DatUtils.storeDatTokenByType(dat_type, fDat, AsdkContextProvider.context)
                    // The per-client copy is written only when optionsMap holds "client_id"; the
                    // preferences are keyed by the prefixed environment plus that id.
                    optionsMap?.get("client_id")?.let{
                        DATPreferences.getInstance("$ENVIRONMENT_PREFIX$env", it).saveDAT(fDat)
                    }
                }
                data.containsKey(APP_ID) -> {
                    val payload: String = data[APP_ID] ?: return
                    PushHandlerAgentImpl.getInstance().handleRemoteMessage(AsdkContextProvider.context, payload, optionsMap)
                }
            }
        }
    }

    private fun prepareFcmId(fbApp: FirebaseApp) {
        // Runs on the IO dispatcher and is not awaited, so the stored token may appear after
        // construction returns; any failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val fcmId = FirebaseInstanceId.getInstance(fbApp).getToken("YOUR_FCM_SENDER_ID", "FCM")
                // A null token writes nothing, so any earlier stored value stays.
                fcmId?.let {
                    datPrefs.writeString("ASDK_FCM_HANDLER_com.valsaro.datsdk_fcmid", fcmId)
                }
                AsdkLog.d(" GET_FCM_ID: $fcmId")
            } catch (e: Exception) {
                AsdkLog.e(e)
            }
        }
    }
}
