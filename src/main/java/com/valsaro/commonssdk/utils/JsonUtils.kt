/*
 * Parses auth and access-token JSON responses into AuthCode and AccessToken through custom Gson
 * deserializers, and adds helpers for JSON checks, email encoding, serialization and debug dumps.
 * Each deserializer reads fields by key through getValueOf, which returns primitives as plain text
 * and objects or arrays as JSON text. Nested user_input and userInfo payloads go through
 * getUserInputObject and getUserInfoDetailsObject, which accept an embedded object or a
 * JSON-encoded string. The companion's gson is shared by these helpers and by the String.toObject
 * extension, while fromAuthJson and fromAccessTokenJson build a new Gson on each call.
 */
package com.valsaro.commonssdk.utils

import androidx.annotation.Keep
import com.google.gson.reflect.TypeToken
import com.valsaro.commonssdk.models.AccessToken
import com.valsaro.commonssdk.models.AuthCode
import com.valsaro.commonssdk.models.UserInfoDetails
import com.valsaro.commonssdk.models.UserInput
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.URLEncoder

@Keep
class JsonUtils {

    /**
     * Builds a new Gson with codeJsonDeserializer on each call; Gson returns null for a null
     * input, which is why the result is nullable.
     */
    fun fromAuthJson(value : String?) : AuthCode?{
        var gson: Gson = GsonBuilder().registerTypeAdapter(AuthCode::class.java, codeJsonDeserializer).create()
        return gson.fromJson(value,  AuthCode::class.java)
    }

    /**
     * Works like fromAuthJson but registers accessTokenJsonDeserializer; the declared result is
     * non-null.
     */
    fun fromAccessTokenJson(value : String?) : AccessToken{
        var gson: Gson = GsonBuilder().registerTypeAdapter(AccessToken::class.java, accessTokenJsonDeserializer).create()
        return gson.fromJson(value,  AccessToken::class.java)
    }

    /**
     * Returns true when test parses as a JSON object or else as a JSON array; other text, such as
     * a bare number or a quoted string, gives false.
     */
    fun isJSONValid(test: String?): Boolean {
        try {
            JSONObject(test)
        } catch (ex: JSONException) {
            // e.g. in case JSONArray is valid as well...
            try {
                JSONArray(test)
            } catch (ex1: JSONException) {
                return false
            }
        }
        return true
    }

