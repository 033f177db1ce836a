package com.valsaro.commonssdk.utils

import androidx.annotation.Keep

/**
 * The result a flow (login, sign-up, fallback login, forgot password) hands to its listener:
 * an AccessTokenResponse, AuthCodeResponse or SprintUserCallBackData, read back with getResult().
 */
@Keep
class Response(val result: Any?)
