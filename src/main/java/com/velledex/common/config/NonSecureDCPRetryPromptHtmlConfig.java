/*
 * Renders a prompt page through the cached-response machinery, feeding it one template variable,
 * BYPASS_COOKIE. Its value is a cookie string built from the configured cookie name and the base
 * domain of the request's Host header.
 */
package com.velledex.common.config;

import com.velledex.web.net.InetHelper;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;
import app.headers.Headers2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig {
    private static final long serialVersionUID = 13674189812428155L;
    private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";
    /**
     * Default cookie name; it can be replaced through setBypassCookieName.
     */
    private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";

    private WriteRequestConfig.ParsedRequestValue[] makeVars(String requestPath, ConnectionCallback cb) {
        List<WriteRequestConfig.ParsedRequestValue> ret = new ArrayList<>();
        ret.add(new WriteRequestConfig.ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, makeCookieValue(cb)));
        return ret.toArray(new WriteRequestConfig.ParsedRequestValue[0]);
    }

    /**
     * For a cookie name N, this yields "N=1;domain=." followed by InetHelper's base domain of the
     * Host value. With no Host header the result is just "N=1". cb must be non-null because
     * getHeaders is called on it.
     */
    private String makeCookieValue(ConnectionCallback cb) {
        StringBuilder builder = new StringBuilder(bypassCookieName);
        builder.append("=1");
        final String host = cb.getHeaders().getFirst(Headers2.HeaderName.HOST);
        if (host != null) {
            String baseDomain = InetHelper.getBaseDomain(host);
            builder.append(";domain=.").append(baseDomain);
        }
        return builder.toString();
    }

    public String getBypassCookieName() {
        return bypassCookieName;
    }

    public HttpResponse getPromptHtml(String req, ConnectionCallback callback) throws ParseException {
        // Variables are set on the shared config before rendering, so setting and rendering
        // are done together under the instance lock.
        synchronized (this) {
            setVars(makeVars(req,callback));
            return getResponse(req, callback, 0);
        }
    }

    public void setBypassCookieName(String bypassCookieName) {
        this.bypassCookieName = bypassCookieName;
    }
}
