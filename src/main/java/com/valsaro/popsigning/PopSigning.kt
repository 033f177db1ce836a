/*
 * Declares the signing operations: each suspend method takes either explicit url, headers and
 * body, or an HttpURLConnection, and returns an untyped result. The plain variants accept an
 * optional private key, while the Base64 variants take a doUseHttpMethod flag instead. @Keep stops
 * code shrinking from removing or renaming the interface.
 */
package com.valsaro.popsigning

import androidx.annotation.Keep
import java.net.HttpURLConnection
import java.security.PrivateKey

@Keep
interface PopSigning {

    suspend fun signGetWithPop(
        url: String,
        headers: Map<String, String>,
        privateKey: PrivateKey? = null
    ): Any

    suspend fun signGetWithPop(connection: HttpURLConnection): Any

    suspend fun signPostWithPop(
        headers: Map<String, String>,
        body: String,
        privateKey: PrivateKey? = null
    ): Any

    suspend fun signPostWithPop(connection: HttpURLConnection, body: String): Any

    /**
     * doUseHttpMethod defaults to true for every Base64 variant, so the HTTP method is signed unless
     * the caller opts out.
     */
    suspend fun signGetWithPopWithBase64(url: String, headers: Map<String, String>, doUseHttpMethod: Boolean = true): Any
    suspend fun signGetWithPopWithBase64(connection: HttpURLConnection, doUseHttpMethod: Boolean = true): Any
    suspend fun signPostWithPopWithBase64(headers: Map<String, String>, body: String, doUseHttpMethod: Boolean = true): Any
    suspend fun signPostWithPopWithBase64(connection: HttpURLConnection, body: String, doUseHttpMethod: Boolean = true): Any
    suspend fun signPutWithPopWithBase64(headers: Map<String, String>, body: String, doUseHttpMethod: Boolean = true): Any
    suspend fun signDeleteWithPopWithBase64(url: String, headers: Map<String, String>, doUseHttpMethod: Boolean = true): Any
    /**
     * DELETE has two overloads, one taking a url and one taking a body.
     */
    suspend fun signDeleteWithPopWithBase64(headers: Map<String, String>, body: String, doUseHttpMethod: Boolean = true): Any
    /**
     * Exposes the device public key as a string.
     */
    val devicePublicKeyString: String
}
