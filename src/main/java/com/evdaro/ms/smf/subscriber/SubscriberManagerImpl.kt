/*
 * Carries out subscriber account operations: reading subscriber, usage and promotion data,
 * listing, adding and removing options, SOCs and features, messaging the subscriber, device swaps
 * and cross-provisioned status. Each token-based method fills a Bundle, choosing identifier flags
 * by `sprintServices.clientApiLevel` and adding the construction-time `subscriptionId`. It then
 * sends the Bundle through `sprintServices.request` or `myAccountRequest` and turns the JSON under
 * "data" or "features" into a result object. Each overload that takes a client id and secret gets
 * a token with `retrieveToken`, calls the token-based version, and refreshes the token and retries
 * once on `RecoverableAuthException`. Cross-provisioned status and subscriber id are first looked
 * up in a local cache through `sprintServices.local`, and fresh results are written back to it.
 * One shared instance exists per process, so every caller uses the same `subscriptionId`.
 */
package com.evdaro.ms.smf.subscriber

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.device.isMeid
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.MyAccountAuthException
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.telecom.TelecomManager
import com.evdaro.ms.smf.telecom.TelecomManagerImpl
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * [SubscriberManager] implementation
 */

internal class SubscriberManagerImpl private constructor(context: Context, val subscriptionId: Int?)
    : BaseManager(context.applicationContext), SubscriberManager {

    /**
     * Holds the request keys and type values shared by the request builders below, plus the
     * singleton reference that `get` fills.
     */
    companion object {
        /**
         * Key for the option or SOC code in the Bundle built by `sendOptionAdd`,
         * `sendOptionRemove`, `sendSocAdd` and `sendSocRemove`; each of those returns early,
         * without a request, when the code is empty.
         */
        private const val SOC_KEY = "soc"
        /**
         * Category filter key; the two option fetchers set it only when the category is neither
         * null nor empty, so an empty category means no filtering.
         */
        private const val FILTER_KEY = "filter"
        /**
         * Expiration time in milliseconds, sent as a decimal string by the two remove paths when a
         * caller passes an expiration rather than a billing-cycle flag.
         */
        private const val EXPIRE_DATE_KEY = "expire_date_ms"
        /**
         * Effective time in milliseconds, sent as a decimal string by the two add paths when a
         * caller passes it rather than a billing-cycle flag.
         */
        private const val EFFECTIVE_DATE_KEY = "effective_date_ms"
        /**
         * Carries the Boolean text "true" or "false", never a Boolean value, because the builders
         * convert it with `toString()` before putting it.
         */
        private const val NEXT_BILL_CYCLE_KEY = "next_bill_cycle"
        /**
         * `fetchCurrentOptions` sets this key on every call, so the server always receives an
         * explicit "true" or "false" for expired options.
         */
        private const val INCLUDE_EXPIRED_KEY = "include_expired"
        /**
         * Selects which option list a request on "/smf/2.0/subscribers/options" or
         * "/smf/2.0/subscribers" returns; the value is one of the three type constants below.
         */
        private const val TYPE_KEY = "type"
        /**
         * JSON field names for the body `addFeature` sends; unlike the other keys they go into a
         * JSON string, not directly into the Bundle.
         */
        private const val FEATURE_CODE_KEY = "featureCode"
        private const val SUBSCRIPTION_TYPE_KEY = "subscriptionType"

        /**
         * Type values: "available" is used by `fetchAvailableOptions`, "current" by
         * `fetchCurrentOptions`, and "all" by `getSubscriberInfo(token)`. The first two requests
         * share one path and differ only by this value.
         */
        private const val AVAILABLE_TYPE = "available"
        private const val CURRENT_TYPE = "current"
        private const val ALL_TYPE = "all"

        /**
         * SOC codes that mark a subscriber as cross-provisioned;
         * `getCrossProvisionedStatus(token)` compares each current option code to these by exact,
         * case-sensitive string equality.
         */
        private val CROSS_PROVISION_SOC_CODES = arrayOf("TMONTWK", "TMNTWKP")

        /**
         * Marked volatile so that a thread reading `instance` outside the lock in `get` sees the
         * fully built object, which double-checked locking depends on.
         */
        @Volatile
        private var instance: SubscriberManagerImpl? = null

        /**
         * Singleton accessor using double-checked locking on the companion. The context and
         * subscriptionId of the first call win; later calls get the same instance even when they
         * pass a different subscriptionId. The inner branch stores the instance it builds, so
         * only the first call constructs an object.
         */
        fun get(context: Context, subscriptionId: Int?): SubscriberManagerImpl =
            instance ?: synchronized(this) {
                instance ?: SubscriberManagerImpl(context.applicationContext, subscriptionId).also { instance = it }
            }
    }

    /**
     * Built lazily, so `TelecomManagerImpl.get` runs only when `getCrossProvisionedStatus(token)`
     * first needs gid1. It receives the constructor's context and the same `subscriptionId` as
     * this manager.
     */
    private val telecomManager: TelecomManager by lazy { TelecomManagerImpl.get(context, subscriptionId) }

    /**
     * Created when the singleton is built and used by every request, cache lookup and cache write
     * here; `clientApiLevel` is read from it again on each call rather than stored.
     */
    private val sprintServices = SprintServices.get(context.applicationContext)

    /**
     * Fetches subscriber details through the my-account channel with request method code 1 on
     * "/vaspcs/v1/csf/subscribers", asking for MSISDN and gid1 to be included. It requires client
     * API level 19 or higher and returns null when the response is absent or has no "data" entry.
     */
    @Throws(ClientException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class)
    override fun getSubscriberInformation(datToken: String,
                                          applicationId: String,
                                          brand: String?): SubscriberInfo? {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            // No separate level-18 check guards the subscription id here: the level-19 gate below
            // rejects every lower level before any request is sent.
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            // Null and empty brands are both left out, so the request carries "smf_brand" only for
            // a non-empty value.
            options.putString("smf_brand", brand)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            // The gate runs after the Bundle is built but before `myAccountRequest`, so a client
            // below level 19 gets `GenericErrorException` with "invalid_client" and no request is
            // made.
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // Send the request
        val response = sprintServices.myAccountRequest(datToken,
                applicationId,
                1,
                "/vaspcs/v1/csf/subscribers",
                options)

        // Make sure we got a response
        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("getSubscriberInfo(): Failed to retrieve a response back from the client")
            // Null is the result both for a missing response and for a response without "data";
            // errors reported by the channel arrive as the declared exceptions rather than as
            // null.
            return null
        }

        // Attempt to parse the result from the response.
        val subscriberInfoJsonObj = response.remove("data") as JSONObject? ?: return null

        // `remove` takes the "data" object out of the response before it is parsed, so later reads
        // of `response` no longer see it.
        return SubscriberInfoImpl.fromJsonObject(subscriberInfoJsonObj)
    }

    /**
     * Lists the subscriber's current features with method code 0 on "/mas/v1/features". It reads
     * the array at "userStatus" then "features" and parses each element with
     * `FeatureInfoImpl.fromJsonObject`, requiring API level 19.
     */
    @Throws(ClientException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class)
    override fun getCurrentFeatures(datToken: String,
                                    applicationId: String,
                                    brand: String?): List<FeatureInfo> {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            options.putString("smf_brand", brand)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // Send the request
        val response = sprintServices.myAccountRequest(datToken,
                applicationId,
                0,
                "/mas/v1/features",
                options)

        // Make sure we got a response
        if (response == null || !response.has("userStatus")) {
            s.a.a.a_4.c("getSupportedFeatures(): Failed to retrieve a response back from the client")
            // An empty list, not null, is returned here and for every missing level below, so
            // callers cannot tell "no response" from "no features".
            return listOf()
        }

        // Attempt to parse the result from the response.
        val userStatus = response.optJSONObject("userStatus") ?: return listOf()

        // Features are nested under "userStatus" in this response, whereas `getSupportedFeatures`
        // reads them at the top level.
        val features = userStatus.optJSONArray("features") ?: return listOf()

        val returnList = mutableListOf<FeatureInfo>()

        // `optJSONObject(i)` yields null for an element that is not a JSON object, and that null
        // is passed on to `fromJsonObject` as it is.
        for (i in 0 until features.length()) {
            returnList.add(FeatureInfoImpl.fromJsonObject(features.optJSONObject(i)))
        }

        return returnList
    }

    /**
     * Lists features the subscriber could have, using method code 0 on
     * "/mas/v1/supported/features". The array is read from the top-level "features" key, and every
     * element becomes one `FeatureInfo` in order.
     */
    @Throws(ClientException::class, GenericErrorException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class)
    override fun getSupportedFeatures(datToken: String,
                                      applicationId: String,
                                      brand: String?): List<FeatureInfo> {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            options.putString("smf_brand", brand)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // Send the request
        val response = sprintServices.myAccountRequest(datToken,
                applicationId,
                0,
                "/mas/v1/supported/features",
                options)

        // Make sure we got a response
        if (response == null || !response.has("features")) {
            s.a.a.a_4.c("getSupportedFeatures(): Failed to retrieve a response back from the client")
            return listOf()
        }

        // Attempt to parse the result from the response.
        val features = response.optJSONArray("features") ?: return listOf()

        val returnList = mutableListOf<FeatureInfo>()

        // Example: a "features" array of three objects yields a three-element list in the same
        // order; an empty array yields an empty list.
        for (i in 0 until features.length()) {
            returnList.add(FeatureInfoImpl.fromJsonObject(features.optJSONObject(i)))
        }

        return returnList
    }

    /**
     * Fetches one feature by code with method code 0 on "/mas/v1/feature/{featureCode}". It
     * returns the first element of "userStatus" then "features", or null when the response, either
     * level or the array's contents are missing.
     */
    @Throws(ClientException::class, GenericErrorException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class)
    override fun getFeatureInfo(datToken: String,
                                applicationId: String,
                                brand: String?,
                                featureCode: String): FeatureInfo? {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            options.putString("smf_brand", brand)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // The feature code is appended as given; for example, code "ABC" produces
        // "/mas/v1/feature/ABC". `removeFeature` builds the same path.
        val featureUrl = StringBuilder()
                .append("/mas/v1/feature/")
                .append(featureCode)
                .toString()

        // Send the request
        val response = sprintServices.myAccountRequest(datToken,
                applicationId,
                0,
                featureUrl,
                options)

        // Make sure we got a response
        if (response == null || !response.has("userStatus")) {
            s.a.a.a_4.c("getSupportedFeatures(): Failed to retrieve a response back from the client")
            return null
        }

        // Attempt to parse the result from the response.
        val features = response.optJSONObject("userStatus")?.optJSONArray("features") ?: return null
        // An empty array gives null; when several features come back, only index 0 is parsed and
        // the rest are dropped.
        if (features.length() < 1) {
            return null
        }

        return FeatureInfoImpl.fromJsonObject(features.optJSONObject(0))
    }

    /**
     * Removes a feature with method code 3 on the same per-feature path that `getFeatureInfo`
     * reads with code 0. A non-empty PIN is sent as "smf_pin", and the method requires API level
     * 19.
     */
    @Throws(ClientException::class, GenericErrorException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class)
    override fun removeFeature(datToken: String,
                               applicationId: String,
                               brand: String?,
                               featureCode: String,
                               pin: String?): Boolean {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        // Add pin if pertinent
        if (pin != null && pin.isNotEmpty()) {
            // A null or empty PIN is left out entirely rather than sent as an empty string.
            options.putString("smf_pin", pin)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            options.putString("smf_brand", brand)
        }

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // The method code alone separates this request from the read in `getFeatureInfo`, since
        // both share this path.
        val featureUrl = StringBuilder()
                .append("/mas/v1/feature/")
                .append(featureCode)
                .toString()

        // Send the request
        sprintServices.myAccountRequest(datToken,
                applicationId,
                3,
                featureUrl,
                options)

        // The response is not read: true means only that `myAccountRequest` returned without
        // throwing.
        return true
    }

    /**
     * Adds a feature with method code 2 on "/mas/v1/feature". Code and subscription type go in a
     * JSON body, and the method requires API level 19. `JSONException` from building the body can
     * occur before the level check runs.
     */
    @Throws(ClientException::class, GenericErrorException::class, MyAccountAuthException::class, MyAccountGenericErrorException::class, MyAccountMissingParameterException::class, JSONException::class)
    override fun addFeature(datToken: String,
                            applicationId: String,
                            brand: String?,
                            feature: FeatureRequest,
                            pin: String?): Boolean {

        // Put some options on the request
        val options = Bundle()

        // Add additional options to request
        // Include MDN
        options.putBoolean("smf_use_msisdn_req", true)
        // Include gid1
        options.putBoolean("smf_use_gid1", true)

        //featureCode and subscriptionType
        val requestBody = JSONObject()
                .put(FEATURE_CODE_KEY, feature.featureCode)
                .put(SUBSCRIPTION_TYPE_KEY, feature.subscriptionType)

        // The JSON body travels in the Bundle as a string, with its content type under a separate
        // key beside it.
        options.putString("smf_request_body", requestBody.toString())
        options.putString("smf_request_body_type", "application/json")

        // Add pin if pertinent
        if (pin != null && pin.isNotEmpty()) {
            options.putString("smf_pin", pin)
        }

        // Add brand if pertinent
        if (brand != null && brand.isNotEmpty()) {
            options.putString("smf_brand", brand)
        }

        // Add subscription id if pertinent
        if (subscriptionId != null) {
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // API level needs to be 19 to use this
        if (sprintServices.clientApiLevel < 19) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // Send the request
        sprintServices.myAccountRequest(datToken,
                applicationId,
                2,
                "/mas/v1/feature",
                options)

        // As in `removeFeature`, true only signals that the request call completed without an
        // exception.
        return true
    }

    /**
     * The billing-cycle variant passes null for the effective time; the overload picked decides
     * which of the two keys `sendOptionAdd` writes. No MDN is given, so the device's own MDN flags
     * apply.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionAdd(token, null, option, nextBillingCycle, null, false)

    /**
     * The effective-time variant passes null for the billing-cycle flag, so only
     * "effective_date_ms" is added to the body.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addOption(token: OAuthToken, option: String, effectiveDateInMillis: Long): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionAdd(token, null, option, null, effectiveDateInMillis, false)

    /**
     * SOC adds have no MDN or OTA parameters; `sendSocAdd` always asks the platform for the device
     * MDN.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
            // Defer to core implementation for performing the operation
            sendSocAdd(token, option, nextBillingCycle, null)

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addSoc(token: OAuthToken, option: String, effectiveDateInMillis: Long): Boolean =
            // Defer to core implementation for performing the operation
            sendSocAdd(token, option, null, effectiveDateInMillis)

    /**
     * A null category means no "filter" key; null MDN and device id make `fetchAvailableOptions`
     * request both identifiers from the platform.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getAvailableOptions(token: OAuthToken, category: String?): List<SocInfo> =
            // Defer to core implementation for performing the operation
            fetchAvailableOptions(token, null, null, category, false)

    /**
     * Delegates with no MDN and OTA off, so `fetchCurrentOptions` adds the device MDN flag for the
     * current API level.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getCurrentOptions(token: OAuthToken, category: String?, includeExpired: Boolean): List<SocInfo> =
            // Defer to core implementation for performing the operation
            fetchCurrentOptions(token, null, category, includeExpired, false)

    /**
     * Requests promotion data for one id with method code 1 on
     * "/smf/3.0/devices/targeted/profiling". It adds MDN and IMEI flags by API level and returns
     * the parsed "data" object or null.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class, RecoverableAuthException::class)
    override fun getPromotions(token: OAuthToken, promotionId: String, useOta: Boolean): PromotionInfo? {
        // Assemble the request body
        val body = Bundle().apply {
            // Promotions ID
            putString("id", promotionId)
        }

        val apiLevel = sprintServices.clientApiLevel

        // OTA is honoured only from level 6; below that a true `useOta` is dropped without error.
        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        // Level 3 and up use the "_req" flag names, level 2 the older names, and anything lower
        // throws. For example, level 2 sends "smf_use_cdma_mdn" and "smf_use_imei".
        if (apiLevel >= 3) {
            body.apply {
                putBoolean("smf_use_cdma_mdn_req", true)
                putBoolean("smf_use_imei_req", true)
            }
        }
        else if (apiLevel >= 2) {
            body.apply {
                putBoolean("smf_use_cdma_mdn", true)
                putBoolean("smf_use_imei", true)
            }
        } else {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            // Example: level 17 with `subscriptionId` 1 throws "invalid_client"; level 17 with no
            // subscription id proceeds; level 18 with id 1 adds "smf_subscription_id" = 1.
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        val response = sprintServices.request(token, 1,
                "/smf/3.0/devices/targeted/profiling", body)

        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("empty response")
            return null
        }

        // The "data" value is removed from the response and cast; a missing or null object yields
        // a null result.
        val info = response.remove("data") as JSONObject?
                ?: return null

        return PromotionInfoImpl.fromJsonObject(info)
    }

    /**
     * Internal variant that lets the caller name an MDN and turn on OTA; otherwise it matches
     * `getCurrentOptions(token, category, includeExpired)`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getCurrentOptionsInternal(token: OAuthToken, mdn: String?, category: String?, includeExpired: Boolean, useOta: Boolean): List<SocInfo> =
            // Defer to core implementation for performing the operation
            fetchCurrentOptions(token, mdn, category, includeExpired, useOta)


    /**
     * Unlike the public overloads, this passes an explicit false billing-cycle flag, so the body
     * always holds "next_bill_cycle" = "false" and never an effective time.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addOptionInternal(token: OAuthToken, mdn: String?, option: String, useOta: Boolean): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionAdd(token, mdn, option, false, null, useOta)


    /**
     * Passes the caller's MDN and device id through, so `fetchAvailableOptions` sends them
     * explicitly instead of platform flags when either is non-empty.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getAvailableOptionsInternal(token: OAuthToken, mdn: String?, deviceId: String?, category: String?, useOta: Boolean): List<SocInfo> =
            // Defer to core implementation for performing the operation
            fetchAvailableOptions(token, mdn, deviceId, category, useOta)

    /**
     * Both timing values are null, so the remove body holds neither an expiration nor a
     * billing-cycle key.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeOptionInternal(token: OAuthToken, mdn: String?, option: String, useOta: Boolean): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionRemove(token, mdn, option, null, null, useOta)

    /**
     * The billing-cycle flag goes in the fifth position of `sendOptionRemove`, after the
     * expiration argument, which is null here.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeOption(token: OAuthToken, option: String, nextBillingCycle: Boolean): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionRemove(token, null, option, null, nextBillingCycle, false)

    /**
     * The expiration goes in the fourth position with the billing-cycle flag null, so only
     * "expire_date_ms" is sent.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeOption(token: OAuthToken, option: String, expirationDateInMillis: Long): SocOrderResult? =
            // Defer to core implementation for performing the operation
            sendOptionRemove(token, null, option, expirationDateInMillis, null, false)

    /**
     * `sendSocRemove` takes expiration before the billing-cycle flag, the reverse of `sendSocAdd`,
     * hence the null in second position.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeSoc(token: OAuthToken, option: String, nextBillingCycle: Boolean): Boolean =
            // Defer to core implementation for performing the operation
            sendSocRemove(token, option, null, nextBillingCycle)

    /**
     * Sends only the expiration time; the billing-cycle flag stays null and is omitted from the
     * body.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeSoc(token: OAuthToken, option: String, expirationDateInMillis: Long): Boolean =
            // Defer to core implementation for performing the operation
            sendSocRemove(token, option, expirationDateInMillis, null)

    /**
     * Swaps the device on an MDN using client credentials. It gets a token and calls the token
     * overload; on `RecoverableAuthException` it refreshes that token and tries exactly once more.
     * It returns false when no token can be used. Other declared exceptions propagate to the
     * caller.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class, ClientException::class)
    override fun performDeviceSwap(clientId: String,
                                   clientSecret: String,
                                   mdn: String,
                                   deviceId: String?,
                                   iccid: String?,
                                   useOta: Boolean): Boolean {
        // Declared outside the try so the catch block can refresh the token that the failed call
        // used.
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("performDeviceSwap(): Token is: %s", if (token == null) "null" else "present")

            // A null token from `retrieveToken` skips the call and ends in the false result below,
            // with no exception.
            if (token != null) {
                return performDeviceSwap(token, mdn, deviceId, iccid, useOta)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "performDeviceSwap(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                // If `retrieveToken` itself threw, `token` is still null here, so no refresh is
                // tried and the method falls through to false.
                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                // A null refreshed token also falls through; a second `RecoverableAuthException`
                // from the refresh or the retry is caught and ignored.
                if (refreshedToken != null) {
                    return performDeviceSwap(refreshedToken, mdn, deviceId, iccid, useOta)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("performDeviceSwap(): returning FALSE")
        // False is returned for every case above: no token, no refreshed token, or a second
        // recoverable auth failure.
        return false
    }

    /**
     * Credential-based swap check that follows the same get, call, refresh-once pattern as
     * `performDeviceSwap`. The `meid` argument is passed as the device id, and the method returns
     * null when no usable token is obtained.
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    override fun validateSwap(clientId: String,
                              clientSecret: String,
                              mdn: String,
                              meid: String?,
                              useOta: Boolean): SwapValidationResult? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("validateSwap(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                // `JSONException` from parsing the validation result is not caught here and
                // reaches the caller.
                return validateSwap(token, mdn, meid, useOta)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "validateSwap(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return validateSwap(refreshedToken, mdn, meid, useOta)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("validateSwap(): returning NULL")
        // Null covers a null token, a failed refresh and a second recoverable auth error; the
        // caller cannot tell these apart from an empty response.
        return null
    }

    /**
     * Credential-based entry to the cross-provisioned check. It uses the same retry-once pattern
     * and returns -1 when no usable token is obtained, the same value the token overload returns
     * for a missing gid1.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getCrossProvisionedStatus(clientId: String, clientSecret: String): Int {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("getCrossProvisionedStatus(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return getCrossProvisionedStatus(token)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "getCrossProvisionedStatus(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return getCrossProvisionedStatus(refreshedToken)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("getCrossProvisionedStatus(): returning unknown")
        return -1
    }

    /**
     * Returns the cross-provisioned status. It gives a cached integer when one exists, -1 when
     * gid1 is unknown, and 0 when gid1 is not one of three values or none of the current option
     * codes matches. Otherwise it returns 1, 2 or 3 chosen by the gid1 value. At level 16 and up
     * each fresh result except -1 is written to the cache.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getCrossProvisionedStatus(token: OAuthToken): Int {
        val apiLevel = sprintServices.clientApiLevel

        s.a.a.a_4.a("getCrossProvisionedStatus(): apiLevel=%s", apiLevel)

        // The cache is used only from level 16, the same threshold that guards every
        // `reportXpValue` call below.
        if (apiLevel >= 16) {

            val cacheOptions = Bundle()

            // The token travels as JSON text with the subscription id, so the cached value is
            // looked up for this token and subscription.
            cacheOptions.putString("smf_oauth_token", token.toJsonString())

            if (subscriptionId != null) {
                cacheOptions.putInt("smf_subscription_id", subscriptionId)
            }
            // Attempt to get the cached information from the local service
            val cacheResponse = sprintServices.local(106, cacheOptions)

            if (cacheResponse != null) {
                val xpCode = cacheResponse.optString("xp")
                // `optString` returns an empty string for a missing "xp", which is treated as no
                // cached value.
                if (xpCode.isNotEmpty()) {
                    s.a.a.a_4.a("getCrossProvisionedStatus(): returning value from cache")
                    try {
                        // Example: a cached "2" returns 2 right away; a cached "x" raises
                        // `NumberFormatException`, which is swallowed, and the live check below
                        // runs.
                        return cacheResponse.optString("xp").toInt()
                    } catch (ignored: NumberFormatException) {
                        // Fall back to determining the status below
                    }

                }
            }
        }

        // Uppercasing with `Locale.ROOT` makes the match independent of the device language; for
        // example, "544d" matches "544D".
        val gid1 = telecomManager.getGid1(token)?.toUpperCase(Locale.ROOT)

        // An unknown gid1 gives -1 and, unlike the 0 results, is not written to the cache.
        if (gid1 == null) {
            return -1
        } else {
            // Only these three gid1 values lead to the option lookup; any other value is reported
            // as 0 without a request for options.
            when (gid1) {
                "544D", "6230", "1A53" -> {
                    // Let's dig deeper by examining the current options for
                    // cross provisioned SoCs
                    val result: Boolean = try {
                        val socInfoList = getCurrentOptions(token, false)

                        s.a.a.a_4.a("getCrossProvisionedStatus(): subscriber info:%s", socInfoList.toString())

                        // True when at least one current option code equals an entry of
                        // `CROSS_PROVISION_SOC_CODES`; an empty option list gives false.
                        socInfoList.any { socInfo ->
                            CROSS_PROVISION_SOC_CODES.any { it == socInfo.code}
                        }
                    } catch (bee: GenericErrorException) {
                        // Device seems to not exist to the biller
                        if (bee.errorResponse?.errors?.get(0)?.systemCode == "701") {
                            // Only the first error's system code is checked; "701" makes the
                            // status 0, which is cached from level 16.
                            s.a.a.a_4.d(bee, "getCrossProvisionedStatus(): device does not exist in the biller")
                            if (apiLevel >= 16) {
                                reportXpValue(token, 0)
                            }
                            // Device is NOT Cross Provisioned
                            return 0
                        } else {
                            // Any other biller error is rethrown, and nothing is cached for it.
                            throw bee
                        }
                    }

                    val returnValue =
                            if (result) {
                                // Example: gid1 "6230" with a current option "TMNTWKP" gives 2;
                                // the same gid1 with no matching option gives 0.
                                when (gid1) {
                                    "544D" -> 1
                                    "6230" -> 2
                                    "1A53" -> 3
                                    else -> 0
                                }
                            } else {
                                0
                            }

                    if (apiLevel >= 16) {
                        // The computed value, including 0, is stored so that the next call at
                        // level 16 or higher can return it from the cache lookup above.
                        reportXpValue(token, returnValue)
                    }

                    return returnValue
                }
                else -> {
                    // Reached for any gid1 outside the three matched values; the 0 result is
                    // cached just like a computed one.
                    s.a.a.a_4.a("getCrossProvisionedStatus(): device is not xp")
                    if (apiLevel >= 16) {
                        reportXpValue(token, 0)
                    }
                    return 0
                }
            }
        }
    }

    /**
     * Credential-based subscriber id lookup with the same retry-once pattern as the other
     * credential overloads; it returns null when no usable token is obtained.
     */
    @Throws(ClientException::class, GenericErrorException::class, MissingParameterException::class, UnrecoverableAuthException::class)
    override fun getSubscriberId(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("getSubscriberId(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return getSubscriberId(token)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "getSubscriberId(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return getSubscriberId(refreshedToken)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("getSubscriberId(): returning NULL")
        return null
    }

    /**
     * Returns the subscriber id. From level 17 it first checks the local cache, which is keyed
     * only by the token. On a miss it takes the id from `getSubscriberInfo(token)` and stores
     * whatever it found, including null, back in the cache.
     */
    @Throws(ClientException::class, GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class)
    override fun getSubscriberId(token: OAuthToken): String? {
        val apiLevel = sprintServices.clientApiLevel

        s.a.a.a_4.a("getSubscriberId(): apiLevel=%s", apiLevel)

        // Below level 17 the cache is neither read nor written, and every call fetches full
        // subscriber info.
        if (apiLevel >= 17) {
            val cacheOptions = Bundle().apply {
                putString("smf_oauth_token", token.toJsonString())
            }

            val cacheResponse = sprintServices.local(108, cacheOptions)

            s.a.a.a_4.a("getSubscriberId(): %s", cacheResponse.toString())

            if (cacheResponse != null) {
                val result = cacheResponse.optString("subId")
                // An empty or missing "subId" counts as a cache miss, so an empty cached id is
                // never returned from here.
                if (result.isNotEmpty()) {
                    s.a.a.a_4.a("getSubscriberId(): returning value from cache")
                    return cacheResponse.optString("subId")
                }
            }
        }

        // `also` runs the cache write before the id is extracted; a null `SubscriberInfo` gives a
        // null result.
        return getSubscriberInfo(token).also {
            s.a.a.a_4.a("getSubscriberId(): subscriber info:%s", it.toString())

            if (apiLevel >= 17) {
                // The id is reported even when null, so the cache may hold an empty entry; the
                // empty check above then treats it as a miss.
                reportSubscriberId(token, it?.subscriberId)
            }
        }?.subscriberId
    }

    /**
     * Credential-based subscriber info fetch with the same retry-once pattern; it returns null for
     * no token or a failed refresh.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getSubscriberInfo(clientId: String, clientSecret: String): SubscriberInfo? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("getSubscriberInfo(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return getSubscriberInfo(token)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "getSubscriberInfo(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return getSubscriberInfo(refreshedToken)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("getSubscriberInfo(): returning NULL")
        return null
    }

    /**
     * Fetches the subscriber record with type "all" and method code 0 on "/smf/2.0/subscribers".
     * Identity comes only from platform flags, not from an explicit MDN, and the record under
     * "data" is parsed with `SubscriberInfoImpl`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getSubscriberInfo(token: OAuthToken): SubscriberInfo? {
        val options = Bundle()

        options.putString(TYPE_KEY, ALL_TYPE)

        // Determine which attributes to use based on the API level
        val apiLevel = sprintServices.clientApiLevel
        // Level 3 and up send only the MDN request flag, level 2 sends the MDN and NAI flags, and
        // lower levels throw. No IMEI flag is sent here, unlike the option and promotion requests.
        when {
            apiLevel >= 3 -> {
                options.putBoolean("smf_use_cdma_mdn_req", true)
            }
            apiLevel >= 2 -> {
                options.apply {
                    putBoolean("smf_use_cdma_mdn", true)
                    putBoolean("smf_use_cdma_nai", true)
                }
            }
            else -> {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            // The subscription id needs level 18; below it a set id throws before any request is
            // made.
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            options.putInt("smf_subscription_id", subscriptionId)
        }

        val response = sprintServices.request(token, 0,
                "/smf/2.0/subscribers", options)

        // Make sure we got a response
        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("getSubscriberInfo(): Failed to retrieve a response back from the client")
            return null
        }

        // The "data" object is removed from the response and parsed; a missing object gives null.
        val subscriberInfoJsonObj = response.remove("data") as JSONObject? ?: return null

        return SubscriberInfoImpl.fromJsonObject(subscriberInfoJsonObj)
    }

    /**
     * Credential-based message send with the same retry-once pattern; it returns false when no
     * usable token is obtained.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, MissingParameterException::class)
    override fun messageSubscriber(clientId: String,
                                   clientSecret: String,
                                   mdn: String,
                                   message: String,
                                   useOta: Boolean): Boolean {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("messageSubscriber(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return messageSubscriber(token, mdn, message, useOta)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "messageSubscriber(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return messageSubscriber(refreshedToken, mdn, message, useOta)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("messageSubscriber(): returning FALSE")
        return false
    }

    /**
     * Fetches unbilled usage with method code 0 on "/smf/2.0/subscribers/usage/unbilled". It uses
     * the same identity flags and subscription rules as `getSubscriberInfo(token)`, and the "data"
     * object is parsed by `UnbilledUsageInfoImpl`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getUnbilledUsageInfo(token: OAuthToken): UnbilledUsageInfo? {
        val options = Bundle()

        // Determine which attributes to use based on the API level
        val apiLevel = sprintServices.clientApiLevel
        // Example: level 2 sends "smf_use_cdma_mdn" and "smf_use_cdma_nai"; level 5 sends only
        // "smf_use_cdma_mdn_req"; level 1 throws "invalid_client".
        when {
            apiLevel >= 3 -> {
                options.putBoolean("smf_use_cdma_mdn_req", true)
            }
            apiLevel >= 2 -> {
                options.apply {
                    putBoolean("smf_use_cdma_mdn", true)
                    putBoolean("smf_use_cdma_nai", true)
                }
            }
            else -> {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            options.putInt("smf_subscription_id", subscriptionId)
        }

        val response = sprintServices.request(token, 0,
                "/smf/2.0/subscribers/usage/unbilled", options)

        // Make sure we got a response
        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("getUnbilledUsageInfo(): Failed to retrieve a response back from the client")
            return null
        }

        val unbilledInfo = response.remove("data") as JSONObject? ?: return null

        // Null is returned for a missing response, a missing "data" key or a null data object.
        return UnbilledUsageInfoImpl.fromJsonObject(unbilledInfo)
    }

    /**
     * Credential-based available options with the retry-once pattern; an empty list is the default
     * rather than null.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getAvailableOptions(clientId: String, clientSecret: String, category: String?): List<SocInfo> {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("getAvailableOptions(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                // The token overload calls `fetchAvailableOptions` with no MDN or device id and
                // OTA off.
                return getAvailableOptions(token, category)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "getAvailableOptions(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return getAvailableOptions(refreshedToken, category)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("getAvailableOptions(): returning empty list")
        return emptyList()
    }

    /**
     * Credential-based current options with the retry-once pattern; it returns an empty list when
     * no usable token is obtained.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun getCurrentOptions(clientId: String, clientSecret: String, includeExpired: Boolean): List<SocInfo> {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("getCurrentOptions(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return getCurrentOptions(token, includeExpired)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "getCurrentOptions(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return getCurrentOptions(refreshedToken, includeExpired)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("getCurrentOptions(): returning empty list")
        return emptyList()
    }

    /**
     * Calls `sendOptionAdd` directly instead of the token overload; the arguments are the same, so
     * the request is the same.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("addOption(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendOptionAdd(token, null, option, nextBillingCycle, null, false)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "addOption(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendOptionAdd(refreshedToken, null, option, nextBillingCycle, null, false)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("addOption(): returning NULL")
        return null
    }

    /**
     * Same pattern with the effective time; both attempts pass the same arguments, so a retry
     * differs from the first call only by its token.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addOption(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): SocOrderResult? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("addOption(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendOptionAdd(token, null, option, null, effectiveDateInMillis, false)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "addOption(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendOptionAdd(refreshedToken, null, option, null, effectiveDateInMillis, false)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("addOption(): returning NULL")
        return null
    }

    /**
     * Credential-based SOC add with the retry-once pattern; false is returned for no token, a
     * failed refresh or an empty option.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("addSoc(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendSocAdd(token, option, nextBillingCycle, null)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "addSoc(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendSocAdd(refreshedToken, option, nextBillingCycle, null)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("addSoc(): returning FALSE")
        return false
    }

    /**
     * As above but with an effective time; false also results when `sendSocAdd` rejects an empty
     * option.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun addSoc(clientId: String, clientSecret: String, option: String, effectiveDateInMillis: Long): Boolean {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("addSoc(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendSocAdd(token, option, null, effectiveDateInMillis)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "addSoc(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendSocAdd(refreshedToken, option, null, effectiveDateInMillis)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("addSoc(): returning FALSE")
        return false
    }


    /**
     * Sends a message to an MDN with method code 1 on "/smf/2.0/subscribers/message". No minimum
     * API level applies except 18 when a subscription id is set. The method returns true for any
     * non-null response without reading it.
     */
    @Throws(GenericErrorException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, MissingParameterException::class)
    override fun messageSubscriber(token: OAuthToken, mdn: String, message: String, useOta: Boolean): Boolean {
        // Assemble the request body
        val body = Bundle()

        val apiLevel = sprintServices.clientApiLevel

        // The OTA flag is written before "mdn" and "message"; order inside the Bundle has no
        // effect on the request.
        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        body.apply {
            putString("mdn", mdn)
            putString("message", message)
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        val response = sprintServices.request(token, 1,
                "/smf/2.0/subscribers/message", body)

        // A null response is the only false case here; auth and other errors surface as the
        // declared exceptions.
        return if (response == null) {
            s.a.a.a_4.c("messageSubscriber(): Failed to retrieve a response back from the client")
            false
        } else {
            true
        }
    }

    /**
     * Credential-based option removal by billing cycle with the retry-once pattern; it returns
     * null when no usable token is obtained.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeOption(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): SocOrderResult? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("removeOption(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendOptionRemove(token, null, option, null, nextBillingCycle, false)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "removeOption(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendOptionRemove(refreshedToken, null, option, null, nextBillingCycle, false)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("removeOption(): returning NULL")
        return null
    }

    /**
     * Credential-based option removal by expiration time; the expiration goes in the fourth
     * argument of `sendOptionRemove`.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeOption(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): SocOrderResult? {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("removeOption(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendOptionRemove(token, null, option, expirationDateInMillis, null, false)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "removeOption(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendOptionRemove(refreshedToken, null, option, expirationDateInMillis, null, false)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("removeOption(): returning NULL")
        return null
    }

    /**
     * Credential-based SOC removal by billing cycle; the flag goes in the last argument, after a
     * null expiration.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeSoc(clientId: String, clientSecret: String, option: String, nextBillingCycle: Boolean): Boolean {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("removeSoc(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendSocRemove(token, option, null, nextBillingCycle)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "removeSoc(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendSocRemove(refreshedToken, option, null, nextBillingCycle)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("removeSoc(): returning FALSE")
        return false
    }

    /**
     * Credential-based SOC removal by expiration time; it returns false when no usable token is
     * obtained.
     */
    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    override fun removeSoc(clientId: String, clientSecret: String, option: String, expirationDateInMillis: Long): Boolean {
        var token: OAuthToken? = null
        try {
            // Retrieve the token
            token = retrieveToken(clientId, clientSecret)

            s.a.a.a_4.a("removeSoc(): Token is: %s", if (token == null) "null" else "present")

            if (token != null) {
                return sendSocRemove(token, option, expirationDateInMillis, null)
            }
        } catch (rae: RecoverableAuthException) {
            // Refresh the Token and try again
            try {

                s.a.a.a_4.d(rae, "removeSoc(): Refreshing Token")

                var refreshedToken: OAuthToken? = null

                if (token != null) {
                    refreshedToken = refreshToken(token)
                }

                if (refreshedToken != null) {
                    return sendSocRemove(refreshedToken, option, expirationDateInMillis, null)
                }
            } catch (ignored: RecoverableAuthException) {
                // Fall through to the default result
            }
        }

        s.a.a.a_4.a("removeSoc(): returning FALSE")
        return false
    }

    /**
     * Requests a device swap for an MDN on "/smf/2.0/subscribers/device/swap". With no device id
     * or ICCID, the platform is asked to supply IMEI and ICCID. Otherwise the given values are
     * sent, and the device id goes under "meid" or "imei" as `isMeid` decides. The method returns
     * true for any non-null response.
     */
    @Throws(GenericErrorException::class, UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, ClientException::class)
    override fun performDeviceSwap(token: OAuthToken, mdn: String, deviceId: String?, iccid: String?, useOta: Boolean): Boolean {
        // Assemble the request body
        val body = Bundle().apply {
            putString("mdn", mdn)
        }

        val apiLevel = sprintServices.clientApiLevel

        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        // Both values must be null or empty to use platform-supplied identifiers, and that path
        // needs a level above 1.
        if (deviceId.isNullOrEmpty() && iccid.isNullOrEmpty()) {
            if (apiLevel > 1) {
                body.apply {
                    putBoolean("smf_use_imei", true)
                    putBoolean("smf_use_iccid", true)
                }
            } else {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        } else {
            // When only one of the two is given, the other is still written, possibly as null; for
            // example, an ICCID alone puts a null "imei".
            body.putString("iccid", iccid)

            // A null device id skips `isMeid` and lands under "imei".
            if (deviceId != null && isMeid(deviceId)) {
                body.putString("meid", deviceId)
            } else {
                body.putString("imei", deviceId)
            }
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        // Level 4 and up use method code 1 and older levels code 2; `sendOptionAdd` and
        // `sendOptionRemove` make the same choice.
        val method = if (apiLevel >= 4) {
            1
        } else {
            2
        }

        val response = sprintServices.request(token, method,
                "/smf/2.0/subscribers/device/swap", body)

        // Make sure we got a response
        return if (response == null) {
            s.a.a.a_4.c("performDeviceSwap(): Failed to retrieve a response back from the client")
            false
        } else {
            true
        }
    }

    /**
     * Checks whether an MDN can swap to a device, using method code 0 on
     * "/smf/2.0/subscribers/swap/validate". An empty device id asks the platform for the IMEI from
     * level 2; a given id is always sent as "imei" without an MEID check.
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class, ClientException::class, JSONException::class)
    override fun validateSwap(token: OAuthToken, mdn: String, deviceId: String?, useOta: Boolean): SwapValidationResult? {
        // Assemble the request body
        val body = Bundle().apply {
            putString("mdn", mdn)
        }

        val apiLevel = sprintServices.clientApiLevel
        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        // Null and empty device ids are treated alike here: both need a level above 1 or the call
        // throws.
        if (deviceId.isNullOrEmpty()) {
            if (apiLevel > 1) {
                body.putBoolean("smf_use_imei", true)
            } else {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        } else {
            body.putString("imei", deviceId)
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        // The request uses the read method code 0, unlike the swap itself, which uses 1 or 2.
        val response = sprintServices.request(token, 0,
                "/smf/2.0/subscribers/swap/validate", body)

        // Make sure we got a response
        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("performDeviceSwap(): Failed to retrieve a response back from the client")
            return null
        }

        val swapResponse = response.remove("data") as JSONObject?
                ?: return null

        // `SwapValidationResultImpl.fromJsonObject` may raise `JSONException`, which this method
        // declares.
        return SwapValidationResultImpl.fromJsonObject(swapResponse)
    }

    /**
     * Shared body of every option add. It rejects an empty option, writes the SOC and whichever
     * timing value is non-null, and applies the subscription, OTA and MDN rules. The request goes
     * with method code 1 or 2 to "/smf/2.0/subscribers/options/add", and the "data" object is
     * parsed into a `SocOrderResult`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun sendOptionAdd(oauthToken: OAuthToken, mdn: String?, option: String,
                              nextBillingCycle: Boolean?, effectiveDateInMillis: Long?, useOta: Boolean): SocOrderResult? {
        // An empty option returns null before any request and without an exception.
        if (option.isEmpty()) {
            s.a.a.a_4.a("addOption(): Failed to provide an option")
            return null
        }

        // Assemble the request body
        val body = Bundle().apply {
            putString(SOC_KEY, option)
        }

        if (nextBillingCycle != null) {
            // The flag is sent as text, so false still produces a "next_bill_cycle" entry with
            // "false".
            body.putString(NEXT_BILL_CYCLE_KEY, nextBillingCycle.toString())
        }

        if (effectiveDateInMillis != null) {
            // The time is sent as decimal text; for example, 86400000L becomes "86400000".
            body.putString(EFFECTIVE_DATE_KEY, effectiveDateInMillis.toString())
        }

        // This subscription check runs before the MDN flags, so on a level-1 client with a
        // subscription id it throws first; both checks give "invalid_client".
        if (sprintServices.clientApiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        val apiLevel = sprintServices.clientApiLevel

        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        // A non-empty MDN is sent as it is with no level requirement; only an absent MDN needs
        // level 2 or more.
        if (mdn.isNullOrEmpty()) {
            when {
                apiLevel >= 3 -> {
                    body.putBoolean("smf_use_cdma_mdn_req", true)
                }
                sprintServices.clientApiLevel >= 2 -> {
                    body.putBoolean("smf_use_cdma_mdn", true)
                }
                else -> {
                    throw GenericErrorException(ErrorResponse("invalid_client"))
                }
            }
        } else {
            body.putString("mdn", mdn)
        }

        val method = if (apiLevel >= 4) {
            1
        } else {
            2
        }

        // Method code 1 at level 4 and up, code 2 below, on the options add path.
        val response = sprintServices.request(oauthToken, method,
                "/smf/2.0/subscribers/options/add", body)

        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("addOption(): Failed to retrieve a response back from the client")
            return null
        }

        // "data" is removed from the response and cast; a missing object gives null instead of a
        // parsed result.
        val socOrderResultJsonObj = response.remove("data") as JSONObject?

        return if (socOrderResultJsonObj == null) {
            null
        } else {
            SocOrderResultImpl.fromJsonObject(socOrderResultJsonObj)
        }
    }

    /**
     * Fetches available options with type "available" and method code 0 on
     * "/smf/2.0/subscribers/options". When no MDN and no device id are given, it asks the platform
     * for MDN and IMEI by API level; otherwise it sends them directly. Each array entry becomes a
     * `SocInfo`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun fetchAvailableOptions(oauthToken: OAuthToken,
                                      mdn: String?,
                                      deviceId: String?,
                                      category: String?,
                                      useOta: Boolean): List<SocInfo> {
        // Put some options on the request
        val options = Bundle()

        if (!category.isNullOrEmpty()) {
            options.putString(FILTER_KEY, category)
        }
        options.putString(TYPE_KEY, AVAILABLE_TYPE)

        val apiLevel = sprintServices.clientApiLevel

        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            options.putBoolean("smf_use_ota", true)
        }

        // Platform flags are used only when both identifiers are null or empty; one given value is
        // enough to switch to explicit keys.
        if (mdn.isNullOrEmpty() && deviceId.isNullOrEmpty()) {
            if (apiLevel >= 3) {
                options.apply {
                    putBoolean("smf_use_cdma_mdn_req", true)
                    putBoolean("smf_use_imei_req", true)
                }
            }
            else if (apiLevel >= 2) {
                options.apply {
                    putBoolean("smf_use_cdma_mdn", true)
                    putBoolean("smf_use_imei", true)
                }
            } else {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        } else {
            // The MDN is written even when only a device id was given, so it may be null here.
            options.putString("mdn", mdn)
            // A non-empty device id that `isMeid` accepts goes under "meid"; any other value,
            // including null or empty, goes under "imei".
            if (!deviceId.isNullOrEmpty() && isMeid(deviceId)) {
                options.putString("meid", deviceId)
            } else {
                options.putString("imei", deviceId)
            }
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            options.putInt("smf_subscription_id", subscriptionId)
        }

        val response = sprintServices.request(oauthToken, 0,
                "/smf/2.0/subscribers/options", options)

        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("Failed to retrieve a response back from the client")
            return emptyList()
        } else {
            // "data" must be a JSON array; any other value gives an empty list, as does a missing
            // response.
            val optionListArray = response.optJSONArray("data") ?: return emptyList()
            val returnSocList: MutableList<SocInfo> = mutableListOf()

            for (i in 0 until optionListArray.length()) {
                val socInfoJsonObj = optionListArray.optJSONObject(i)
                // Entries that are not JSON objects reach `SocInfoImpl.fromJsonObject` as null
                // from `optJSONObject`.
                returnSocList.add(SocInfoImpl.fromJsonObject(socInfoJsonObj))
            }

            return returnSocList
        }
    }

    /**
     * Fetches current options with type "current" on the same path and method code 0 as the
     * available list. It always states whether expired options are included, and it uses an
     * explicit MDN when given or the device MDN flag by API level. Device ids are never sent.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun fetchCurrentOptions(oauthToken: OAuthToken,
                                      mdn: String?,
                                      category: String?,
                                      includeExpired: Boolean,
                                      useOta: Boolean): List<SocInfo> {
        // Put some options on the request
        val options = Bundle()

        if (!category.isNullOrEmpty()) {
            options.putString(FILTER_KEY, category)
        }
        // `includeExpired` is converted to the text "true" or "false", matching how the other
        // Boolean options are sent.
        options.putString(INCLUDE_EXPIRED_KEY, includeExpired.toString())
        options.putString(TYPE_KEY, CURRENT_TYPE)

        val apiLevel = sprintServices.clientApiLevel

        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            options.putBoolean("smf_use_ota", true)
        }

        // Without an MDN, level 3 and up send the "_req" MDN flag, level 2 the older flag, and
        // lower levels throw.
        if (mdn.isNullOrEmpty()) {
            when {
                apiLevel >= 3 -> {
                    options.putBoolean("smf_use_cdma_mdn_req", true)
                }
                apiLevel >= 2 -> {
                    options.putBoolean("smf_use_cdma_mdn", true)
                }
                else -> {
                    throw GenericErrorException(ErrorResponse("invalid_client"))
                }
            }
        } else {
            options.putString("mdn", mdn)
        }


        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            options.putInt("smf_subscription_id", subscriptionId)
        }

        // Type "current" alone separates this request from `fetchAvailableOptions` on the same
        // path.
        val response = sprintServices.request(oauthToken, 0,
                "/smf/2.0/subscribers/options", options)

        // Make sure we got a response
        return if (response == null || !response.has("data")) {
            s.a.a.a_4.c("getCurrentOptions(): Failed to retrieve a response back from the client")
            emptyList()
        } else {
            val currentOptionsListArray = response.optJSONArray("data") ?: return emptyList()
            val returnSocList: MutableList<SocInfo> = mutableListOf()

            for (i in 0 until currentOptionsListArray.length()) {
                val socInfoJsonObj = currentOptionsListArray.optJSONObject(i)
                returnSocList.add(SocInfoImpl.fromJsonObject(socInfoJsonObj))
            }

            returnSocList
        }
    }

    /**
     * Shared body of every option removal, the counterpart of `sendOptionAdd`. Expiration and
     * billing-cycle values are written only when non-null. The request goes with method code 1 or
     * 2 to "/smf/2.0/subscribers/options/remove", and the "data" object is parsed into a
     * `SocOrderResult`.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun sendOptionRemove(oauthToken: OAuthToken,
                                 mdn: String?,
                                 option: String,
                                 expirationDateInMillis: Long?,
                                 nextBillingCycle: Boolean?,
                                 useOta: Boolean): SocOrderResult? {
        // An empty option returns null before any request is made.
        if (option.isEmpty()) {
            s.a.a.a_4.a("removeOption(): Failed to provide an option")
            return null
        }

        // Assemble the request body
        val body = Bundle().apply {
            putString(SOC_KEY, option)
        }

        if (expirationDateInMillis != null) {
            // Expiration date was provided, so we set it
            body.putString(EXPIRE_DATE_KEY, expirationDateInMillis.toString())
        }

        if (nextBillingCycle != null) {
            // Next billing cycle option was provided, so we add it
            body.putString(NEXT_BILL_CYCLE_KEY, nextBillingCycle.toString())
        }

        // Unlike `sendOptionAdd`, the level is read once here and reused for the OTA, MDN and
        // subscription checks.
        val apiLevel = sprintServices.clientApiLevel

        if (useOta && apiLevel >= 6) {
            // Add the value to use ota in body
            body.putBoolean("smf_use_ota", true)
        }

        // An explicit MDN skips the level requirement; without one, level 2 or more is needed.
        if (mdn.isNullOrEmpty()) {
            when {
                apiLevel >= 3 -> {
                    body.putBoolean("smf_use_cdma_mdn_req", true)
                }
                apiLevel >= 2 -> {
                    body.putBoolean("smf_use_cdma_mdn", true)
                }
                else -> {
                    throw GenericErrorException(ErrorResponse("invalid_client"))
                }
            }
        } else {
            body.putString("mdn", mdn)
        }

        // Pass down the subscription id if set
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        val method = if (apiLevel >= 4) {
            1
        } else {
            2
        }

        // Example: level 5 sends method code 1 to ".../options/remove"; level 3 sends code 2.
        val response = sprintServices.request(oauthToken, method,
                "/smf/2.0/subscribers/options/remove", body)

        // Make sure we got a response
        if (response == null || !response.has("data")) {
            s.a.a.a_4.c("removeOption(): Failed to retrieve a response back from the client")
            return null
        } else {
            // A missing "data" object gives null; otherwise the parsed order result is returned.
            val socOrderResultJsonObj = response.remove("data") as JSONObject?

            return if (socOrderResultJsonObj == null) {
                null
            } else {
                SocOrderResultImpl.fromJsonObject(socOrderResultJsonObj)
            }
        }
    }


    /**
     * Adds a SOC for the device's own MDN with fixed method code 1 on
     * "/smf/2.0/subscribers/socs/add". It returns false only for an empty option; once the request
     * returns without throwing it returns true, without reading the response.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun sendSocAdd(oauthToken: OAuthToken, option: String, nextBillingCycle: Boolean?, effectiveDateInMillis: Long?): Boolean {
        if (option.isEmpty()) {
            s.a.a.a_4.a("addSoc(): Failed to provide an option")
            return false
        }

        // Assemble the request body
        val body = Bundle().apply {
            putString(SOC_KEY, option)
        }

        if (nextBillingCycle != null) {
            body.putString(NEXT_BILL_CYCLE_KEY, nextBillingCycle.toString())
        }

        if (effectiveDateInMillis != null) {
            body.putString(EFFECTIVE_DATE_KEY, effectiveDateInMillis.toString())
        }

        val apiLevel = sprintServices.clientApiLevel

        // No MDN parameter exists, so a platform MDN flag is always added; below level 2 the call
        // throws.
        when {
            apiLevel >= 3 -> {
                body.putBoolean("smf_use_cdma_mdn_req", true)
            }
            apiLevel >= 2 -> {
                body.putBoolean("smf_use_cdma_mdn", true)
            }
            else -> {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        }

        // This subscription check comes after the MDN flags, so a level-1 client throws at the
        // flag step first.
        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        // The response is discarded, so true does not depend on what the server returned.
        sprintServices.request(oauthToken, 1,
                "/smf/2.0/subscribers/socs/add", body)

        return true
    }

    /**
     * Removes a SOC for the device's own MDN with fixed method code 1 on
     * "/smf/2.0/subscribers/socs/remove". The timing keys are written only when non-null, and the
     * method returns true once the request returns.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class, ClientException::class)
    private fun sendSocRemove(oauthToken: OAuthToken, option: String, expirationDateInMillis: Long?, nextBillingCycle: Boolean?): Boolean {
        if (option.isEmpty()) {
            s.a.a.a_4.a("removeSoc(): Failed to provide an option")
            return false
        }

        // Assemble the request body
        val body = Bundle().apply {
            putString(SOC_KEY, option)
        }

        if (expirationDateInMillis != null) {
            // Expiration date was provided, so we set it
            body.putString(EXPIRE_DATE_KEY, expirationDateInMillis.toString())
        }

        if (nextBillingCycle != null) {
            // Next billing cycle option was provided, so we add it
            body.putString(NEXT_BILL_CYCLE_KEY, nextBillingCycle.toString())
        }

        val apiLevel = sprintServices.clientApiLevel

        // The same level rules as `sendSocAdd` apply: "_req" flag from level 3, the older flag at
        // level 2, otherwise "invalid_client".
        when {
            apiLevel >= 3 -> {
                body.putBoolean("smf_use_cdma_mdn_req", true)
            }
            apiLevel >= 2 -> {
                body.putBoolean("smf_use_cdma_mdn", true)
            }
            else -> {
                throw GenericErrorException(ErrorResponse("invalid_client"))
            }
        }

        if (apiLevel < 18 && subscriptionId != null) {
            throw GenericErrorException(ErrorResponse("invalid_client"))
        } else if (subscriptionId != null) {
            // Add subscription id to body
            body.putInt("smf_subscription_id", subscriptionId)
        }

        // The result of the request is not inspected; only exceptions stop the true result.
        sprintServices.request(oauthToken, 1,
                "/smf/2.0/subscribers/socs/remove", body)

        return true
    }

    /**
     * Stores a cross-provisioned status in the local cache through `local(107)`, keyed by the
     * token's JSON text, with the value as a decimal string. It is called only at level 16 and up,
     * after a fresh status has been worked out.
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class)
    private fun reportXpValue(oauthToken: OAuthToken, xpValue: Int) {
        // Add the xp value to the cache
        val cacheOptions = Bundle().apply {
            putString("smf_oauth_token", oauthToken.toJsonString())
            putString("smf_xp", xpValue.toString())
        }

        // Store it through the local service
        sprintServices.local(107, cacheOptions)
    }

    /**
     * Stores the subscriber id through `local(109)` with the token's JSON text. A null id is sent
     * as is, and `getSubscriberId` later treats an empty cached value as a miss.
     */
    @Throws(GenericErrorException::class, MissingParameterException::class, RecoverableAuthException::class, UnrecoverableAuthException::class)
    private fun reportSubscriberId(oauthToken: OAuthToken, subIdResult: String?) {
        sprintServices.local(109, Bundle().apply {
            putString("smf_oauth_token", oauthToken.toJsonString())
            putString("smf_sub_id", subIdResult)
        })
    }
}
