package com.valsaro.popsigning;

import android.content.Context;

import java.net.HttpURLConnection;
import java.security.PrivateKey;
import java.util.Map;

/**
 * Produces PoP tokens for HTTP requests; each method returns the token and leaves sending the
 * request to the caller. Overloads differ in how the request is passed (a URL and header map, or
 * an HttpURLConnection) and in whether the HTTP method goes into the signed headers.
 */
public interface PopAgent {

    /**
     * Signs a GET identified by its URL. The headers map should hold the same headers the
     * request will send.
     */
    String signGetWithPop(String url, Map<String, String> headers) throws Exception;

    /**
     * Like the two-argument GET form, but signs with forcePrivateKey instead of the agent's own
     * key.
     */
    String signGetWithPop(String url, Map<String, String> headers, Context context, PrivateKey forcePrivateKey) throws Exception;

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
     * includeMethod sets whether the HTTP method goes into the signed headers.
     */
    String signGetWithPopWithBase64(String url, Map<String, String> headers, boolean includeMethod) throws Exception;

    String signGetWithPopWithBase64(String url, Map<String, String> headers) throws Exception;

    String signPostWithPopWithBase64(Map<String, String> headers, String payload) throws Exception;

    String signPostWithPopWithBase64(Map<String, String> headers, String payload, boolean includeMethod) throws Exception;

    /**
     * The only PUT signer; it comes only in the form that takes the HTTP-method flag.
     */
    String signPutWithPopWithBase64(Map<String, String> headers, String payload, boolean includeMethod) throws Exception;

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
     * @param includeMethod whether the HTTP method is included in the signed headers
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signGetWithPopWithBase64(HttpURLConnection con, boolean includeMethod) throws Exception;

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
     * @param includeMethod whether the HTTP method is included in the signed headers
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signPostWithPopWithBase64(HttpURLConnection con, String body, boolean includeMethod) throws Exception;

    /**
     * Sign DELETE request with pop token
     * @param url request url as String
     * @param headers all the headers as a Map
     * @param includeMethod whether the HTTP method is included in the signed headers
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signDeleteWithPopWithBase64(String url, Map<String, String> headers, boolean includeMethod) throws Exception;

    /**
     * Sign DELETE request with pop token
     * @param headers all the headers as a Map
     * @param payload request body as String
     * @param includeMethod whether the HTTP method is included in the signed headers
     * @return the PoP token
     * @throws Exception exceptions
     */
    String signDeleteWithPopWithBase64(Map<String, String> headers, String payload, boolean includeMethod) throws Exception;
}
