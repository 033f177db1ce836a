package com.valsaro.commonssdk.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider

/**
 * The `ASDKPrefs` class provides a utility for managing shared preferences in the ASDK.
 * It supports storing, retrieving, and deleting key-value pairs of various data types (e.g., Boolean, Int, String, ByteArray).
 *
 *
 *  ## Key Features
 * - Simplifies working with SharedPreferences by providing methods for common operations (read, write, remove, clear).
 * - Supports storing binary data using Base64 encoding/decoding.
 * - Allows checking for the existence of keys.
 * - Retrieves all keys stored in the preferences.
 *
 * @property prefFileName The name of the preferences file.
 * @property sharedPreferences The underlying SharedPreferences instance used for data storage.
 * @property editor The SharedPreferences.Editor instance used for modifying preferences.
 *
 */

@Keep
open class ASDKPrefs(private val prefFileName: String) {

    /**
     * A single editor is shared by every write, so calls from different threads stage their
     * changes into the same pending batch before each commit.
     */
    open lateinit var editor: SharedPreferences.Editor
    open var sharedPreferences: SharedPreferences =
        AsdkContextProvider.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)

    /**
     * Subclasses may override sharedPreferences; the editor is taken from whatever instance is
     * current at construction and is not refreshed later.
     */
    init {
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit()
        }
    }

    open fun dump() {
    }

    open fun dumpAsString(): String {
        return ""
    }

    /**
     * Clears all data from the preferences.
     */
    open fun clear() {
        // Clearing takes effect on commit; commit is synchronous and blocks until the file is
        // written.
        editor.clear()
        editor.commit()
    }

    /**
     * Checks whether the preferences contain a value for the given key.
     *
     * @param key The key to check.
     * @return `true` if the key exists, otherwise `false`.
     */
    open fun contains(key: String): Boolean {
        return sharedPreferences.contains(key)
    }


    /**
     * Retrieves all keys in the preferences.
     *
     * @return A set of all keys.
     */
    open fun keys(): Set<Any> {
        // The returned set is a key view of a map from getAll, so it reflects the file when it was
        // read, not later writes.
        return sharedPreferences.all.keys
    }

    /**
     * Reads a byte array from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @return The byte array value or `null` if not found.
     */
    open fun read(key: String): ByteArray? {
        val encoded = sharedPreferences.getString(key, null)
        // Decoding uses NO_WRAP to match write, which stores the bytes as one unbroken Base64
        // line.
        return if (encoded != null) Base64.decode(encoded, Base64.NO_WRAP) else null
    }

    /**
     * Reads a boolean value from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @param defaultValue The value to return if the key does not exist.
     * @return The boolean value of the key or `defaultValue`.
     */
    open fun readBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /**
     * Reads a float value from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @param defaultValue The value to return if the key does not exist.
     * @return The float value of the key or `defaultValue`.
     */
    open fun readFloat(key: String, defaultValue: Float = Float.MIN_VALUE): Float {
        // Float.MIN_VALUE is the smallest positive float, not a negative bound, so a missing key
        // yields a tiny positive number.
        return sharedPreferences.getFloat(key, defaultValue)
    }

    /**
     * Reads an int value from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @param defaultValue The value to return if the key does not exist.
     * @return The int value of the key or `defaultValue`.
     */
    open fun readInt(key: String, defaultValue: Int = Int.MIN_VALUE): Int {
        // Int.MIN_VALUE serves as the "absent" marker; a stored Int.MIN_VALUE cannot be told apart
        // from a missing key.
        return sharedPreferences.getInt(key, defaultValue)
    }

    /**
     * Reads a long value from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @param defaultValue The value to return if the key does not exist.
     * @return The long value of the key or `defaultValue`.
     */
    open fun readLong(key: String, defaultValue: Long = Long.MIN_VALUE): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    /**
     * Reads a string value from the preferences.
     *
     * @param key The key whose associated value is to be returned.
     * @param defaultValue The value to return if the key does not exist.
     * @return The string value of the key or `defaultValue`.
     */
    open fun readString(key: String, defaultValue: String? = null): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * Removes the specified keys from the preferences.
     *
     * @param keys The keys to remove.
     */
    open fun remove(vararg keys: String?) {
        // A null key is passed to the editor as is; all removals go out in one commit.
        for (key in keys) {
            editor.remove(key)
        }
        editor.commit()
    }

    /**
     * Writes a byte array to the preferences.
     *
     * @param key The key to store the value under.
     * @param value The byte array value to store.
     * @return `true` if the operation succeeded, otherwise `false`.
     */
    open fun write(key: String, value: ByteArray): Boolean {
        // Bytes are stored as a Base64 string because SharedPreferences has no byte-array type; a
        // 3-byte value becomes 4 characters.
        return editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit()
    }

    /**
     * Writes a boolean value to the preferences.
     *
     * @param key The key to store the value under.
     * @param value The boolean value to store.
     * @return `true` if the operation succeeded, otherwise `false`.
     */
    open fun writeBoolean(key: String, value: Boolean): Boolean {
        return editor.putBoolean(key, value).commit()
    }

    /**
     * Writes a float value to the preferences.
     *
     * @param key The key to store the value under.
     * @param value The float value to store.
     * @return `true` if the operation succeeded, otherwise `false`.
     */
    open fun writeFloat(key: String, value: Float): Boolean {
        return editor.putFloat(key, value).commit()
    }

    /**
     * The write is committed synchronously and returns whether it reached disk.
     */
    open fun writeInt(key: String, value: Int): Boolean {
        return editor.putInt(key, value).commit()
    }

    open fun writeLong(key: String, value: Long): Boolean {
        return editor.putLong(key, value).commit()
    }

    /**
     * Writes a string value to the preferences.
     *
     * @param key The key to store the value under.
     * @param value The string value to store.
     * @return `true` if the operation succeeded, otherwise `false`.
     */
    open fun writeString(key: String, value: String): Boolean {
        return editor.putString(key, value).commit()
    }
}
