/*
 * Matches a request by testing the first value of one named header against a regex. The regex text
 * is compiled whenever it is set through the setter or the two-argument constructor, and again in
 * validate. A null or empty regex compiles nothing, so on a fresh object isMatch then returns
 * false.
 */
package com.velledex.common.config;

import app.headers.Headers2;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches (or not) a request with a particular header name and regular-expression value
 *
 */
public class HeaderMatchConfig implements MoboConfigBase
{
	private Pattern headerPattern;
	private String headerName;
	private String headerRegEx;

	public HeaderMatchConfig()
	{
	}

	private void setPattern() throws PatternSyntaxException
	{
		if (headerRegEx != null && !headerRegEx.isEmpty())
		{
			headerPattern = Pattern.compile(headerRegEx);
		}
	}

	public String getHeaderName()
	{
		return headerName;
	}

	public String getHeaderRegEx()
	{
		return headerRegEx;
	}

	/**
	 * Does the header value match the RE expression?
	 */
	public boolean isMatch(Headers2 headers)
	{
		if (headers != null && headerName != null && headerPattern != null)
		{
			String value = headers.getFirst(headerName);
			if (value != null)
			{
				// matches() needs the whole value to fit: text/.* accepts text/html, but text
				// alone does not.
				return headerPattern.matcher(value).matches();
			}
		}
		return false;
	}

	public void setHeaderName(String headerName)
	{
		this.headerName = headerName;
	}

	public void setHeaderRegEx(String headerRegEx) throws PatternSyntaxException
	{
		this.headerRegEx = headerRegEx;
		setPattern();
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		if (headerRegEx != null)
		{
			try
			{
				setPattern();
			}
			catch (PatternSyntaxException e)
			{
				// Turns the unchecked regex error into IllegalArgumentException for config
				// validation.
				throw new IllegalArgumentException("Bad regex " + headerRegEx);
			}
		}
	}

	public HeaderMatchConfig(String headerName, String headerRegEx)
	{
		this.headerName = headerName;
		this.headerRegEx = headerRegEx;
		setPattern();
	}
}
