package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

// Maps a DAT response into the DAT token string used for the Bio auth-code request.
internal object AuthorizeAuthCodeBioDatTokenMapper : Function1<DatResponse, String?> {
    override fun invoke(datResponse: DatResponse): String? {
        val datToken = datResponse.datToken
        AsdkLog.d("Dat token received")
        // Only the fact that a token arrived is logged, never its value.
        return datToken
    }
}
