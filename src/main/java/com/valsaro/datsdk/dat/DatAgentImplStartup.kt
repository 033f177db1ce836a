/*
 * Fetches the LDat, then the AKADat without forcing a refresh, discarding both results.
 */
package com.valsaro.datsdk.dat

suspend fun DatAgentImpl.loadInitialDats() {
    getLDat()
    getAKADat(forceRefresh = false)
}
