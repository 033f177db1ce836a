/*
 * Configures cache lookup: which request header names are filtered and how many session accounts
 * are allowed. The header list starts with a fixed set of connection, caching, cookie and
 * authorization header names plus two literal names. validate() lower-cases that list in place.
 */
package com.velledex.common.config;

import app.headers.Headers2;

public class CacheLookupConfig implements MoboConfigBase
{
    private static final long serialVersionUID = -7849806664191771515L;

    private String[] _filteredHeaders = {
            Headers2.HeaderName.USER_AGENT.toString(),
            Headers2.HeaderName.HOST.toString(),
            Headers2.HeaderName.CONNECTION.toString(),
            Headers2.HeaderName.KEEP_ALIVE.toString(),
            Headers2.HeaderName.PROXY_AUTHENTICATE.toString(),
            Headers2.HeaderName.PROXY_AUTHORIZATION.toString(),
            Headers2.HeaderName.TE.toString(),
            Headers2.HeaderName.TRAILERS.toString(),
            Headers2.HeaderName.TRANSFER_ENCODING.toString(),
            Headers2.HeaderName.UPGRADE.toString(),
            Headers2.HeaderName.CACHE_CONTROL.toString(),
            Headers2.HeaderName.COOKIE.toString(),
            Headers2.HeaderName.DATE.toString(),
            Headers2.HeaderName.REFERER.toString(),
            Headers2.HeaderName.IF_MODIFIED_SINCE.toString(),
            Headers2.HeaderName.IF_NONE_MATCH.toString(),
            Headers2.HeaderName.TRANSLATE.toString(),
            Headers2.HeaderName.WWW_AUTHENTICATE.toString(),
            Headers2.HeaderName.AUTHORIZATION.toString(), 
            Headers2.HeaderName.X_OFFICE_VERSION.toString(),
            Headers2.HeaderName.DNT.toString(),
            "x-requested-with",
            "cookie2"
    };

    /**
     * Zero is the default and means no limit, as isUnlimitedSessionAccounts shows; any other value
     * is returned as is.
     */
    private int maxSessionAccounts = 0;
    
    /**
     * Returns the live array, so the lower-casing done by validate() is visible to every holder of
     * it.
     */
    public String[] getFilteredHeaders()
    {
        return _filteredHeaders;
    }
    
    public int getMaxSessionAccounts()
    {
        return maxSessionAccounts;
    }
    
    public boolean isUnlimitedSessionAccounts()
    {
        return maxSessionAccounts == 0;
    }

    /**
     * Stores the caller's array without copying it, and validate() later rewrites that array
     * itself.
     */
    public void setFilteredHeaders(String[] filteredHeaders)
    {
        this._filteredHeaders = filteredHeaders;
    }
    
    public void setMaxSessionAccounts(int maxSessionAccounts)
    {
        this.maxSessionAccounts = maxSessionAccounts;
    }
    
    @Override
    public void validate() throws IllegalArgumentException
    {
        if (_filteredHeaders != null)
        {
            // Every entry must be non-null, or toLowerCase throws NullPointerException; a null
            // array is skipped.
            for (int i = 0; i < _filteredHeaders.length; i++)
                _filteredHeaders[i] = _filteredHeaders[i].toLowerCase();
        }
    }

}
