/*
 * Sends the push-registration JSON as a signed POST, with the signature computed over the exact
 * body that is sent.
 */
package com.valsaro.datsdk.internal.updatepushinfo

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl

import kotlinx.coroutines.runBlocking

import okhttp3.Response

object UpdatePushHttp {

    @JvmStatic
    @Throws(ASDKException::class, InterruptedException::class)
    fun sendUpdatePush(datToken: String, postBody: String, url: String, authorization: String): Response?{
        // forward slashes are escaped in the body that gets signed and sent
        val geneChar = "/"
        val esChar = "\\/"
        // Example: a/b becomes a\/b. The escaped text is both signed and posted, so signature and
        // payload match.
        val escapedBody = postBody.replace(geneChar, esChar, false)
        val headers = HashMap<String,String>()
        headers["Accept"] = "application/json"
        headers["content-type"] = "application/json; charset=utf-8"
        headers["x-originator"] = datToken
        headers["authorization"] = authorization
        // runBlocking holds the calling thread until signing completes, and the four headers set
        // above are passed to the signer.
        headers["x-authorization"] = runBlocking {
            PopSigningImpl().signPostWithPopWithBase64(headers, escapedBody)
        }

        // May return null, and the caller treats null and any non-200 code as failure.
        return NetworkCallable<Response>()
                .applyHeaders(headers)
                .applyUrl(url)
                .applyRequestMethod("POST")
                .applyPayload(escapedBody)
                .applyNumberOfRetries(2)
                .call() as Response?
    }
}
