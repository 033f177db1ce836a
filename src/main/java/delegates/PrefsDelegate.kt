package delegates

import android.content.SharedPreferences

import androidx.security.crypto.MasterKey

import com.valsaro.commonssdk.prefs.ASDKEncryptedSharedPreferences
import com.valsaro.commonssdk.prefs.PrefsFactory

/**
 * The SharedPreferences (plain or encrypted) opened for one preference file name, shared by every
 * ASDKEncryptedSharedPreferences of that name through ASDKEncryptedSharedPreferences.prefsMap.
 */
class PrefsDelegate(val owner: ASDKEncryptedSharedPreferences, val prefs: SharedPreferences) {

    /** How long to back off before a retry, given by the opener. */
    var retryWait: (() -> Unit)? = null

    val sharedPreferences: SharedPreferences
        get() = prefs

    /**
     * Opens the named file through PrefsFactory: encrypted with the master key when the
     * configuration or forceEncrypted asks for it, migrating plain data; plain otherwise.
     */
    constructor(
        name: String,
        owner: ASDKEncryptedSharedPreferences,
        @Suppress("UNUSED_PARAMETER") masterKey: MasterKey,
        forceEncrypted: Boolean,
        retryWait: () -> Unit
    ) : this(owner, PrefsFactory.getOrCreatePrefs(owner, name, forceEncrypted)) {
        this.retryWait = retryWait
    }
}
