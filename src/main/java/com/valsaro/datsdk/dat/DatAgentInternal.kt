package com.valsaro.datsdk.dat

import androidx.annotation.Keep
import com.valsaro.datsdk.dat.model.DatResponse
import operations.AsdkOperation

/**
 * The SDK's own view of the DAT agent: what [DatAgent] offers plus the calls the other SDK parts
 * (login screens, network auth, the ASDK facade) make on it.
 */
@Keep
interface DatAgentInternal : DatAgent {

    /** The transaction id this agent sends with its requests. */
    fun getDatTransId(): String

    /**
     * The AKA DAT first (cached, else fetched), then the LDAT (cached, else fetched); emits one
     * [DatResponse].
     */
    fun getDatWithPriorityFlagsObservable(): AsdkOperation<DatResponse>

    /** The AKA DAT requested for [clientId]'s network authentication. */
    suspend fun getAKADatForNetworkAuth(clientId: String, forceRefresh: Boolean): Dat
}
