/*
 * Declares the suspending operations of an agent: clearing all stored Dat values, fetching several
 * kinds of Dat, and fetching a network authentication Token; getDat and getAKADat default
 * forceRefresh to false.
 */
package com.valsaro.datsdk.dat

import androidx.annotation.Keep
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthRequestConfig

@Keep
interface DatAgent {

    suspend fun clearAllDats()

    suspend fun getDat(forceRefresh: Boolean = false): Dat

    suspend fun getEDat(): Dat

    suspend fun getNetworkAuthenticationToken(networkAuthRequestConfig: NetworkAuthRequestConfig): Token

    suspend fun getNetworkDAT(): Dat

    suspend fun getLDat(): Dat

    suspend fun getAKADat(forceRefresh: Boolean = false): Dat

}
