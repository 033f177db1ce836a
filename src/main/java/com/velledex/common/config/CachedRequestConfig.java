/*
 * Extends the inherited request filter with per-request cache settings: a maximum age, a
 * commit-on-close flag, replacement values, canned not-found and offline responses, and
 * server-response matchers. Optional settings are held as nullable objects, and their getters
 * throw NotFoundException while unset, so callers can tell an unconfigured setting from a real
 * value. validate() runs the inherited checks first and then cascades to each nested config that
 * is present.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.utilities.exceptions.NotFoundException;

public class CachedRequestConfig extends CachedRequestFilterConfig
{
    public static final long MINFRESHTIME_UNSPECIFIED = -1;
    
    private static final long serialVersionUID = 8109452654434732219L;

    /**
     * Boxed so that there are three states: unset, true and false; once the setter has run, the
     * field cannot return to unset.
     */
    private Boolean _alwaysCommitOnClose = null;
    
    private ReplacementValuesConfig[] _replacements = null;
    
    private boolean clearFreshnessWindow = false;
    /**
     * Null means no maximum age; setMaxAge boxes the primitive, so 0 is stored as a real value.
     */
    private Long maxAge = null;
    private CacheResponseConfig notFoundResponse;
    private CacheResponseConfig offlineResponse;
    private ServerResponseConfig[] responses;
 
    public long getMaxAge() throws NotFoundException
    {
        if (maxAge == null)
            throw new NotFoundException("No maxAge set");
        
        return maxAge;
    }
    
    public CacheResponseConfig getNotFoundResponse() throws NotFoundException
    {
        if (notFoundResponse == null)
            throw new NotFoundException("NotFound response is not configured");
        
        return notFoundResponse;
    }
    
    public CacheResponseConfig getOfflineResponse() throws NotFoundException
    {
        if (offlineResponse == null)
            throw new NotFoundException("No offline response configured");
        
        return offlineResponse;
    }
    
    public ReplacementValuesConfig[] getReplacements() throws NotFoundException
    {
        if (_replacements == null)
            throw new NotFoundException("no replacement configured");
        
        return _replacements;
    }
    
    public ServerResponseConfig[] getResponses()
    {
        return responses;
    }
  
    public boolean isAlwaysCommitOnClose() throws NotFoundException
    {
        if (_alwaysCommitOnClose == null)
            throw new NotFoundException("alwaysCommitOnClose not set");
        
        return _alwaysCommitOnClose;
    }
    
    public boolean isClearFreshnessWindow()
    {
        return clearFreshnessWindow;
    }
    
    /**
     * Returns true on the first ServerResponseConfig that accepts the path and headers, passing no
     * URL; a null array gives false.
     */
    public boolean isResponseMatch(boolean secure, String path, String headers)
    {
        if (responses != null)
            for (ServerResponseConfig response : responses)
            {
                if (response.isMatch(true, secure, null, path, headers))
                    return true;
            }
            
        return false;
    }
  
    public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose)
    {
        this._alwaysCommitOnClose = alwaysCommitOnClose;
    }
  
    public void setClearFreshnessWindow(boolean clearFreshnessWindow)
    {
        this.clearFreshnessWindow = clearFreshnessWindow;
    }
   
    public void setMaxAge(long maxAge)
    {
        this.maxAge = maxAge;
    }
    
    public void setNotFoundResponse(CacheResponseConfig notFoundResponse)
    {
        this.notFoundResponse = notFoundResponse;
    }
    
    public void setOfflineResponse(CacheResponseConfig offlineResponse)
    {
        this.offlineResponse = offlineResponse;
    }
    
    public void setReplacements(ReplacementValuesConfig[] _replacements)
    {
        this._replacements = _replacements;
    }
    
    public void setResponses(ServerResponseConfig[] responses)
    {
        this.responses = responses;
    }
    
    @Override
    public void validate()
    {
        // The inherited checks run first, so their failures surface before any nested config is
        // examined.
        super.validate();
        
        if (notFoundResponse != null)
            notFoundResponse.validate();
        
        if (offlineResponse != null)
            offlineResponse.validate();
        
        if (responses != null)
            for (ServerResponseConfig response : responses)
                response.validate();
        
        // Each replacement validates itself; a null array is skipped, and getReplacements reports
        // that case with NotFoundException.
        if (_replacements != null)
            for (ReplacementValuesConfig replacement : _replacements)
                replacement.validate();
    }
    
    /**
     * Matches server responses; its own validate() only rejects a sub-path or a body pattern,
     * because response matching passes just the path and headers.
     */
    static public class ServerResponseConfig extends RequestMatcherConfig
    {
        private static final long serialVersionUID = -6585553049622326297L;

        @Override
        public void validate() throws IllegalArgumentException
        {
            // Either setting makes the config invalid, and subPath is checked first.
            if (getSubPath() != null)
                throw new IllegalArgumentException("subPath not allowed for ServerResponseConfig");
            if (getBody() != null)
                throw new IllegalArgumentException("Body matching not supported in ServerResponseConfig");
        }
    }

}
