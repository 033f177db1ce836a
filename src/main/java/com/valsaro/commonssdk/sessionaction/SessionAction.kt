package com.valsaro.commonssdk.sessionaction

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.valsaro.commonssdk.CommonConstants
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * Parcelable wrapper around a JSON snapshot of a Builder's entries. Its top-level keys follow the
 * order in which the builder first added them.
 */
@Keep
@Parcelize
class SessionAction() : Parcelable {

    private val remObject: JSONObject = JSONObject()

    private constructor(builder: Builder) : this() {

        // A JSONException stops the copy at that entry. It is logged and reported, and the object
        // keeps only the keys copied before it.
        try {
            for ((key, value) in builder.extraActions) {
                // A string under apiResponseBody that parses as a JSON object is stored nested.
                // Any other string is kept as the raw text.
                if (key == "apiResponseBody" && value is String) {
                    try {
                        remObject.put(key, JSONObject(value.toString()))
                    } catch (ex: JSONException) {
                        remObject.put(key, value)
                    }
                } else {
                    remObject.put(key, value)
                }
            }
        } catch (e: JSONException) {
            AsdkLog.e(e, "Failed to create new SessionAction")
            ExceptionHandler.getInstance().handleSystemException(e, "Failed to create new SessionAction")
        }
    }


    private fun toPrettyFormat(jsonString: String): String {
        // This requires a JSON object at the top level, which remObject's string form always is.
        val json = JsonParser.parseString(jsonString).asJsonObject
        return GsonBuilder().setPrettyPrinting().create().toJson(json)
    }


    fun getExtraActionString(key: String): String {
        return remObject.optString(key)
    }

    fun getRemJSONObject(): JSONObject {
        // Returns the live instance, not a copy, so a caller's edits show up in later reads and in
        // the pretty string.
        return remObject
    }

