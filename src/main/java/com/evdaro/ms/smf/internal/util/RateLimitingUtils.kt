package com.evdaro.ms.smf.internal.util

import android.content.Context
import com.evdaro.ms.smf.PublicPreferences
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.database.DatabaseHelper
import com.evdaro.ms.smf.internal.database.model.Bucket
import com.evdaro.ms.smf.internal.database.model.BucketDefault
import org.json.JSONException
import org.json.JSONObject
import s.a.a
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Fallbacks used only when no default row exists: 100 units, one unit back every 60000 ms.
 */
private const val defaultMaxAmount = 100L
private const val defaultRefillTime = 60000L
private const val defaultRefillAmount = 1L
private const val maxAmountKey = "maxAmount"
private const val refillTimeKey = "refillTime"
private const val refillAmountKey = "refillAmount"

/**
 * Ignore rate limiting restrictions in [PublicPreferences]
 */
fun disableRateLimitingIfNecessary(preferences: PublicPreferences): Boolean {
    val limitingIsOn = preferences.isRateLimitingEnabled
    if (limitingIsOn) {
        a.a("disableRateLimitingIfNecessary(): turning rate limiting off")
        preferences.setRateLimiting(false)
    } else
        a.a("disableRateLimitingIfNecessary(): rate limiting already off")

    return limitingIsOn
}

/**
 * Enforce rate limiting preferences in [PublicPreferences]
 */
fun enableRateLimitingIfNecessary(preferences: PublicPreferences): Boolean {
    val limitingOff = !preferences.isRateLimitingEnabled
    if (limitingOff) {
        a.a("enableRateLimitingIfNecessary(): turning rate limiting on")
        preferences.setRateLimiting(true)
    } else
        a.a("enableRateLimitingIfNecessary(): rate limiting already on")

    return limitingOff
}

/**
 * Reads whether rate limiting is enabled in [PublicPreferences]
 */
fun isRateLimitingEnabled(preferences: PublicPreferences): Boolean {
    a.a("isRateLimitingEnabled(): checking shared preference")
    return preferences.isRateLimitingEnabled
}

/**
 * Checks current state of Bucket and applies leaky bucket overflow logic if there is an error. If
 * there is no error then the method updates the Bucket in the database and returns the amount of
 * remaining data in the bucket.
 *
 * @return amount of remaining data in the bucket
 */
@Synchronized
@Throws(GenericErrorException::class)
fun limitIfNecessary(context: Context): Long {

    val dbH = DatabaseHelper.get(context)
    val currentTime = System.currentTimeMillis()
    a.a("current time: %s", currentTime)

    /* load bucket from database; if none was found then create a new one */
    var bucket = dbH.bucket
    if (bucket == null) {
        bucket = Bucket()
        a.a("limitIfNecessary(): no bucket creating new bucket")
        /* get the default settings (or create it) */
        val defaults = dbH.bucketDefault ?: BucketDefault().apply {
            a.a("limitIfNecessary(): no default bucket creating new bucket")
            maxAmount = defaultMaxAmount
            refillAmount = defaultRefillAmount
            refillTime = defaultRefillTime
        }
        /* initialize the settings and commit the new bucket to db */
        bucket.maxAmount = defaults.maxAmount
        bucket.refillAmount = defaults.refillAmount
        bucket.refillTime = defaults.refillTime
        bucket.bucketValue = defaults.maxAmount /* initially the bucket should be full */
        // A new bucket starts full and timestamped now, so the refill below adds nothing on its
        // first use.
        bucket.lastUpdate = currentTime
        val rowId = dbH.createBucket(bucket)
        a.a("limitIfNecessary(): created bucket with row id %s", rowId)
        // A negative row id means the insert failed; -1 is returned without taking a unit and
        // nothing else is written.
        if (rowId < 0) {
            return -1
        }
    }

    /* compute the number of refills */
    val refillCount = floor(((currentTime - bucket.lastUpdate) / (bucket.refillTime)).toDouble()).roundToLong()
    // Refills are capped at maxAmount, so idle time never banks more than a full bucket: value 98,
    // refillAmount 1, count 5 gives 100, not 103.
    bucket.bucketValue = min(bucket.maxAmount, (bucket.bucketValue + bucket.refillAmount * refillCount))
    // Advancing lastUpdate by whole periods, not to currentTime, keeps the leftover fraction so
    // the next call can still complete that period; in the example lastUpdate moves 120000 ms
    // forward.
    bucket.lastUpdate = min(currentTime, (bucket.lastUpdate + bucket.refillTime * refillCount))
    a.a("limitIfNecessary(): refill count %s", refillCount)
    a.a("limitIfNecessary(): bucket value %s", bucket.bucketValue)
    a.a("limitIfNecessary(): last update %s", bucket.lastUpdate)

    // The check runs after refilling, so a caller that has waited at least one period gets a unit
    // even if the stored value was zero.
    if (bucket.bucketValue < 1) { // the bucket is empty
        a.a("bucket is empty, throwing error")
        throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(7, "rate_limit"))
    }
    // The unit is only stored by the update below; the result of updateBucket is logged, not
    // checked.
    bucket.bucketValue -= 1 // take an unit from the bucket
    bucket.bucketValue

    a.a("limitIfNecessary(): number of rows updated=%s",
            dbH.updateBucket(bucket))
    a.a("limitIfNecessary(): updated bucket value=%s",
            bucket.bucketValue)
    a.a("limitIfNecessary(): updated bucket lastUpdate=%s",
            bucket.lastUpdate)
    return bucket.bucketValue
}

