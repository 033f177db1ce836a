/*
 * Builds, caches and repairs the SharedPreferences behind each ASDKEncryptedSharedPreferences
 * file. Under a shared lock, getOrCreatePrefs returns the cached delegate's prefs for a file name
 * or builds a new store. An encrypted store either reuses an existing encrypted file or moves
 * plain entries into a new one through migratePlainPrefs; a plain store has its file cleared if it
 * holds encrypted entries. On any exception it calls deletePrefs, which removes the file, its
 * cache entry and, if unusable, the keystore master key. It then builds the store once more
 * without adding it to the cache.
 */
package com.valsaro.commonssdk.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences

import com.valsaro.commonssdk.ASDKConfiguration
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import delegates.PrefsDelegate

import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import javax.crypto.Cipher

import kotlinx.coroutines.runBlocking

internal object PrefsFactory {
     /**
      * The encrypted branch is taken when the SDK configuration asks for encrypted prefs or
      * forceEncrypted is true. The delegate is cached under prefName alone, so a later call for
      * the same name with a different forceEncrypted gets the first store back.
      */
     fun getOrCreatePrefs(
         preferences: ASDKEncryptedSharedPreferences,
        prefName: String,
        forceEncrypted: Boolean
    ): SharedPreferences {
        // All builders share ASDKEncryptedSharedPreferences.initLock, so two threads cannot create
        // or migrate the same file at once. This also makes the check-then-insert in getOrPut
        // atomic for callers that take the lock.
        synchronized(ASDKEncryptedSharedPreferences.initLock) {
            var prefsDelegate: PrefsDelegate?
            try {
                //try to get the shared prefs

                return ASDKEncryptedSharedPreferences.prefsMap.getOrPut(prefName) {
                    val prefs = if (ASDKConfiguration.useEncryptedPrefs() || forceEncrypted) {
                        val map = AsdkContextProvider.context.getSharedPreferences(
                            prefName, Context.MODE_PRIVATE
                        ).all

                        // A file counts as already encrypted when any stored key contains the
                        // keyset name that EncryptedSharedPreferences writes into the file it
                        // manages. An empty file counts as plain and goes through migration, which
                        // then has nothing to copy.
                        val isEncrypted =
                            map.any { key ->
                                key.key.contains("androidx_security_crypto_encrypted_prefs_key")
                            }

                        val encPrefs = if (isEncrypted) EncryptedSharedPreferences.create(
                            AsdkContextProvider.context,
                            prefName,
                            ASDKEncryptedSharedPreferences.masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        ) else {
                            val encPrefsNew =
                                migratePlainPrefs(prefName)
                            encPrefsNew
                        }
                        PrefsDelegate(preferences, encPrefs)
                    } else {
                        val normalPrefs = AsdkContextProvider.context.getSharedPreferences(
                            prefName, Context.MODE_PRIVATE
                        )

                        val maps = AsdkContextProvider.context.getSharedPreferences(
                            prefName, Context.MODE_PRIVATE
                        ).all

                        // Leftover encrypted data cannot be read as plain prefs, so wipe the file
                        for (key in maps) {
                            if (key.key.contains("androidx_security_crypto_encrypted_prefs_key")) {
                                // One encrypted marker key is enough to clear every entry in the
                                // file, plain ones included.
                                normalPrefs.edit().clear().commit()
                                break
                            }
                        }

                        PrefsDelegate(
                            preferences,
                            normalPrefs
                        )
                    }

                    prefs
                }.prefs

            } catch (e: Exception) {
                // On any failure the file and its cache entry are dropped, with the keystore master
                // key only when that key no longer works, and the store is built again from empty.
                AsdkLog.e("---> Delete existing Prefs $prefName and create again on Thread ${Thread.currentThread().name}")
                AsdkLog.e(e)
                try {
                    deletePrefs(prefName)
                    runBlocking { }
                } catch (e: Exception) {
                }

                // The rebuilt delegate is returned but not put into prefsMap, so the next call for
                // this name goes through getOrPut and builds again. An exception thrown in this
                // block is not caught and reaches the caller.
                prefsDelegate =
                    if (ASDKConfiguration.useEncryptedPrefs() || forceEncrypted) {
                        val map = AsdkContextProvider.context.getSharedPreferences(
                            prefName , Context.MODE_PRIVATE
                        ).all

                        val isEncrypted =
                            map.any { key ->
                                key.key.startsWith("androidx_security_crypto_encrypted_prefs_key")
                            }
                        val encPrefsNew = if (isEncrypted) {
                            EncryptedSharedPreferences.create(
                                AsdkContextProvider.context,
                                prefName,
                                ASDKEncryptedSharedPreferences.masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                            )
                        } else {
                            val encPrefsNew =
                                migratePlainPrefs(prefName)
                            encPrefsNew

                        }
                        PrefsDelegate(preferences, encPrefsNew)

                    } else {
                        val normalPrefs = AsdkContextProvider.context.getSharedPreferences(
                            prefName, Context.MODE_PRIVATE
                        )
                        val maps = normalPrefs.all

                        for (key in maps) {
                            if (key.key.startsWith("androidx_security_crypto_encrypted_prefs_key")) {
                                normalPrefs.edit().clear().commit()
                                break
                            }
                        }

                        PrefsDelegate(preferences, normalPrefs)
                    }




                return prefsDelegate!!.prefs
            }
        }
    }

