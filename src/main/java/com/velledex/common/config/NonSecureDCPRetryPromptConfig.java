/*
 * Holds an optional prompt page config and a list of request matchers, and returns the prompt only
 * when some matcher accepts a request's URL, headers and body. Validation checks every matcher and
 * requires promptHtml only once matchers are configured. Rendering is passed on to the prompt
 * config.
 */
package com.velledex.common.config;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

import java.text.ParseException;

public class NonSecureDCPRetryPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 4754829975971250736L;
    private NonSecureDCPRetryPromptHtmlConfig promptHtml;
    private RequestMatcherConfig[] retryableRequests;

    public NonSecureDCPRetryPromptHtmlConfig getPromptHtml() {
        return promptHtml;
    }

    /**
     * Scans the matchers in order and returns promptHtml on the first match. It returns null when
     * either field is unset or nothing matches. A null callback passes null headers and body to
     * each matcher.
     */
    public NonSecureDCPRetryPromptHtmlConfig getPromptHtmlForRequest(String url, ConnectionCallback connectionCallback) {
        if (retryableRequests == null || promptHtml == null) {
            return null;
        }
        for (RequestMatcherConfig retryableRequest : retryableRequests) {
            if (retryableRequest.isMatch(true, url, connectionCallback == null ? null : connectionCallback.getHeaderString(), connectionCallback == null ? null : connectionCallback.getBodyText())) {
                return promptHtml;
            }
        }
        return null;
    }

    public RequestMatcherConfig[] getRetryableRequests() {
        return retryableRequests;
    }

    public void setPromptHtml(NonSecureDCPRetryPromptHtmlConfig promptHtml) {
        this.promptHtml = promptHtml;
    }

    public void setRetryableRequests(RequestMatcherConfig[] retryableRequests) {
        // Copies the array so later edits to the caller's array do not change this config; a null
        // argument throws NullPointerException.
        this.retryableRequests = retryableRequests.clone();
    }

    @Override
    public void validate() {
        if (retryableRequests != null) {
            for (RequestMatcherConfig retryableRequest : retryableRequests) {
                retryableRequest.validate();
            }
        } else {
            // With no matchers the prompt can never be selected, so a missing promptHtml is
            // accepted.
            return;
        }
        // Assigned to its base type so the shared cached-response validation runs.
        CacheResponseConfig cacheResponseConfig = promptHtml;
        if (cacheResponseConfig == null) {
            throw new IllegalArgumentException("promptHtml must be configured");
        } else {
            cacheResponseConfig.validate();
        }
    }

    /**
     * Renders the prompt without checking the matchers; it returns null only when promptHtml is
     * unset.
     */
    public HttpResponse getPromptHtml(String req, ConnectionCallback callback) throws ParseException {
        if (promptHtml == null) {
            return null;
        }
        return promptHtml.getPromptHtml(req, callback);
    }
}
