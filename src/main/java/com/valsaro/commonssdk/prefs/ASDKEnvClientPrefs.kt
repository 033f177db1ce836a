/*
 * Wraps each keyed read, write, existence check and removal so the key gets the fixed
 * environmentClientPrefix before it reaches ASDKEncryptedSharedPreferences. This lets several
 * prefixes share one file without seeing each other's entries. The prefix is set once at
 * construction, and only the methods overridden here add it.
 */
package com.valsaro.commonssdk.prefs

import androidx.annotation.Keep

/**
 * The `ASDKEnvClientPrefs` class extends the functionality of `ASDKEncryptedSharedPreferences` to provide
 * a client-specific and environment-specific prefix for all keys. This ensures that data stored
 * by different clients or environments is isolated and does not interfere with one another.
 **/

@Keep
open class ASDKEnvClientPrefs(
    private val environmentClientPrefix: String,
    fileName: String,
    forceEncrypted: Boolean = false
) : ASDKEncryptedSharedPreferences(fileName, forceEncrypted) {

    /**
     * Prefix and key are joined with nothing between them: prefix "qa_c1_" and key "token" give
     * the stored key "qa_c1_token". So prefix "ab" with key "c" and prefix "a" with key "bc" reach
     * the same entry.
     */
    override fun contains(key: String): Boolean {
        return super.contains("$environmentClientPrefix$key")
    }

    /**
     * Callers always pass the bare key; passing a key that already carries the prefix would prefix
     * it twice.
     */
    override fun read(key: String): ByteArray? {
        return super.read("$environmentClientPrefix$key")
    }

    override fun readBoolean(
        key: String,
        defaultValue: Boolean
    ): Boolean {
        return super.readBoolean("$environmentClientPrefix$key", defaultValue)
    }

    override fun readFloat(key: String, defaultValue: Float): Float {
        return super.readFloat("$environmentClientPrefix$key", defaultValue)
    }

    override fun readInt(key: String, defaultValue: Int): Int {
        return super.readInt("$environmentClientPrefix$key", defaultValue)
    }

    override fun readLong(key: String, defaultValue: Long): Long {
        return super.readLong("$environmentClientPrefix$key", defaultValue)
    }

    override fun readString(
        key: String,
        defaultValue: String?
    ): String? {
        return super.readString("$environmentClientPrefix$key", defaultValue)
    }

    override fun remove(key: String) {
        super.remove("$environmentClientPrefix$key")
    }

    override fun remove(vararg keys: String?) {
        // Null keys stay null instead of going through the template, which would turn them into
        // the prefix followed by "null". The mapped array keeps the original order and length.
        super.remove(*keys.map { it?.let { key -> "$environmentClientPrefix$key" } }.toTypedArray())
    }

    override fun write(key: String, value: ByteArray): Boolean {
        return super.write("$environmentClientPrefix$key", value)
    }

    override fun writeBoolean(key: String, value: Boolean): Boolean {
        return super.writeBoolean("$environmentClientPrefix$key", value)
    }

    override fun writeFloat(key: String, value: Float): Boolean {
        return super.writeFloat("$environmentClientPrefix$key", value)
    }

    override fun writeInt(key: String, value: Int): Boolean {
        return super.writeInt("$environmentClientPrefix$key", value)
    }

    override fun writeLong(key: String, value: Long): Boolean {
        return super.writeLong("$environmentClientPrefix$key", value)
    }

    override fun writeString(key: String, value: String): Boolean {
        return super.writeString("$environmentClientPrefix$key", value)
    }
}
