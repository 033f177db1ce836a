/*
 * Groups twenty-three per-method detail objects into one immutable value, each method held by its
 * own separate type so they stay distinct.
 */
package com.valsaro.ras.sdk.models.authtoken

/**
 * No property is nullable or defaulted, so every method's details must be supplied on
 * construction; copy() changes one field.
 */
data class AuthMethodsDetails(
    val ban_pin: BanPin,
    val bypass1fa: Bypass1fa,
    val bypass2fa: Bypass2fa,
    val dat: Dat,
    val email_temp_pin: EmailTempPin,
    val face: Face,
    val fpt: Fpt,
    val hwk: Hwk,
    val pin: Pin,
    val push_bio: PushBio,
    val push_bio_1fa: PushBio1fa,
    val push_bio_1fa_2fa: PushBio1fa2fa,
    val push_temp_pin: PushTempPin,
    val refresh: Refresh,
    val refresh_2fa: Refresh2fa,
    val rf: Rf,
    val security_question: SecurityQuestion,
    val signup: Signup,
    val sms_temp_pin: SmsTempPin,
    val ssn_4: Ssn4,
    val tax_id: TaxId,
    val temp_pin: TempPin,
    val tenant_password: TenantPassword
)
