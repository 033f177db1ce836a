package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import kotlinx.android.parcel.Parcelize

/**
 * The output object for launching Actions
 *
 * @param authCodeResponse - If 2FA Success
 * @param accessTokenResponse - If finally, got AccessToken
 * @param exception - If any exceptions, failed to obtain AuthCode/AccessToken
 */
@Keep
@Parcelize
data class ActionsResult(
    val authCodeResponse: AuthCodeResponse? = null,
    val accessTokenResponse: AccessTokenResponse? = null,
    val exception: ASDKException? = null,
) : Parcelable
