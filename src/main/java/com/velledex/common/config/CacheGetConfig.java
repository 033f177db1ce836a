package com.velledex.common.config;

/**
 * A GET cache rule. GETs carry no body, so matching uses the URL and headers only.
 */
public class CacheGetConfig extends CachedRequestConfig
{
    private static final long serialVersionUID = 1L;

    public boolean isMatch(boolean isIgnoreCase, String url, String headers)
    {
        return isMatch(isIgnoreCase, url, headers, null);
    }
}
