package com.valsaro.popsigning;

import android.content.Context;

import java.net.HttpURLConnection;
import java.security.PrivateKey;
import java.util.Map;

/**
 * Produces PoP tokens for HTTP requests; each method returns the token and leaves sending the
 * request to the caller. Overloads differ in how the request is passed (a query string and header
 * map, or an HttpURLConnection) and in whether the public key goes into the token.
 */
public interface PopAgent {

    /**
     * Signs a GET identified by its query string. The headers map should hold the same headers the
     * request will send.
     */
    String signGetWithPop(String query, Map<String, String> headers) throws Exception;

    /**
     * Like the two-argument GET form, but signs with forcePrivateKey instead of the agent's own
     * key.
     */
    String signGetWithPop(String query, Map<String, String> headers, Context context, PrivateKey forcePrivateKey) throws Exception;

    /**
     * Signs a POST; the payload is the body string that the request will send.
     */
    String signPostWithPop(Map<String, String> headers, String payload) throws Exception;

    /**
     * Like the two-argument POST form, but signs with forcePrivateKey instead of the agent's own
     * key.
     */
    String signPostWithPop(Map<String, String> headers, String payload, Context context, PrivateKey forcePrivateKey) throws Exception;

    /**
     * includeBase64 sets whether the Base64 public key goes into the token.
     */
    String signGetWithPopWithBase64(String query, Map<String, String> headers, boolean includeBase64) throws Exception;

    String signGetWithPopWithBase64(String query, Map<String, String> headers) throws Exception;

    String signPostWithPopWithBase64(Map<String, String> headers, String payload) throws Exception;

    String signPostWithPopWithBase64(Map<String, String> headers, String payload, boolean includeBase64) throws Exception;

    /**
     * The only PUT signer; it comes only in the form that takes the Base64 public-key flag.
     */
    String signPutWithPopWithBase64(Map<String, String> headers, String payload, boolean includeBase64) throws Exception;

    /**
     * Sign HttpUrlConnection GET request with pop token
     * @param con Get connection
     * @param context context
     * @return the pop token
     * @throws Exception exceptions
     */
    String signGetWithPop(HttpURLConnection con, Context context) throws Exception;

    /**
     * Sign HttpUrlConnection GET request with pop token
     * @param con Get connection
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signGetWithPopWithBase64(HttpURLConnection con) throws Exception;

    /**
     * Sign HttpUrlConnection GET request with pop token
     * @param con Get connection
     * @param publicKeyInBase64 whether the public key is included in Base64
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signGetWithPopWithBase64(HttpURLConnection con, boolean publicKeyInBase64) throws Exception;

    /**
     * Sign HttpUrlConnection POST request with pop token
     * @param con POST connection
     * @param body The post body as String
     * @param context context
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signPostWithPop(HttpURLConnection con, String body, Context context) throws Exception;

    /**
     * Sign HttpUrlConnection POST request with pop token
     * @param con POST connection
     * @param body The post body as String
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signPostWithPopWithBase64(HttpURLConnection con, String body) throws Exception;

    /**
     * Sign HttpUrlConnection POST request with pop token
     * @param con POST connection
     * @param body The post body as String
     * @param publicKeyInBase64 whether the public key is included in Base64
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signPostWithPopWithBase64(HttpURLConnection con, String body, boolean publicKeyInBase64) throws Exception;

    /**
     * Sign DELETE request with pop token
     * @param query request url as String
     * @param headers all the headers as a Map
     * @param includePublicKey whether the public key is included
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signDeleteWithPopWithBase64(String query, Map<String, String> headers, boolean includePublicKey) throws Exception;

    /**
     * Sign DELETE request with pop token
     * @param headers all the headers as a Map
     * @param query request url as String
     * @param includePublicKey whether the public key is included
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signDeleteWithPopWithBase64(Map<String, String> headers, String query, boolean includePublicKey) throws Exception;
}
