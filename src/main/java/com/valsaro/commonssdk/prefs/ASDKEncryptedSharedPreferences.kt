/*
 * Key-value store whose reads and writes pass to ASDKPrefs under a read-write lock. Construction
 * takes the SharedPreferences for a name from a process-wide cache of PrefsDelegate objects. Every
 * instance with the same name therefore shares one backing store, built with the shared master
 * key. Reads swallow exceptions and give back the default or null, while writes let them
 * propagate.
 */
package com.valsaro.commonssdk.prefs

import android.content.SharedPreferences
import androidx.annotation.Keep
import androidx.security.crypto.MasterKey
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import delegates.PrefsDelegate

@Keep
open class ASDKEncryptedSharedPreferences constructor(private val sharedPreferenceName: String = SDK_KEY_PAIR_ENCRYPTED_SP,
                                                      private val forceEncrypted:Boolean = false)
    : ASDKPrefs(sharedPreferenceName) {

    /**
     * The lock belongs to this instance: readers run together and a writer runs alone, but only
     * among calls made through this object.
     */
    private val rwl = ReentrantReadWriteLock()
    private fun <T> readLock(function: () -> T): T {
        rwl.readLock().lock()
        try {
            return function()
        } finally {
            rwl.readLock().unlock()
        }
    }

    private fun <T> writeLock(function: () -> T): T {
        rwl.writeLock().lock()
        try {
            return function()
        } finally {
            rwl.writeLock().unlock()
        }
    }

    final override var editor: SharedPreferences.Editor
    final override var sharedPreferences: SharedPreferences

    init {
        // When the name is already cached, the earlier store is returned and this instance's
        // forceEncrypted goes unused.
        sharedPreferences = getSharedPrefs(sharedPreferenceName, this, forceEncrypted)
        // Each instance gets its own editor on the shared store.
        editor = sharedPreferences.edit()
    }

    companion object {
        private const val SDK_KEY_PAIR_ENCRYPTED_SP =
            "com.valsaro.asdk.popsigning.sdk_key_pair_encrypted_sp"

        /**
         * The masterKey is created by the [MasterKey.Builder] with the AES256_GCM key scheme.
         */
        internal val masterKey: MasterKey =
            MasterKey.Builder(AsdkContextProvider.context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

        /**
         * Guards prefsMap, a plain mutable map, against concurrent creation for the same name.
         */
        internal val initLock = Any()
        internal val prefsMap: MutableMap<String, PrefsDelegate> = mutableMapOf()

        private fun getSharedPrefs(
            name: String,
            preferences: ASDKEncryptedSharedPreferences,
            forceEncrypted: Boolean
        ): SharedPreferences = synchronized(initLock) {
            // getOrPut builds a delegate only for an unseen name, so later requests for that name
            // reuse the first one.
            prefsMap.getOrPut(name) {
                // The lambda handed to PrefsDelegate blocks its calling thread for 100 ms each
                // time it is invoked.
                PrefsDelegate(name, preferences, masterKey, forceEncrypted) {
                    runBlocking { delay(100) }
                }
            }.sharedPreferences
        }
    }

    override operator fun contains(key: String) = readLock {
        super.contains(key)
    }

    /**
     * Any exception from the base read is logged and turned into null.
     */
    override fun read(key: String) = readLock {
        try {
            super.read(key)
        } catch (exception: Exception) {
            AsdkLog.d(exception)
            null
        }
    }

    /**
     * Typed reads return defaultVal on any exception and, unlike read, log nothing.
     */
    override fun readBoolean(key: String, defaultVal: Boolean) = readLock {
        try {
            super.readBoolean(key, defaultVal)
        } catch (exception: Exception) {
            defaultVal
        }
    }

    override fun readInt(key: String, defaultVal: Int) = readLock {
        try {
            super.readInt(key, defaultVal)
        } catch (exception: Exception) {
            defaultVal
        }
    }

    override fun readLong(key: String, defaultVal: Long) = readLock {
        try {
            super.readLong(key, defaultVal)
        } catch (exception: Exception) {
            defaultVal
        }
    }

    override fun readString(key: String, defaultVal: String?): String? = readLock {
        try {
            super.readString(key, defaultVal)
        } catch (exception: Exception) {
            defaultVal
        }
    }

    /**
     * Writes take the exclusive lock and, unlike reads, pass exceptions on to the caller.
     */
    open fun remove(key: String) = writeLock {
        super.remove(key)
    }

    override fun write(key: String, value: ByteArray) = writeLock {
        super.write(key, value)
    }

    override fun writeBoolean(key: String, boolVal: Boolean) = writeLock {
        super.writeBoolean(key, boolVal)
    }

    override fun writeInt(key: String, intVal: Int) = writeLock {
        super.writeInt(key, intVal)
    }

    override fun writeLong(key: String, longVal: Long) = writeLock {
        super.writeLong(key, longVal)
    }

    override fun writeString(key: String, value: String) = writeLock {
        super.writeString(key, value)
    }
}
