package com.velledex.web.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPattern
{
	/**
	 * Groups: 2 is the scheme without "://", 3 is the host (no '/' or ':'), 5 is the port, made of
	 * digits and '*'. Any text containing '/' after the host does not match.
	 */
	public static final Pattern URL_PATTERN = Pattern.compile("((.*)://)?([^/:]*)(:([\\d*]*))?");

	public final Pattern schemePattern;
	public final Pattern hostPattern;
	public final Pattern portPattern;

	public UrlPattern(String pattern)
	{
		Matcher m = URL_PATTERN.matcher(pattern);

		if (m.matches())
		{
			this.schemePattern = toRegexPattern(m.group(2));
			this.hostPattern = toRegexPattern(m.group(3));
			this.portPattern = compilePortPattern(pattern, m.group(2), m.group(5));
		}
		else
		{
			// handle a pattern that is only a host
			this.hostPattern = toRegexPattern(pattern);
			this.schemePattern = null;
			this.portPattern = null;
		}
	}

	public static boolean isValidUrl(String url)
	{
		Matcher m = URL_PATTERN.matcher(url);
		if (m.matches())
		{
			if (!isValidScheme(m.group(2)))
				return false;

			if (!isValidHost(m.group(3)))
				return false;

			if (!isValidPort(m.group(5)))
				return false;

			return true;
		}
		else
			return isValidHost(url);
	}

	/**
	 * We attempt to narrow down to what's allowed for Host-names while allowing IP-addresses
	 */
	public static boolean isValidHost(String host)
	{
		// Only letters, digits, '_', '.', '-' and '*' are allowed
		if (host.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*"))
			return false;

		// The host may neither start nor end with '.' or '-'
		return !host.matches("[\\.\\-]+.*") && !host.matches(".*[\\.\\-]+");
	}

	public static boolean isValidPort(String port)
	{
		return true;
	}

	public static boolean isValidScheme(String scheme)
	{
		return true;
	}

	public Pattern getHostPattern()
	{
		return hostPattern;
	}

	public Pattern getPortPattern()
	{
		return portPattern;
	}

	public Pattern getSchemePattern()
	{
		return schemePattern;
	}

	public final Pattern toRegexPattern(String rawPattern)
	{
		if (rawPattern == null)
			return null;

		// Dots are escaped before stars are expanded; the other order would escape the dot in the
		// generated ".*".
		String pattern = rawPattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*");
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * An explicit port wins. Otherwise the port comes from parsing the whole pattern as a URL,
	 * using the scheme's default when none is given. If parsing fails, a "*" scheme allows 80 or
	 * 443, and any other scheme gives no port pattern.
	 */
	public final Pattern compilePortPattern(String rawPattern, String schmeRawPattern, String portRawPattern)
	{
		String port = portRawPattern;

		if (port == null || port.isEmpty())
		{
			try
			{
				URL url = new URL(rawPattern);
				port = Integer.toString(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			}
			catch (MalformedURLException e)
			{
				if (schmeRawPattern != null && schmeRawPattern.equals("*"))
					port = "(80|443)"; // pattern matches for http:// or https://
				else
					port = null;
			}
		}

		return toRegexPattern(port);
	}
}
