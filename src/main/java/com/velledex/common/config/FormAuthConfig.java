/*
 * Describes how to recognise and drive a form login: where the login page is, which selectors
 * locate the form, which requests count as logins or logouts, and which actions run before and
 * after. The login-detection regex is stored as text by its setter but compiled only in validate.
 * So validate must run after the fields are set and before isLoginUrl or getLoginUrlFromUrl, which
 * throw NotFoundException while no compiled pattern exists. Required-looking getters throw
 * NotFoundException on a missing value rather than returning null, while the action getters
 * substitute empty arrays.
 */
package com.velledex.common.config;

import crawl.AsdkAgentKtImpl;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FormAuthConfig implements MoboConfigBase
{
	private static final long serialVersionUID = -6502178484365432628L;
	private String delegate;
	private String detectLoginUrl;
	/**
	 * Compiled form of detectLoginUrl, set only by validate, so changing detectLoginUrl afterwards
	 * has no effect until validate runs again.
	 */
	private Pattern detectLoginUrlPattern;
	private String errorHTML;
	private String errorSelector;
	private FormSelectorsConfig formSelectors;
	private String loginTargetUrl;
	private String loginUrl;
	private AsdkAgentKtImpl[] postActions;
	private AsdkAgentKtImpl[] preActions;
	private CacheConfig requests;
	private String sessionKeyName;
	private String submitTarget;
	private RequestMatcherConfig[] watchLogins;
	private RequestMatcherConfig[] watchLogouts;
	private boolean loginAlways;

	/**
	 * Defaults the session key name to SID; every other reference field starts null.
	 */
	public FormAuthConfig()
	{
		this.sessionKeyName = "SID";
		this.loginAlways = false;
	}

	public String getDelegate()
	{
		return delegate;
	}

	public String getDetectLoginUrl()
	{
		return detectLoginUrl;
	}

	public String getErrorHTML()
	{
		return errorHTML;
	}

	public String getErrorSelector()
	{
		return errorSelector;
	}

	public FormSelectorsConfig getFormSelectors() throws NotFoundException
	{
		if (formSelectors == null)
		{
			throw new NotFoundException("No form defined.");
		}
		return formSelectors;
	}

	/**
	 * Falls back to the login URL when no separate target is set, so it throws NotFoundException
	 * only when both are null.
	 */
	public String getLoginTargetUrl() throws NotFoundException
	{
		if (loginTargetUrl == null)
		{
			return getLoginUrl();
		}
		return loginTargetUrl;
	}

	public String getLoginUrl() throws NotFoundException
	{
		if (loginUrl == null)
		{
			throw new NotFoundException("No login URL configured.");
		}
		return loginUrl;
	}

	/**
	 * Returns the last capture group of the URL as matched by the login URL pattern.
	 *
	 * @param url the url to check
	 * @return the last capture group of the match
	 * @throws NotFoundException if no pattern is configured or there is no match
	 */
	public String getLoginUrlFromUrl(String url) throws NotFoundException
	{
		if (detectLoginUrlPattern == null)
		{
			throw new NotFoundException("No login URL pattern configured.");
		}
		Matcher matcher = detectLoginUrlPattern.matcher(url);
		if (!matcher.matches())
		{
			throw new NotFoundException(url + " is not a login form");
		}
		return matcher.group(matcher.groupCount());
	}

	public AsdkAgentKtImpl[] getPostActions()
	{
		if (postActions == null)
		{
			// A fresh empty array stands in for null so callers can loop over the actions without
			// a null check.
			return new AsdkAgentKtImpl[0];
		}
		return postActions;
	}

	public AsdkAgentKtImpl[] getPreActions()
	{
		if (preActions == null)
		{
			return new AsdkAgentKtImpl[0];
		}
		return preActions;
	}

	public CacheConfig getRequests() throws NotFoundException
	{
		if (requests == null)
		{
			throw new NotFoundException("No request configs");
		}
		return requests;
	}

	public String getSessionKeyName()
	{
		return sessionKeyName;
	}

	public String getSubmitTarget()
	{
		return submitTarget;
	}

	/**
	 * Unlike the action getters, this and getWatchLogouts return null when unset; isWatchedLogin
	 * and isWatchedLogout treat null as matching nothing.
	 */
	public RequestMatcherConfig[] getWatchLogins()
	{
		return watchLogins;
	}

	public RequestMatcherConfig[] getWatchLogouts()
	{
		return watchLogouts;
	}

	public boolean isLoginAlways()
	{
		return loginAlways;
	}

	/**
	 * Tests whether the given URL matches the login URL pattern.
	 */
	public boolean isLoginUrl(String url) throws NotFoundException
	{
		if (detectLoginUrlPattern == null)
		{
			throw new NotFoundException("No login URL pattern configured.");
		}
		return detectLoginUrlPattern.matcher(url).matches();
	}

	/**
	 * Tests whether the given request matches any of the watched login requests.
	 *
	 * @return whether the request is part of a login request
	 */
	public boolean isWatchedLogin(boolean secure, String url, String method, String body)
	{
		if (watchLogins == null)
		{
			return false;
		}
		// Stops at the first matcher that accepts the request; an empty array, like null, yields
		// false.
		for (RequestMatcherConfig requestMatcherConfig : watchLogins)
		{
			if (requestMatcherConfig.isMatch(secure, url, method, body))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests whether the given request matches any of the watched logout requests.
	 *
	 * @return whether the request is part of a logout request
	 */
	public boolean isWatchedLogout(boolean secure, String url, String method, String body)
	{
		if (watchLogouts == null)
		{
			return false;
		}
		for (RequestMatcherConfig requestMatcherConfig : watchLogouts)
		{
			if (requestMatcherConfig.isMatch(secure, url, method, body))
			{
				return true;
			}
		}
		return false;
	}

	public void setDelegate(String delegate)
	{
		this.delegate = delegate;
	}

	public void setDetectLoginUrl(String detectLoginUrl)
	{
		this.detectLoginUrl = detectLoginUrl;
	}

	public void setErrorHTML(String errorHTML)
	{
		this.errorHTML = errorHTML;
	}

	public void setErrorSelector(String errorSelector)
	{
		this.errorSelector = errorSelector;
	}

	public void setFormSelectors(FormSelectorsConfig formSelectors)
	{
		this.formSelectors = formSelectors;
	}

	public void setLoginAlways(boolean loginAlways)
	{
		this.loginAlways = loginAlways;
	}

	public void setLoginTargetUrl(String loginTargetUrl)
	{
		this.loginTargetUrl = loginTargetUrl;
	}

	public void setLoginUrl(String loginUrl)
	{
		this.loginUrl = loginUrl;
	}

	public void setPostActions(AsdkAgentKtImpl[] postActions)
	{
		this.postActions = postActions;
	}

	public void setPreActions(AsdkAgentKtImpl[] preActions)
	{
		this.preActions = preActions;
	}

	public void setRequests(CacheConfig requests)
	{
		this.requests = requests;
	}

	public void setSessionKeyName(String sessionKeyName)
	{
		this.sessionKeyName = sessionKeyName;
	}

	public void setSubmitTarget(String submitTarget)
	{
		this.submitTarget = submitTarget;
	}

	public void setWatchLogins(RequestMatcherConfig[] watchLogins)
	{
		this.watchLogins = watchLogins;
	}

	public void setWatchLogouts(RequestMatcherConfig[] watchLogouts)
	{
		this.watchLogouts = watchLogouts;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		// A syntax error in the regex is rethrown as IllegalArgumentException carrying the regex
		// text and the parser message.
		if (detectLoginUrl != null)
		{
			try
			{
				detectLoginUrlPattern = Pattern.compile(detectLoginUrl);
			}
			catch (PatternSyntaxException ee)
			{
				throw new IllegalArgumentException("Invalid login URL pattern: " + detectLoginUrl + " error=" + ee.getMessage());
			}
		}
		// The nested request cache config is validated here too, so one validate call on this
		// object covers it. A null requests field is skipped here and only makes getRequests throw
		// later.
		if (requests != null)
		{
			requests.validate();
		}
	}
}