     @Throws(
         IOException::class,
         KeyStoreException::class,
         NoSuchAlgorithmException::class,
         CertificateException::class
     )
     fun deletePrefs(
         prefName: String
    ) {
        val path = "${
            AsdkContextProvider.context.filesDir.getParent()!!
        }/shared_prefs/${prefName}.xml"
        val file = File(path)

        // Clearing and committing through the SharedPreferences object Android caches for this
        // name empties its in-memory copy. Deleting the XML file alone would leave that copy in
        // place.
        AsdkContextProvider.context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
            .clear().commit()

        if (file.exists()) {
            file.delete()
        }


        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Every encrypted file uses this master key, so it is deleted only when it no longer
        // encrypts; a failure of prefName alone leaves the other files readable.
        val masterKeyAlias = "_androidx_security_master_key_"
        // The check encrypts an empty input with the key under the master alias. A missing key
        // makes getKey return null and init throw, and any exception here marks the key as
        // unusable.
        val masterKeyWorks = try {
            Cipher.getInstance("AES/GCM/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, keyStore.getKey(masterKeyAlias, null)) }.doFinal()
            true
        } catch (e: Exception) {
            false
        }
        if (!masterKeyWorks) {
            keyStore.deleteEntry(masterKeyAlias)
        }

        // Removing the cache entry makes the next getOrPut for this name build a fresh delegate.
        ASDKEncryptedSharedPreferences.prefsMap.remove(prefName)
    }

     fun migratePlainPrefs(prefName: String): SharedPreferences {
        val preferences = AsdkContextProvider.context.getSharedPreferences(
            prefName, Context.MODE_PRIVATE
        )

        // toMap copies the entries before EncryptedSharedPreferences.create adds its own keyset
        // entries to the same file, so only the plain values present now are migrated.
        val map = preferences.all.toMap()

        val encPrefsNew = EncryptedSharedPreferences.create(
            AsdkContextProvider.context,
            prefName,
            ASDKEncryptedSharedPreferences.masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        val editor = encPrefsNew.edit()
        // Types are checked in the order String, Int, Long, Float, Boolean. Anything else, such as
        // a string set, is stored as its toString text, so a set of "a" and "b" comes back as a
        // string like "[a, b]".
        map.forEach { pair ->
            val key = pair.key as String
            val value = pair.value

            val threadName = Thread.currentThread().getName()
            AsdkLog.d("Migrating key: " + key + " on Thread " + threadName)

            if (value is String) {
                editor.putString(pair.key as String, value)
            } else if (value is Int) {
                editor.putInt(pair.key as String, value)
            } else if (value is Long) {
                editor.putLong(pair.key as String, value)
            } else if (value is Float) {
                editor.putFloat(pair.key as String, value)
            } else if (value is Boolean) {
                editor.putBoolean(pair.key as String, value)
            } else {
                editor.putString(pair.key as String, "${pair.value}")
            }
        }


        val prefEditor = preferences.edit()
        map.forEach { pair ->
            prefEditor.remove(pair.key as String)
        }

        // The encrypted copies are committed before the plain originals are removed. Both editors
        // write the same file, and the removals name only the plain keys, so the encrypted entries
        // remain.
        editor.commit()
        prefEditor.commit()
        return encPrefsNew
    }
}
