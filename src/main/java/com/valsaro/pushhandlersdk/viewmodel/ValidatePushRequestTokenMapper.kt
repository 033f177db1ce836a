package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.datsdk.dat.model.DatResponse

// Maps a DAT response from the DAT provider into the DAT token string used
// to authenticate validate-push-request.
internal object ValidatePushRequestTokenMapper : Function1<DatResponse, String?> {
    /**
     * Returns the token unchanged.
     */
    override fun invoke(datResponse: DatResponse): String? = datResponse.datToken
}
