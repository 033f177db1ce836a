/*
 * Holds a second, flat group of String switches, which Featureconfig nests as its remconfig field.
 */
package com.valsaro.ras.sdk.models.config

/**
 * Every field is required, and data-class equality compares all thirteen.
 */
data class Remconfig(
    val enable_accesstoken: String,
    val enable_authcode: String,
    val enable_biopush: String,
    val enable_configservice: String,
    val enable_datcertificate: String,
    val enable_dattoken: String,
    val enable_firstname: String,
    val enable_logout: String,
    val enable_nseemail: String,
    val enable_profilemanager: String,
    val enable_setbioenabled: String,
    val enable_updateprofile: String,
    val enable_userprofile: String
)
