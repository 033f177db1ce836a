/*
 * Builds the HttpResponse for a configured canned reply. Without vars, the response is built once,
 * in validate() or on the first getResponse call, and the same object is returned afterwards. With
 * vars, it is rebuilt on every call from default variables plus values parsed from the request.
 * Placeholders are then substituted, leftovers stripped, header escapes decoded and the body
 * encoded as UTF-8. getResponse also sets Content-Length, and the no-argument getResponse returns
 * whatever was last stored.
 */
package com.velledex.common.config;

import app.cache.CacheConstants;
import app.core.TextUtils2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configured response. Placeholders of the form %%NAME%% in the reason,
 * headers and body are replaced by variable values; placeholders left
 * without a value are removed.
 */
public class CacheResponseConfig implements MoboConfigBase
{
    private static final String VAR_CHARACTER = "%";
    private static final String VAR_INDICATOR = VAR_CHARACTER+VAR_CHARACTER;
    /**
     * Matches any leftover placeholder with a non-empty name that contains no %, so a%%X%%b
     * becomes ab; an empty %%%% is not matched.
     */
    private final String _unsetVariableFinder = VAR_INDICATOR+"[^%]+"+VAR_INDICATOR;
    
    private static String[][] DEFAULT_VARIABLES;

    private static final long serialVersionUID = -3195397239706741147L;

    /**
     * Holds the result of the last build; when vars are set, each call overwrites it.
     */
    private HttpResponse _response;
    private String body;
    private String headers;
    private String reason;
    private int status;
    private ParsedRequestValue[] vars;

    private HttpResponse applyVariableValues(Map<String,Object> args) throws ParseException
    {
        String _reason = this.reason;
        String _headers = this.headers;
        String _body = this.body;
        
        // Each placeholder name is matched literally, and the value is inserted literally as the
        // replacement.
        for (Map.Entry<String, Object> arg : args.entrySet())
        {
            _reason = substituteVariables(arg, _reason);
            _headers = substituteVariables(arg, _headers);
            _body = substituteVariables(arg, _body);
        }
              
        // Placeholders whose variable was missing or had a non-String value are still present at
        // this point and are removed here.
        _reason = cleanUnsetVariables(_reason);
        _headers = cleanUnsetVariables(_headers);
        _body = cleanUnsetVariables(_body);
        
        // Headers are unescaped after substitution, so an escape sequence such as \r\n written in
        // the header text becomes real carriage-return and line-feed characters.
        return new HttpResponse(
        		status, 
        		_reason, 
        		StringEscapeUtils.unescapeJava(_headers), 
        		_body == null ? null : _body.getBytes(TextUtils2.UTF8));    
    }

    private String cleanUnsetVariables(String text)
    {
        if (text == null)
            return null;
        
        return text.replaceAll(_unsetVariableFinder, "");
    }
    
    /**
     * Fills the table lazily under the class lock; it holds one pair mapping INTERNALURL_DOMAIN to
     * CacheConstants.INTERNAL_HOST.
     */
    private static synchronized String[][] getDefaultVariables()
    {
        if (DEFAULT_VARIABLES == null)
        {
            DEFAULT_VARIABLES = new String[][] {
                    { "INTERNALURL_DOMAIN", CacheConstants.INTERNAL_HOST }
                    };
        }
        
        return DEFAULT_VARIABLES;
    }

    private Map<String,Object> getVariableValues(String url, ConnectionCallback cb, int statusCode)
    {
        // Defaults go in first, so a configured var with the same name replaces the default value.
        Map<String,Object> args = setDefaultVariables(new HashMap<String,Object>());

        for (ParsedRequestValue var : vars)
        {
            try
            {
                Object o = var.parse(url, cb, statusCode);
                args.put(var.getName(), o);
            }
            catch(NotFoundException e)
            {
                System.err.println("Value not found for variable: " + var.getName());
            }
        }
        
        return args;
    }

    private HttpResponse initResponse() throws ParseException
    {
        return new HttpResponse(
        		status, 
        		reason, 
        		StringEscapeUtils.unescapeJava(headers), 
        		body == null ? null : body.getBytes(TextUtils2.UTF8));
    }

    private Map<String,Object> setDefaultVariables(Map<String,Object> args)
    {
        String[][] defaults = getDefaultVariables();

        for (int i = 0; i < defaults.length; i++)
        {
            String[] pair = defaults[i];
            args.put(pair[0], pair[1]);
        }

        return args;
    }

    private String substituteVariables(Map.Entry<String, Object> arg, String string)
    {
        if (string == null)
            return string;

        // Null and non-String values leave the text untouched. quote and quoteReplacement keep
        // characters such as $ or . in names and values literal.
        if (arg.getValue() == null)
            return string;

        if (!(arg.getValue() instanceof String))
            return string;

        return string.replaceAll(Pattern.quote(VAR_INDICATOR + arg.getKey() + VAR_INDICATOR), 
        		Matcher.quoteReplacement((String)arg.getValue()));
    }

    public String getBody()
    {
        return body;
    }
 
    public String getHeaders()
    {
        return headers;
    }

    public String getReason()
    {
        return reason;
    }
   
    public HttpResponse getResponse(String url, ConnectionCallback callback, int statusCode) throws ParseException
    {
        if (vars != null)
            _response = applyVariableValues(getVariableValues(url, callback, statusCode));
        else if (_response == null)
            _response = initResponse();

        // A missing or empty body leaves Content-Length unset.
        if (_response.getBody() != null && _response.getBody().length > 0)
            _response.getHeaders().setHeader(Headers2.HeaderName.CONTENT_LENGTH, 
            		String.valueOf(_response.getBody().length));

        return _response;
    }

    /**
     * Returns the last built response without building one; it is null until validate() or the
     * three-argument getResponse has built it.
     */
    public HttpResponse getResponse() {
    	return _response;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    public ParsedRequestValue[] getVars()
    {
        return vars;
    }
    
    public void setBody(String body)
    {
        this.body = body;
    }

    public void setHeaders(String headers)
    {
        this.headers = headers;
    }
  
    public void setReason(String reason)
    {
        this.reason = reason;
    }
  
    public void setStatus(int status)
    {
        this.status = status;
    }
   
    public void setVars(ParsedRequestValue[] vars)
    {
        this.vars = vars;
    }
    
    @Override
    public void validate()
    {
    	try
    	{
    		// Status 0 means unset and is rejected before any response is built.
    		if (status == 0)
    			throw new IllegalArgumentException("Must specify a status code");
    		// In packet-tunnel mode no response is built here, so getResponse builds it lazily.
    		if(!Platform.isPacketTunnel())
    			 _response = initResponse();
    	}
    	catch(ParseException pe)
    	{
    		// The ParseException is rethrown, with its error offset, as IllegalArgumentException,
    		// so validation reports only one exception type.
    		throw new IllegalArgumentException("Invalid response config: " + pe.getMessage() + " pos="+ pe.getErrorOffset());
    	}
    	
        if (vars != null)
        {
            for (ParsedRequestValue var : vars)
                var.validate();
        }
    }
    
}