    @Keep
    companion object {

        private const val USER_INPUT_KEY ="user_input"
        private const val EMAIL_KEY ="email"
        /**
         * Only the local part before the first @ is URL-encoded by encodeEmailField.
         */
        private const val MAIL_KEY = "@"

        @Keep
        @JvmStatic
        val gson = Gson()

        val prettyGson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Reads each AuthCode field by key; an absent key gives null, while a key holding JSON
         * null gives the text null because getValueOf stringifies JsonNull. A user_input that is a
         * JSON string comes back as its plain text, and one that is an object comes back as object
         * text; getUserInputObject accepts both.
         */
        private val codeJsonDeserializer = JsonDeserializer<AuthCode> { json, _, context ->

            val jsonObject = json.asJsonObject

            val code = jsonObject.getValueOf("code")

            val ssoSessionId = jsonObject.getValueOf("sso_session_id")

            val ssoSessionTtl = jsonObject.getValueOf("sso_session_ttl")

            // uuid is used only when the user_id key is missing, e.g. {"uuid":"u1"} gives
            // accountId u1.
            val accountId = jsonObject.getValueOf("user_id")
                ?: jsonObject.getValueOf("uuid")

            val urn = jsonObject.getValueOf("session_number")

            val statusCode = jsonObject.getValueOf("statusCode")

            val redirectUri = jsonObject.getValueOf("redirect_uri")

            val refreshToken = jsonObject.getValueOf("refresh_token")

            AuthCode(code, ssoSessionId, ssoSessionTtl, accountId, urn, statusCode, redirectUri, refreshToken = refreshToken, userInput = getUserInputObject(jsonObject.getValueOf(USER_INPUT_KEY)))

        }

        private val accessTokenJsonDeserializer = JsonDeserializer<AccessToken> { json, _, _ ->

                val jsonObject = json.asJsonObject

                val accessToken = jsonObject.getValueOf("access_token")

                val accessTokenType = jsonObject.getValueOf("access_token_type")

                // A missing access_token_ttl gives 0F; a present value must be numeric text, e.g.
                // "3600" gives 3600.0F, or toFloat throws NumberFormatException.
                val accessTokenTtl =if (jsonObject.getValueOf("access_token_ttl") != null)
                    jsonObject.getValueOf("access_token_ttl")?.toFloat() ?: 0F
                else 0F

                val code = jsonObject.getValueOf("code")

                val ssoSessionId = jsonObject.getValueOf("sso_session_id")

                val ssoSessionTtl = jsonObject.getValueOf("sso_session_ttl")

                val scope = jsonObject.getValueOf("scope")

                val accountId = jsonObject.getValueOf("user_id")
                    ?: jsonObject.getValueOf("uuid")

                val tmobileId = jsonObject.getValueOf("tmobileid")

                val urn = jsonObject.getValueOf("session_number")


                // getJsonValueOf keeps the raw JSON text, so an id_tokens array arrives as
                // [{...}], and a string-encoded array arrives quoted with escaped inner quotes;
                // the converter strips both kinds of escaping.
                val identityTokensString = jsonObject.getJsonValueOf("id_tokens")

                val idTokens = convertListOfHashMapJsonStringToHashMap(identityTokensString)

                // Unlike the AuthCode path, user_input is taken as JSON text, so a string value
                // stays quoted; getUserInputObject's JSONTokener unwraps the quotes back to the
                // inner object text.
                val userInput = jsonObject.getJsonValueOf("user_input")

                val userInputDetailObject = getUserInputObject(userInput)


                // userInfoDetails takes precedence over userInfo when both keys exist.
                val userInfo = jsonObject.getValueOf(if (jsonObject.has("userInfoDetails")) "userInfoDetails" else "userInfo")

                val userInfoDetailsObject = getUserInfoDetailsObject(userInfo)


                val statusCode = jsonObject.getValueOf("statusCode")

                val redirectUri = jsonObject.getValueOf("redirect_uri")

                // refresh_token and refreshToken are read separately and passed to different
                // AccessToken parameters.
                val refreshToken = jsonObject.getValueOf("refresh_token")

                // A missing firstName becomes an empty string rather than null.
                val firstName = jsonObject.getValueOf("firstName") ?: ""

                val refreshTwo = jsonObject.getValueOf("refreshToken")

            AccessToken(accessToken,
                    accessTokenType,
                    accessTokenTtl,
                    code,
                    ssoSessionId,
                    ssoSessionTtl,
                    scope,
                    accountId,
                    tmobileId,
                    urn,
                    idTokens,
                    userInput = userInputDetailObject,
                    userInfoDetails = userInfoDetailsObject,
                    statusCode = statusCode,
                    redirectUri = redirectUri,
                    refresh_token = refreshToken,
                    firstName = firstName, refreshToken = refreshTwo)
        }


        fun toJsonString(obj: Any): String {
            return gson.toJson(obj)
        }

        @JvmStatic
         fun encodeEmailField(responseData: String) : String {
            try {
                // The contains checks are plain substring tests on the raw text, so they only
                // decide whether to attempt the parse.
                return if (responseData.contains(USER_INPUT_KEY) && responseData.contains(EMAIL_KEY)) {
                    val jsonObject = JSONObject(responseData)
                    val userInputObject = jsonObject.get(USER_INPUT_KEY) as JSONObject
                    val email = userInputObject.getString(EMAIL_KEY)
                    val part1 =
                        URLEncoder.encode(email.substring(0, email.indexOf(MAIL_KEY)), "UTF-8")
                    val part2 = email.substring(email.indexOf(MAIL_KEY))
                    userInputObject.put(EMAIL_KEY, "$part1$part2")
                    jsonObject.put(USER_INPUT_KEY, userInputObject)
                    jsonObject.toString()
                } else {
                    responseData
                }
            }catch (e:Exception){

            }
            return responseData
        }

        /**
         * Returns the first entry that is neither null nor empty, else emptyStr; e.g. [null, "",
         * "x"] gives x.
         */
        @JvmStatic
        fun getStringOrEmpty(strs: Array<String?>, emptyStr: String = ""): String {
            strs.forEach {
                if (!it.isNullOrEmpty()) {
                    return it
                }
            }
            return emptyStr
        }


        /**
         * Merges every object of the id_tokens array into one map and returns it as a
         * single-element list, with a later object's key overwriting an earlier one. Null or empty
         * input gives a list holding one empty map.
         */
        private fun convertListOfHashMapJsonStringToHashMap(jsonObjectString: String?): ArrayList<HashMap<String, String>> {
            if(jsonObjectString.isNullOrEmpty())
                return arrayListOf(HashMap())

            val identityHashMap: HashMap<String, String> = HashMap()
            // backslashes and quotes are stripped; org.json reads the unquoted names and values leniently
            val jsonArrayString = JSONArray(jsonObjectString.replace("\\", "").replace("\"", ""))
            for (i in 0 until jsonArrayString.length()) {
                val jsonObject = jsonArrayString.getJSONObject(i)
                for (key in jsonObject.keys()) {
                    identityHashMap[key] = jsonObject.getString(key)
                }
            }
            return arrayListOf(identityHashMap)
        }

        /**
         * Flattens an array for dumpInstanceVariables: primitives are appended as ", value",
         * objects and arrays recurse, and JSON nulls are skipped.
         */
        private fun dumpJsonArray(jsonArray: JsonArray): String {

            val output: StringBuilder = StringBuilder()

            jsonArray.forEach {
                if (it is JsonObject)
                    output.append(dumpJsonObjectKeyValues(it))
                else if (it is JsonArray)
                    output.append(dumpJsonArray(it))
                else if (it is JsonPrimitive)
                    output.append(", " + it.asString)
            }

            return output.toString()
        }

        /**
         * Writes each primitive member on a new line with its key padded to 40 characters; nested
         * objects and arrays are flattened without their parent key.
         */
        private fun dumpJsonObjectKeyValues(json: JsonObject): String {

            var output = StringBuilder()

            json.keySet().forEach {

                val jsonElement: JsonElement = json.get(it)

                if (jsonElement is JsonObject)
                    output.append(dumpJsonObjectKeyValues(jsonElement))
                else if (jsonElement is JsonArray)
                    output.append(dumpJsonArray(jsonElement))
                else if (jsonElement is JsonPrimitive)
                    output.append("\n" + it.padEnd(40, ' ') + " " + jsonElement.asString)
            }

            return output.toString()
        }

        /**
         * Serializes obj with the shared gson and lists its fields between start and end banners
         * that name the class; Gson leaves out null fields by default, so they do not appear.
         */
        @JvmStatic
        fun dumpInstanceVariables(obj: Any): String {

            val stringBuilder = StringBuilder(
                "<--------------- ${obj::class.java.getName()} instance variables start --------------->"
            )

            val encoded = gson.toJsonTree(obj)

            if (encoded is JsonObject)
                stringBuilder.append(dumpJsonObjectKeyValues(encoded))
            else if (encoded is JsonArray)
                stringBuilder.append(dumpJsonArray(encoded))
            else if (encoded is JsonPrimitive)
                stringBuilder.append("\n" + encoded.asString)

            stringBuilder.append(
                "\n<--------------- ${obj::class.java.getName()} instance variables end --------------->"
            )

            return stringBuilder.toString()

        }

        /**
         * A null userInfoJson yields a default UserInfoDetails with a null userInfoMap, since Gson
         * returns null for null input. Otherwise the same text is parsed twice, once into the
         * typed fields and once into an insertion-ordered map of every key, and the raw text is
         * stored as well.
         */
        fun getUserInfoDetailsObject(userInfoJson: String?): UserInfoDetails {
            val userInfoDetails = userInfoJson?.let { gson.fromJson(it, UserInfoDetails::class.java) }
                ?: UserInfoDetails()
            userInfoDetails.userInfoMap =
                gson.fromJson(userInfoJson, object : TypeToken<LinkedHashMap<String, Any>>() {}.type)
            userInfoDetails.userInfoJsonString = userInfoJson
            return userInfoDetails
        }

        /**
         * Returns an empty UserInput when the text is null, empty or has no brace.
         * JSONTokener.nextValue accepts both object text and a quoted JSON string, whose unwrapped
         * content Gson then parses; a JSONException is logged and the exception from
         * getSystemException is thrown.
         */
        fun getUserInputObject(userInputJson: String?): UserInput {
            if (userInputJson.isNullOrEmpty() || userInputJson == "" || !userInputJson.contains(
                    "{"
                )
            ) {
                return UserInput()
            }
                try {
                    val value: Any = JSONTokener(userInputJson).nextValue()
                    return gson.fromJson(value.toString(), UserInput::class.java)
                } catch (e: JSONException) {
                    AsdkLog.e(e.message ?: e::class.java.simpleName)
                    throw ExceptionHandler.getInstance()
                        .getSystemException(e, e.message)
                }

            }
    }
}