/**
 * Checks current default bucket values and replaces them if they are different from
 * incoming bucketDefault settings.
 */
fun updateDefaultIfNecessary(context: Context, jsonBucketDefault: JSONObject?) {
    val dbH = DatabaseHelper.get(context)
    // A null settings object removes both the defaults and the live bucket; the next
    // limitIfNecessary then rebuilds from the built-in constants.
    if (jsonBucketDefault == null) { // there are no rate limiting settings, so just clear buckets
        a.a("updateDefaultIfNecessary(): clear buckets")
        dbH.deleteBucketDefault()
        dbH.deleteBucket()
        return
    }

    val bd = BucketDefault()
    try {
        val temp1 = jsonBucketDefault.getLong(maxAmountKey)
        bd.maxAmount = temp1

        val temp2 = jsonBucketDefault.getLong(refillTimeKey)
        bd.refillTime = temp2

        val temp3 = jsonBucketDefault.getLong(refillAmountKey)
        bd.refillAmount = temp3

        a.a("updateDefaultIfNecessary(): max amount=%s", bd.maxAmount)
        a.a("updateDefaultIfNecessary(): refill time=%s", bd.refillTime)
        a.a("updateDefaultIfNecessary(): refill amount=%s", bd.refillAmount)
    } catch (e: JSONException) {
        a.d(e, "updateDefaultIfNecessary(): unable to parse JSON")
        return
    }

    val defaultBucket = dbH.bucketDefault
    if (defaultBucket == null) { // need to create the default bucket
        a.a("updateDefaultIfNecessary(): create default bucket")
        val rowNumber = dbH.createBucketDefault(bd)
        a.a("new row %s", rowNumber)
        a.a("db result maxAmount %s", dbH.bucketDefault?.maxAmount)
        /* delete bucket since we now have new default bucket settings */
        dbH.deleteBucket()
        return
    }
    /* default bucket already exits so compare with incoming values and replace if needed */
    if (bd.maxAmount == defaultBucket.maxAmount &&
            bd.refillAmount == defaultBucket.refillAmount &&
            bd.refillTime == defaultBucket.refillTime) {
        a.a("updateDefaultIfNecessary(): bucket matches so don't update")
        return
    }

    dbH.deleteBucketDefault()
    dbH.createBucketDefault(bd)
    a.a("updateDefaultIfNecessary(): updated default bucket")
    /* delete bucket since we now have new default bucket settings */
    dbH.deleteBucket()
    a.a("updateDefaultIfNecessary(): deleted bucket")
}
