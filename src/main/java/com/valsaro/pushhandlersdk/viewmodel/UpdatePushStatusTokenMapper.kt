package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.datsdk.dat.model.DatResponse

// Maps a DAT response to the raw string token for update-status.
internal object UpdatePushStatusTokenMapper : Function1<DatResponse, String> {
    /**
     * A null token becomes an empty string instead of failing.
     */
    override fun invoke(datResponse: DatResponse): String = datResponse.datToken ?: ""
}
