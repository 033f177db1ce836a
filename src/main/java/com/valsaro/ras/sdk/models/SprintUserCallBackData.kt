package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import sprint.SprintUrls

/**
 * statusCode defaults to 0, but callers must always pass sprintUrls, even if null.
 */
@Keep
/**
 * Represents the data structure for a user callback in the Sprint user flow.
 *
 * @property statusCode The status code of the callback.
 * @property sprintUrls The wrapper around the URLs for the Sprint user flow, if any.
 *
 * @see SprintUrls
 */
data class SprintUserCallBackData(
    val statusCode:Int =0,
    val sprintUrls: SprintUrls?
)
