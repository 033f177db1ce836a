package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class UrlUtils {
    
    /**
     * Each label is 1 to 63 alphanumerics or hyphens and cannot start or end with a hyphen. The
     * lookahead limits the whole name to 1 to 255 characters.
     */
    public static final Pattern hostnamePattern = Pattern.compile("^(?=.{1,255}$)([a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UrlUtils.class.getName());

    /** Lazily compiled email address pattern. */
    public static Pattern emailPattern;
    
    /**
     * Characters passed through unchanged by component encoding; a space marks an
     * unsafe character.
     */
    public static final char[] pathSafeChars =
        "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     "
		.toCharArray();

    /** Replacement characters for component encoding; a space means none. */
    public static final char[] spaceEncodeChars = "                                +                                                                                                                                                                                                                               ".toCharArray();
    
    /** The black-listed URL prefixes. */
    public static final String[] blockedSchemes = new String[] {"javascript:"};
    
    /**
     * Characters passed through unchanged by query encoding; a space marks an
     * unsafe character.
     */
    public static final char[] querySafeChars =
        "                                 !  $ &'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     "
		.toCharArray();

    /** Trims trailing slashes. */
    public static String trimTrailingSlash(String url) {
		// Whitespace is trimmed first, and only one trailing slash is removed: "a//" becomes "a/".
		return ((url = url.trim()).endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Converts and escapes a String for URL using UTF-8 encoding.
     *
     * @param path URL path to encode
     * @return Encoded URL path
     **/
    public static String encodeComponent(String path) throws UnsupportedEncodingException {
        return encodeComponentWithCharset(path, "UTF-8");
    }

    /**
     * Converts and escapes a String for URL using the given character set.
     *
     * @param src URL path to encode
     * @param charset Character set (only UTF-8 is supported)
     * @return Encoded URL path
     **/
    public static String encodeComponentWithCharset(String src, String charset) throws UnsupportedEncodingException {
        if (!charset.equalsIgnoreCase("UTF-8"))
            throw new UnsupportedEncodingException("Only works for UTF-8");

        StringBuilder r = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); ++i) {
        	// The loop indexes the tables by code point and skips the second char of an escaped
        	// surrogate pair.
        	// Characters the tables allow are copied as the original char.
        	int ch = src.codePointAt(i);
            if (ch < pathSafeChars.length && pathSafeChars[ch] != ' ') {
                r.append(src.charAt(i));
            }
            // Use the replacement character if one is defined
            else if (ch < spaceEncodeChars.length && spaceEncodeChars[ch] != ' ') {
            	r.append(spaceEncodeChars[ch]);
            } else {
            	// The escape is one per UTF-8 byte in zero-padded lowercase hex: code point 0xE9
            	// becomes "%c3%a9".
            	appendUtf8Escaped(r, ch);
            	i += Character.charCount(ch) - 1;
            }
        }

        return r.toString();
    }

    /** Appends the UTF-8 bytes of a code point as percent escapes. */
    private static void appendUtf8Escaped(StringBuilder r, int ch) throws UnsupportedEncodingException {
        byte[] bytes = new String(Character.toChars(ch)).getBytes("UTF-8");
        for (byte b : bytes) {
            r.append('%');
            r.append(Character.forDigit((b >> 4) & 0xF, 16));
            r.append(Character.forDigit(b & 0xF, 16));
        }
    }

    /**
     * Escapes the part of a URL before its query string using UTF-8 encoding.
     *
     * @param query URL to encode
     * @return Encoded URL
     **/
    public static String encodeQuery(String query) throws UnsupportedEncodingException {
    	return encodeQueryWithCharset(query, "UTF-8");
    }

    /**
     * Escapes the part of a URL before its query string, using the given character set.
     * The question mark and the query string after it are appended unchanged.
     *
     * @param src URL to encode
     * @param charset Character set (only UTF-8 is supported)
     * @return Encoded URL
     **/
    public static String encodeQueryWithCharset(String src, String charset) throws UnsupportedEncodingException {
    	int i, lang;
        if (!charset.equalsIgnoreCase("UTF-8"))
            throw new UnsupportedEncodingException("Only works for UTF-8");

        // Encoding stops at the first '?'. Without one, the whole string is encoded.
        if ((lang = src.indexOf('?')) < 0) lang = src.length(); // Only encode the part before the query

        StringBuilder r = new StringBuilder(src.length());
        for (i = 0; i < lang; ++i) {
        	int ch = src.codePointAt(i);
            if (ch >= querySafeChars.length || querySafeChars[ch] == ' ') {
                appendUtf8Escaped(r, ch);
                i += Character.charCount(ch) - 1;
            } else {
            	r.append(src.charAt(i));
            }
        }
        
        // Here i equals the index of '?', so the query is appended unchanged, including the '?'
        // itself.
        if (i < src.length()) { // Append the rest of the untouched query string
            r.append(src.substring(i));
        }

        return r.toString();
    }

    /**
     * Strips the base path from a URL, or {@code null} if no parent path can be extracted.
     */
    public static String parentPathOf(String target) {
		int next;
		if (target.length() < 1)
			return null; // Quick check for safety
		// A trailing slash is skipped before searching for the previous one: "/a/b/" and "/a/b"
		// both give "/a/". A path with no earlier slash, such as "a", gives null.
		next = target.charAt(target.length() - 1) == '/' ? target.length() - 2 : target.length() - 1;
		if (next >= 0)
			next = target.lastIndexOf('/', next);
		if ((next < 0) || (next >= target.length()))
			return null;
		return target.substring(0, next + 1);
	}
	

    /**
     * Finds the parent URL of the specified URL.
     */
    public static URL parentUrl(URL url) throws NotFoundException, MalformedURLException {
		String base = UrlUtils.parentPathOf(url.getFile());
		if (base == null) {
			throw new NotFoundException("No parent found: " + url);
		}
		// The relative base is resolved against the original URL, so the protocol, host and port
		// are kept.
		return new URL(url, base);
	}

    /**
     * Extracts a file URL from an absolute URL.
     * 
     * @return The first part, or the original parameter on error. No "file:" prefix.
     */
    public static String extractFile(String absUrl) {
    	try {
			return (new URL(absUrl)).getFile();
		} catch (MalformedURLException e) {
			// Unparseable input is returned unchanged rather than rejected.
			return absUrl;
		}
    }
    
    /**
     * Resolves any relative path part to a typical URL string.
     */
    public static String resolveUrl(String urlBase, String file) throws MalformedURLException {
		return (new URL(new URL(urlBase), file)).toString();
	}

    /**
     * Verify that two URLs are from the same domain
     */
    public static boolean isSameDomain(String url1, String url2) {
        boolean sameDomain = false;
        try {
            URL u1 = new URL(url1);
            sameDomain = isSameDomainUrl(u1, url2);
        } catch (MalformedURLException e) {
            sameDomain = false;
        }
        return sameDomain;
    }

    /**
     * Test if url1 is from the same domain as url2
     */
    public static boolean isSameDomainUrl(URL url1, String url2) {
        boolean sameDomain = false;
        try {
            URL u2 = new URL(url2);
            sameDomain = isSubdomainOf(url1, u2);
        } catch (MalformedURLException e) {
            sameDomain = false;
        }
        return sameDomain;
    }


    /**
     * Test if url1 is a subdomain of url2
     */
    public static boolean isSubdomainOf(URL url1, URL url2) {
        String domain = InetHelper.getBaseDomain(url2.getHost());
        String host = url1.getHost();
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }

    /**
     * Validates the given email address.
     * 
     * @param emailAddress - An email address
     * @return Returns true if the given email address is a valid email address,
     * false otherwise
     */
    public static synchronized boolean isValidEmail(String emailAddress) {
        // The pattern is compiled on first use. The synchronized modifier keeps concurrent callers
        // from racing on the shared field.
        if (emailPattern == null) {
            emailPattern = Pattern.compile("^[\\w!#$%&'\u2019*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'\u2019*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
        }
        // Surrounding whitespace is ignored. A null address throws NullPointerException.
        emailAddress = emailAddress.trim();
        return emailPattern.matcher(emailAddress).matches();
    }
    

    /**
     * Test if url is an allowed URL, based on "locationRegex" or the base URL. If there is
     * any error comparing or parsing the URL(s), the function will return {@code false}.
     */
    public static boolean isAllowedUrl(String url, List allowedAliases, String locationRegex) {
    	return isAllowedUrlWithPort(url, allowedAliases, locationRegex, false);
    }
    
    /**
     * Test if url is an allowed URL, based on "locationRegex" or the base URL. If there is
     * any error comparing or parsing the URL(s), the function will return {@code false}.
     */    
    public static boolean isAllowedUrlWithPort(String url,
    		List allowedAliases, String locationRegex, boolean ignoreDefaultPort) {
    	try {
    		// java.net.URL cannot parse "about:" URLs, so an exact blank-to-blank pair is accepted
    		// before parsing.
    		if (url.equals("about:blank") && locationRegex.equals("about:blank")) { return true; } // Quick check
    		URL u1 = new URL(url);
    		URL u2 = new URL(locationRegex);
			Integer port = !ignoreDefaultPort ? Integer.valueOf(u2.getPort() == -1 ? u2.getDefaultPort() : u2.getPort()) : null;
    		return matchesHostPort(u1, allowedAliases, u2.getHost(), port);
		} catch (MalformedURLException e) {
			logger.warn("Bad URL, no match: url1=" + url + " url2=" + locationRegex);
			return false;
		}
    }

    /**
     * Tests if target matches the specified pattern URL (i.e. filtering behavior for
     * pop-ups or newly created browser windows.
     *
     * <p>Comparisons are done on the file part of the URL (without the protocol/host),
     * with exact case. To ignore case, set the "ignoreCase" parameter.
     */
    public static boolean isAllowedRelativeUrl(String parentUrl, List allowedAliases, String targetUrl,
    		boolean ignoreCase) {
		try {
			return isAllowedUrlObject(new URL(parentUrl), allowedAliases, new URL(targetUrl), ignoreCase);
		} catch (MalformedURLException e) {
			// Empty, "about:" and "javascript:" targets are expected to fail parsing, so they are
			// rejected without a warning.
			if ((targetUrl.length() > 0) && (!targetUrl.startsWith("about:"))
					&& (!targetUrl.startsWith("javascript:")))
				logger.warn("Invalid url: base=" + parentUrl + " url=" + targetUrl);
			return false;
		}
	}
	
    /**
     * Tests if target matches the specified pattern URL (i.e. filtering behavior for
     * pop-ups or newly created browser windows.
     *
     * <p>Comparisons are done on the file part of the URL (without the protocol/host),
     * with exact case. To ignore case, set the "ignoreCase" parameter.
     */
    public static boolean isAllowedUrlObject(URL parentUrl, List allowedAliases, URL targetUrl,
    		boolean ignoreCase) {
		// A parent that names a file is reduced to its directory: "/a/b.html" becomes "/a/". If
		// that fails, the original URL is kept and only a warning is logged.
		if ((parentUrl.getFile().length() > 1)
				&& (!parentUrl.getFile().endsWith("/"))) {
			try {
				parentUrl = UrlUtils.parentUrl(parentUrl); // Handle base URL (target URL always parsed fully)
			} catch (Exception e) {
				logger.warn("Unable to normalize base URL: " + parentUrl);
			}
		}

		// The target must share the protocol or match a scheme alias, and its file must start with
		// the parent's path. The host must be equal ignoring case, or else match through host and
		// port aliases.
		return (matchesProtocol(parentUrl, allowedAliases, targetUrl)
						&& parentUrl.getFile().regionMatches(ignoreCase, 0, targetUrl.getFile(), 0, parentUrl.getFile().length())
						&& ((!parentUrl.getHost().equalsIgnoreCase(targetUrl.getHost()))
								? (matchesHostPort(parentUrl, allowedAliases, targetUrl.getHost(),
										targetUrl.getPort() == -1 ? targetUrl.getDefaultPort() : targetUrl.getPort()))
								: true));
    }
    
    /**
     * Tests if url1 and url2 are the same "origin" - that is, same protocol, same host, same port,
     * and same path (file part of the URL). If either URL cannot be parsed, by {@link URL}, an
     * attempt is made to compare them exactly.
     */
    public static boolean isSameOrigin(String url1, String url2) {
    	return isSameOriginWithRules(url1, null, url2);
    }

    /**
     * Tests if url1 and url2 are the same "origin" - that is, same protocol, same host, same port,
     * and same path (file part of the URL), with application of host alias rules. If either URL
     * cannot be parsed, by {@link URL}, an attempt is made to compare them exactly.
     */
    public static boolean isSameOriginWithRules(String url1, List locationFix, String url2) {
    	return isSameUrl(url1, locationFix, url2, true, true, false);
    }

    /**
     * Tests if url1 and url2 match matching protocol, host, port, and URL. The flags supplied
     * as arguments allow different subsets of these "same origin" criteria to be tested, as
     * well as variations such as exact or case-insensitive file comparisons.
     */
    public static boolean isSameUrl(String url1, List locationFix, String url2,
    		boolean ignoreCase, boolean trimTrailingSlash, boolean wholePath) {
		try {
			if (url1.startsWith("about:") || url2.startsWith("about:")) {
				// "about:" URLs are compared exactly and case-sensitively, without trimming.
				return url1.equals(url2); // Always compare exactly for special "about" URLs
			}
			if (trimTrailingSlash) {
				url1 = UrlUtils.trimTrailingSlash(url1); // Normalize trailing slashes
				url2 = UrlUtils.trimTrailingSlash(url2);
			} else {
				url1 = url1.trim();
				url2 = url2.trim(); // Just trim spaces
			}
			URL u1 = new URL(url1);
			URL u2 = new URL(url2);
			if (!matchesProtocol(u1, locationFix, u2) // Ensure protocol same
					|| !matchesHostPort(u1, locationFix, u2.getHost(),
							u2.getPort() == -1 ? u2.getDefaultPort() : u2.getPort())) return false; // Ensure host same
			String file1 = wholePath ? u1.getPath() : u1.getFile();
			String file2 = wholePath ? u2.getPath() : u2.getFile();
			// Comparing over the longer length makes any difference in length fail, so this checks
			// for full equality, optionally ignoring case.
			return file1.regionMatches(ignoreCase, 0, file2, 0, Math.max(file1.length(), file2.length()));
		} catch (MalformedURLException e) {
			logger.warn("Error parsing URL(s), using simple compare: url1=" + url1 + " url2=" + url2);
			// The fallback comparison ignores case regardless of the ignoreCase flag.
			return url1.equalsIgnoreCase(url2);
		}
	}
	
	/**
	 * Returns {@code true} if any of the specified aliases has a host pattern that
	 * matches the specified {@code host} name.
	 */
	public static boolean matchesAlias(String host, List aliases) {
		if ((aliases != null) && !aliases.isEmpty())
			for (Iterator i = aliases.iterator(); i.hasNext();) {
				// Every alias element must be a UrlPattern, or the cast throws
				// ClassCastException.
				UrlPattern alias = (UrlPattern) i.next();
				if (alias.getHostPattern().matcher(host).matches()) {
					logger.trace("Matched alias: "+ alias);
					return true;
				}
			}
		return false;
	}
    
	public static boolean matchesAliasPort (String host, int port, int defPort, List aliases) {
		if ((aliases != null) && !aliases.isEmpty())
			for (Iterator i = aliases.iterator(); i.hasNext();) {
				UrlPattern alias = (UrlPattern) i.next();
				// An alias with no port pattern matches only when the port equals the pattern
				// URL's effective port.
				if (alias.getHostPattern().matcher(host).matches())
					if (((alias.getPortPattern() == null) && (defPort == port))
							|| ((alias.getPortPattern() != null) && alias.getPortPattern().matcher(Integer.toString(port)).matches()))
						return true;
			}
		return false;
	}

	/**
	 * Tests if a URL, with a given port specification, matches a host/port specification.
	 * The URL is first tested for an exact host match (ignoring case). If that fails then
	 * the "host fix" rules are applied.
	 */
    public static boolean matchesHost(String pattern, List locationHostFix, String host, Integer port) {
		try {
			return matchesHostPort(new URL(pattern), locationHostFix, host, port);
		} catch (MalformedURLException e) {
			logger.warn("Bad URL, no match: url=" + pattern + " host=" + host + ":" + port);
			return false;
		}
	}
	
    public static boolean matchesHostPort(URL patternUrl, List locationHostFix,
    		String host, Integer port) {
    	if (port != null) {
    		int pPort = patternUrl.getPort();
    		if (pPort == -1) pPort = patternUrl.getDefaultPort();
    		int tPort = port;
    		if (tPort == -1) tPort = patternUrl.getDefaultPort();
    		// Aliases are tried before the port-equality check, so an alias can admit a port that
    		// differs from the pattern's port.
    		if (matchesAliasPort(host, tPort, pPort, locationHostFix))  return true;
    		if (pPort != tPort) return false;
		}
		// Hosts are compared ignoring case. This is reached only when port is null or both
		// effective ports are equal.
		if  (patternUrl.getHost().equalsIgnoreCase(host)) return true; // First try exact match
		return matchesAlias(host, locationHostFix);
	}

    /**
     * Returns {@code true} if two URLs match with respect to protocol, or
     * an aliases specification includes a scheme pattern that matches the
     * scheme of {@code targetUrl} and a host that matches the host of
     * {@code targetUrl}.
     * 
     * @param parentUrl - The URL object representing the currently loaded URL
     * @param aliases - The list of aliases
     * @param targetUrl - The URL object representing a pop-up URL
     */
    public static boolean matchesProtocol(URL parentUrl, List aliases, URL targetUrl) {
    	// Protocols are compared ignoring case, so "HTTP" matches "http".
    	if (parentUrl.getProtocol().equalsIgnoreCase(targetUrl.getProtocol())) return true; // First test protocols for exact match
    	if (aliases != null) {
    		// No match, now test for aliases with schemes that match targetUrl.
    		for (Iterator i = aliases.iterator(); i.hasNext();) {
    			UrlPattern alias = (UrlPattern) i.next();
    			// A scheme alias also requires a host match on the target. Aliases without a
    			// scheme pattern are skipped.
    			if ((alias.getSchemePattern() != null) 
    					&& alias.getSchemePattern().matcher(targetUrl.getProtocol()).matches()
    					&& alias.getHostPattern().matcher(targetUrl.getHost()).matches()) {
    				return true;
    			}
      		}
    	}
    	return false;
    }

    /**
     * Safe wrapper around encode for http queries. 
     */
    public static String encodeIfSpaces(String url){
        // Only a space after the first character triggers encoding; a string whose only space is
        // at index 0 is returned unchanged. An encoding failure also leaves the URL unchanged.
        if (url.indexOf(' ') > 0) {
            try {
                url = UrlUtils.encodeQuery(url);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return url;
    }
    
    public static URL normalizeUrl(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        if(url.getPath().length() == 0) {
            url = new URL(url, "/");
        }
        return url;
    }
}
