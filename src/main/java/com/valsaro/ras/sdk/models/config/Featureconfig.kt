/*
 * Groups feature settings into one immutable value: two Int fields, many String switches and a
 * nested Remconfig, all required and non-null.
 */
package com.valsaro.ras.sdk.models.config

/**
 * The switches are typed as Strings rather than Booleans, so each keeps its text as given.
 */
data class Featureconfig(
    val dat_refresh_rate_in_hours: Int,
    val enable_bio: String,
    val enable_face: String,
    val enable_fallback: String,
    val enable_fingerprint: String,
    val enable_forgotpassword: String,
    val enable_multi_carrier_token: String,
    val always_send_push: String,
    val enable_push_update: String,
    val enable_notme: String,
    val enable_shape: String,
    val enable_signup: String,
    val enable_stayloggedin: String,
    val enable_unauthorizedpayment: String,
    val popTokenTTL: Int,
    val remconfig: Remconfig
)
