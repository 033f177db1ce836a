/*
 * Holds one action record: its action name, the available, ineligible, unregistered and preferred
 * auth methods, devices, email and its status, phone numbers, security questions, registrations,
 * and a reason code with description.
 */
package com.valsaro.ras.sdk.models.authtoken

/**
 * Every property is non-null and has no default, so each must be given on construction; property
 * names keep the snake_case spelling they have.
 */
data class Action(
    val action: String,
    val auth_methods: List<String>,
    val auth_methods_details: AuthMethodsDetails,
    val devices: List<String>,
    val email: String,
    val email_status: String,
    val ineligible_auth_methods: List<String>,
    val msisdns: List<Msisdn>,
    val msisdns_sms_temp_pin: List<MsisdnsSmsTempPinX>,
    val msisdns_ssn_4: List<MsisdnsSsn4X>,
    val number_security_answers: Int,
    val pin_lastupdatedtimestamp: String,
    val reason_code: String,
    val reason_description: String,
    val registrations: List<Registration>,
    val security_questions: List<SecurityQuestion>,
    val unregistered_auth_methods: List<String>,
    val user_preferred_auth_methods: List<String>
)