    fun getRemStringObject(): String {
        return toPrettyFormat(remObject.toString())
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object : Parceler<SessionAction> {
        override fun SessionAction.write(parcel: Parcel, flags: Int) {
            parcel.writeString(remObject.toString())
        }

        override fun create(parcel: Parcel): SessionAction {
            val action = SessionAction()
            val snapshot = JSONObject(parcel.readString() ?: "{}")
            for (key in snapshot.keys()) {
                action.remObject.put(key, snapshot.get(key))
            }
            return action
        }
    }


    @Keep
    class Builder {
        /**
         * LinkedHashMap keeps insertion order. Putting an existing key again replaces its value
         * but keeps its first position.
         */
        var extraActions: MutableMap<String, Any?> = LinkedHashMap()
        fun isAvailable(key: String): Boolean {
            return extraActions.containsKey(key)
        }

        fun getExtraActionValue(key: String): Any? {
            return extraActions[key]
        }

        private fun getTimeStamp(timeMilli: Long): String {
            // Gives UTC with milliseconds, e.g. 1000 ms becomes 1970-01-01T00:00:01.000Z.
            val timeStampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            timeStampFormat.timeZone = TimeZone.getTimeZone("UTC")
            AsdkLog.v("Formatted time to: " + timeStampFormat.format(timeMilli))
            return timeStampFormat.format(timeMilli)
        }

        /**
         * Mask the secure info in a JSON Object.
         *
         * @param json JSON Object to be masked.
         */
        private fun maskSecureInfo(json: JSONObject) {
            // Only top-level keys are masked; nested objects are left as they are. The passed
            // object is changed in place.
            for (key in CommonConstants.REM_MASKED_KEYS) {
                if (json.has(key)) {
                    json.put(key, "*****")
                }
            }
        }

        /**
         * Allow the developer to add a crash action using [Throwable] and
         * the time it happened.
         *
         * @param throwable - Exception that triggered this crash
         * @param time      - Unix Timestamp of Session Action time
         * @return Builder
         */
        fun addCrashAction(throwable: Throwable?, time: Long?): Builder {
            // A null throwable leaves the builder unchanged.
            if (throwable == null) return this

            val callStackString = Log.getStackTraceString(throwable)
            // NO_WRAP keeps the encoded stack trace on a single line with no line breaks.
            val base64 = Base64.encodeToString(callStackString.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

            if (throwable is ASDKException) {
                extraActions["apiErrorCode"] = throwable.code
            }
            // This overwrites any actionName set earlier on this builder.
            extraActions["actionName"] = "tmoid_android_crash"
            if (throwable.message != null) {
                extraActions["crashReason"] = throwable.message
            }
            extraActions["crashName"] = throwable.javaClass.simpleName
            extraActions["crashCallStackTrace"] = base64
            //end time
            addTimestamp("apiEndTime", time)

            return this
        }

        /**
         * Allows the users to add custom actions as key/value [Pair]s to
         * their [SessionAction].
         *
         * @param actions variable number of [Pair]s to be added to the [SessionAction]
         * @return Builder
         */
        fun addExtraAction(vararg actions: Pair<String, Any?>): Builder {
            for (extraAction in actions) {
                extraActions[extraAction.first] = extraAction.second
            }

            return this
        }

        /**
         * Helper Method to support nested Json objects in Extra Actions.
         * We create a new [JSONObject] to hold our inner values.
         *
         * @param actionName      Action Name for outer Map
         * @param innerActionName Action Name for inner Map
         * @param innerValue      Value for inner Map
         * @return Builder
         */
        @Throws(ASDKException::class)
        fun addExtraActionWithInnerAction(actionName: String, innerActionName: String, innerValue: String?): Builder {
            // A null or empty inner value adds nothing, and no empty outer object is created.
            if (innerValue == null || innerValue.isEmpty()) return this

            //if our [extraActions][extraActions] contains the action, append to it
            if (extraActions.containsKey(actionName) && extraActions[actionName] is JSONObject) {
                val json = extraActions[actionName] as JSONObject
                try {
                    json.put(innerActionName, innerValue)
                } catch (e: JSONException) {
                    ExceptionHandler.getInstance().handleSystemException(ExceptionCode.PARSE, ExceptionHandler.getInstance().getErrorDetails(e))
                }

                // This puts back the same instance; the put above has already updated it.
                extraActions[actionName] = json
            } else if (!extraActions.containsKey(actionName)) {
                //otherwise make a brand new json object and add it to [extraActions][extraActions]
                val json = JSONObject()
                try {
                    json.put(innerActionName, innerValue)
                } catch (e: JSONException) {
                    ExceptionHandler.getInstance().handleSystemException(ExceptionCode.PARSE, ExceptionHandler.getInstance().getErrorDetails(e))
                }

                extraActions[actionName] = json
            }

            return this
        }

        fun addExtraActionWithJsonInnerAction(actionName: String, innerActionName: String, innerValue: JSONObject?): Builder {
            if (innerValue == null) return this

            // Masking changes the caller's JSONObject itself, before it is stored.
            if (actionName == "apiRequest") {
                //Mask the request Body if contains sensitive data
                maskSecureInfo(innerValue)
            }

            //if our [extraActions][extraActions] contains the action, append to it
            if (extraActions.containsKey(actionName) && extraActions[actionName] is JSONObject) {
                val json = extraActions[actionName] as JSONObject
                try {
                    // The inner object is stored by reference, so later edits by the caller appear
                    // in the result.
                    json.put(innerActionName, innerValue)
                } catch (e: JSONException) {
                    ExceptionHandler.getInstance().handleCustomException(ExceptionCode.PARSE, ExceptionHandler.getInstance().getErrorDetails(e))
                }

                extraActions[actionName] = json
            } else if (!extraActions.containsKey(actionName)) {
                //otherwise make a brand new json object and add it to [extraActions][extraActions]
                val json = JSONObject()
                try {
                    json.put(innerActionName, innerValue)
                } catch (e: JSONException) {
                    ExceptionHandler.getInstance().handleCustomException(ExceptionCode.PARSE, ExceptionHandler.getInstance().getErrorDetails(e))
                }

                extraActions[actionName] = json
            }

            return this
        }

        /**
         * Simple method to allow adding a key/value pair to a [SessionAction];
         * pair will be added in the top level of the JSON Request.
         *
         * @param actionName Action Name
         * @param time       Unix Timestamp of Session Action time
         * @return Builder
         */
        fun addTimestamp(actionName: String, time: Long?): Builder {
            // Zero counts as no time, the same as null.
            if (time == null || time == 0L) return this
            extraActions[actionName] = getTimeStamp(time)

            return this
        }

        /**
         * Builds a new [SessionAction] with all of the helpful properties
         * that have been set on it.
         *
         * @return A new [SessionAction] that can be sent to the Remote Endpoint.
         */
        fun build(): SessionAction {
            // Top-level entries are copied into a new JSONObject here. JSONObject values stay
            // shared with the builder.
            return SessionAction(this)
        }
    }
}
