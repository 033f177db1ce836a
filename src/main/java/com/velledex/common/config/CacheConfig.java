/*
 * Selects which cache rule applies to an HTTP request. GET and POST lookups reduce an absolute URL
 * to its path and query, then return the first entry in array order whose matcher accepts the
 * request. They throw NotFoundException when none does, so configuration order decides priority.
 * The boolean checks for exclusions, page navigations and overall coverage scan the same arrays
 * but treat a null array as no match instead of throwing. validate() cascades only to the GET,
 * POST and lookup configs.
 */
package com.velledex.common.config;

import app.account.Account2;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class CacheConfig implements MoboConfigBase
{
    private static final long serialVersionUID = 8314776763138806012L;

    private long reloadExtensionWindowSeconds = 60L;
    
    private AccountMatchConfig[] accountMatch;
    private CacheLookupConfig cacheLookup;
    private String excludeSetCookies;
    private RequestMatcherConfig[] excludes = null;
    private CacheGetConfig[] gets;
    private RequestMatcherConfig[] pageNavigations;
    private CachePostConfig[] posts;
    
    private boolean alwaysCommitOnClose = false;
    private boolean onlineOfficeCoAuthoring = false;
      
    /**
     * Compiled form of excludeSetCookies; only setExcludeSetCookies assigns it, which keeps the
     * two fields consistent.
     */
    private Pattern excludeSetCookiesPattern;
    
    public AccountMatchConfig[] getAccountMatch()
    {
        return accountMatch;
    }
    
    public AccountMatchConfig getAccountMatchConfig(Account2 account, boolean secure, String url, String headers, String body)
    throws NotFoundException
    {
        // Without account rules the lookup fails rather than returning null; the matching itself
        // is left to AccountMatchConfig.getFirstMatch.
        if (accountMatch == null)
            throw new NotFoundException("No config");
        
        return AccountMatchConfig.getFirstMatch(accountMatch, account, secure, url, headers, body);
    }

    public CacheLookupConfig getCacheLookup()
    {
        return cacheLookup;
    }
    
    public String getExcludeSetCookies()
    {
        return excludeSetCookies;
    }
    
    public RequestMatcherConfig[] getExcludes() throws NotFoundException
    {
        // isRequestExcluded treats a null array as no exclusion, but this getter reports it with
        // NotFoundException.
        if (excludes == null)
            throw new NotFoundException("No excludes configured");
        
        return excludes;
    }
    
    public CacheGetConfig getGetConfig(boolean secure, String url, String headers) throws NotFoundException
    {
        if (gets == null)
            throw new NotFoundException("No GET configs");
        
        try
        {
            URL _url = new URL(url);
            url = _url.getFile();
        }
        catch(MalformedURLException e){}
       
        // First match wins, so more specific entries must come before broader ones in the array.
        for (CacheGetConfig get : gets)
        {
            if (get.isMatch(secure, url, headers))
                return get;
        }
     
        throw new NotFoundException("No GET configs match url=" + url + " headers=" + headers);
    }
    
    public CacheGetConfig[] getGets()
    {
        return gets;
    }
    
    public RequestMatcherConfig[] getPageNavigations()
    {
        return pageNavigations;
    }
   
    public CachePostConfig getPostConfig(boolean secure, String url, String headers, String body) throws NotFoundException
    {
        // Applies the same URL reduction as getGetConfig; here it runs before the null check,
        // which does not change the outcome.
        try
        {
            URL _url = new URL(url);
            url = _url.getFile();
        }
        catch(MalformedURLException e){}
        
        if (posts == null)
            throw new NotFoundException("No POST configs");
        
        for (CachePostConfig post : posts)
        {
            if (post.isMatch(secure, url, headers, body))
                return post;
        }
     
        throw new NotFoundException("No POST configs match url=" + url + " headers=" + headers + " body=" + body);
    }
    
    public CachePostConfig[] getPosts()
    {
        return posts;
    }
    
    public long getReloadExtensionWindowSeconds()
    {
        return reloadExtensionWindowSeconds;
    }
    
    public boolean isAlwaysCommitOnClose()
    {
        return alwaysCommitOnClose;
    }
 
    /**
     * Reports whether any GET, POST or page-navigation rule covers the request. It calls the
     * five-argument isMatch with a leading true and no body, checks the three arrays in that order
     * and returns true on the first hit.
     */
    public boolean isMobolized(boolean secure, String url, String headers)
    {
        if (gets != null)
            for (CacheGetConfig config : gets)
            {
                if (config.isMatch(true, secure, url, headers, null))
                    return true;
            }
        
        if (posts != null)
            for (CachePostConfig config : posts)
            {
                if (config.isMatch(true, secure, url, headers, null))
                    return true;
            }
        
        if (pageNavigations != null)
            for (RequestMatcherConfig config : pageNavigations)
            {
                if (config.isMatch(true, secure, url, headers, null))
                    return true;
            }
            
        return false;
    }
    
    public boolean isOnlineOfficeCoAuthoring()
    {
        return onlineOfficeCoAuthoring;
    }

    public boolean isPageNavigation(String url, boolean secure)
    {
        // Only the URL and scheme are tested; headers and body are passed as null.
        if (pageNavigations != null)
            for (RequestMatcherConfig config : pageNavigations)
            {
                if (config.isMatch(secure, url, null, null))
                    return true;
            }
            
        return false;
    }

    public boolean isRequestExcluded(boolean secure, String path, String headers, String body)
    {
        if (excludes != null)
            for (RequestMatcherConfig config : excludes)
            {
                if (config.isMatch(secure, path, headers, body))
                    return true;
            }
            
        return false;
    }
    
    /**
     * With no pattern configured, every Set-Cookie header counts as excluded. Otherwise a null
     * header is not excluded, and a non-null one must match the whole regex, because matches() is
     * used rather than find().
     */
    public boolean isSetCookieExcluded(String header)
    {
        if (excludeSetCookies == null)
            return true;
            
        return header == null ? false : excludeSetCookiesPattern.matcher(header).matches();
    }
    
    public void setAccountMatch(AccountMatchConfig[] accountMatch)
    {
        this.accountMatch = accountMatch;
    }
    
    public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose)
    {
        this.alwaysCommitOnClose = alwaysCommitOnClose;
    }
    
    public void setCacheLookup(CacheLookupConfig cacheLookup)
    {
        this.cacheLookup = cacheLookup;
    }
    
    /**
     * Compiles at once, so an invalid regex throws PatternSyntaxException here instead of at first
     * use; passing null clears both fields.
     */
    public void setExcludeSetCookies(String regex)
    {
        this.excludeSetCookies = regex;
        
        if (regex == null)
            excludeSetCookiesPattern = null;
        else
            excludeSetCookiesPattern = Pattern.compile(regex);
    }
  
    public void setExcludes(RequestMatcherConfig[] excludes)
    {
        this.excludes = excludes;
    }
    
    public void setGets(CacheGetConfig[] gets)
    {
        this.gets = gets;
    }
    
    public void setOnlineOfficeCoAuthoring(boolean onlineOfficeCoAuthoring)
    {
        this.onlineOfficeCoAuthoring = onlineOfficeCoAuthoring;
    }

    public void setPageNavigations(RequestMatcherConfig[] pageNavigations)
    {
        this.pageNavigations = pageNavigations;
    }
    
    public void setPosts(CachePostConfig[] posts)
    {
        this.posts = posts;
    }
    
    public void setReloadExtensionWindowSeconds(long reloadExtensionWindowSeconds)
    {
        this.reloadExtensionWindowSeconds = reloadExtensionWindowSeconds;
    }
    
    /**
     * Account matchers, excludes and page navigations are not validated here.
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
        if (gets != null)
            for (CacheGetConfig config : gets)
                config.validate();
   
        if (posts != null)
            for (CachePostConfig post : posts)
                post.validate();
        
        if (cacheLookup != null)
            cacheLookup.validate();
    }

}
