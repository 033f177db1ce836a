/*
 * Prefixes every keyed operation with the current runtime environment name before passing it to
 * ASDKEncryptedSharedPreferences, so one file holds a separate set of values per environment.
 * Because the prefix is read from RunTimeVariables on each call, values written under one
 * environment are not visible after the runtime environment changes. They reappear when it
 * switches back.
 */
package com.valsaro.commonssdk.prefs

import androidx.annotation.Keep

import com.valsaro.commonssdk.models.RunTimeVariables

@Keep
open class ASDKEnvPrefs(
    private val fileName: String,
    private val forceEncrypted: Boolean = false
) : ASDKEncryptedSharedPreferences(fileName, forceEncrypted) {
    // The getter always reads the current runtime environment; the stored value is not used for lookups.
    var environment: String = "PROD"
        get() {
            // RunTimeVariables.getInstance() is called on every key access, so each read or write
            // depends on that instance being available at that moment.
            return RunTimeVariables.getInstance().environment
        }
        set(value) {
            field = value
        }

    override fun contains(key: String): Boolean {
        // With environment "QA" and key "token" the stored key is "QAtoken"; the name and key are
        // joined without a separator.
        return super.contains("$environment$key")
    }

    override fun read(key: String): ByteArray? {
        return super.read("$environment$key")
    }

    override fun readBoolean(
        key: String,
        defaultValue: Boolean
    ): Boolean {
        return super.readBoolean("$environment$key", defaultValue)
    }

    override fun readFloat(key: String, defaultValue: Float): Float {
        return super.readFloat("$environment$key", defaultValue)
    }

    override fun readInt(key: String, defaultValue: Int): Int {
        return super.readInt("$environment$key", defaultValue)
    }

    override fun readLong(key: String, defaultValue: Long): Long {
        return super.readLong("$environment$key", defaultValue)
    }

    override fun readString(
        key: String,
        defaultValue: String?
    ): String? {
        return super.readString("$environment$key", defaultValue)
    }

    override fun remove(key: String) {
        super.remove("$environment$key")
    }

    override fun remove(vararg keys: String?) {
        // Null entries are kept as null rather than becoming the environment name followed by
        // "null". The environment getter runs again for each non-null key during mapping.
        super.remove(*keys.map { it?.let { key -> "$environment$key" } }.toTypedArray())
    }

    override fun write(key: String, value: ByteArray): Boolean {
        return super.write("$environment$key", value)
    }

    override fun writeBoolean(key: String, value: Boolean): Boolean {
        return super.writeBoolean("$environment$key", value)
    }

    override fun writeFloat(key: String, value: Float): Boolean {
        return super.writeFloat("$environment$key", value)
    }

    override fun writeInt(key: String, value: Int): Boolean {
        return super.writeInt("$environment$key", value)
    }

    override fun writeLong(key: String, value: Long): Boolean {
        return super.writeLong("$environment$key", value)
    }

    override fun writeString(key: String, value: String): Boolean {
        return super.writeString("$environment$key", value)
    }
}
