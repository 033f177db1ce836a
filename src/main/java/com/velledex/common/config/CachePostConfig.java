/*
 * Normalizes a POST request on top of the inherited request rules. After super.apply, the body is
 * taken from the incoming callback, stripped of configured regex matches, lower-cased and stored
 * as UTF-8, so bodies that differ only in these details yield identical bytes. Content-Length is
 * cleared because the body length changes.
 */
package com.velledex.common.config;

import app.core.TextUtils2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;

import java.text.ParseException;
import java.util.Arrays;

public class CachePostConfig extends CachedRequestConfig
{
    private static final long serialVersionUID = 7240438988087304063L;

    private String[] filterBodyPatterns;
    private boolean sortInputs = false;
    
    @Override 
    public ConnectionCallback apply(ConnectionCallback cb) throws ParseException
    {
        ConnectionCallback result = super.apply(cb);
        
        String requestBody = filterBody(cb.getBodyText());
        result.setBody(requestBody.toLowerCase().getBytes(TextUtils2.UTF8));
        
        result.getHeaders().clearHeader(Headers2.HeaderName.CONTENT_LENGTH);
        
        // Sorting reorders form fields, so b=2&a=1 becomes a=1&b=2& with a trailing ampersand.
        if (sortInputs)
        {
            String[] args = result.getBodyText().split("&");
            Arrays.sort(args);
            
            StringBuilder body = new StringBuilder();
            
            for (String s : args)
                body.append(s).append('&');
           
            result.setBody(body.toString().getBytes(TextUtils2.UTF8));       
        }
        
        return result;
    }
    

    public String filterBody(String requestBody)
    {
        // If either the patterns or the body is null, the input is returned unchanged.
        if (filterBodyPatterns == null || requestBody == null)
            return requestBody;
        
        // Patterns are regexes removed in array order; with ts=[0-9]+&? the body a=1&ts=99&b=2
        // becomes a=1&b=2.
        for (int i = 0; i < filterBodyPatterns.length; i++)
            requestBody = requestBody.replaceAll(filterBodyPatterns[i], "");
        
        return requestBody;
    }

    public String[] getFilterBodyPatterns()
    {
        return filterBodyPatterns;
    }
    
    public boolean isSortInputs()
    {
        return sortInputs;
    }

    public void setFilterBodyPatterns(String[] filterBodyPatterns)
    {
        this.filterBodyPatterns = filterBodyPatterns;
    }
    
    public void setSortInputs(boolean sortInputs)
    {
        this.sortInputs = sortInputs;
    }

    /**
     * Appends the filter patterns to the inherited description.
     */
    @Override
    public String toString()
    {
        return super.toString() + "filter=" + Arrays.toString(filterBodyPatterns);
    }
   

}
