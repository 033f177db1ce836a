/*
 * Keeps a set of HTTP header fields and converts it to and from the wire form "Name: value"
 * followed by CRLF, with each name mapped to an ordered list of string values. Names listed in
 * HeaderName get a fixed slot in the known array, indexed by ordinal. Every other name lives in
 * the others map under its lower-case form, so lookups, adds and removals first lower-case the
 * name and then route it to one store or the other. All parsing paths (string block, line array,
 * LineIterator, stream) go through parseHeaderLine, which appends each value with addHeader and
 * adds to the consumed counter. Output methods walk the known slots in enum order, then the others
 * map.
 */
package app.headers;

import org.apache.commons.io.LineIterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class Headers2 implements Cloneable, Serializable {
	
	public static final Charset ASCII = Charset.forName("US-ASCII");
	/**
	 * One slot per HeaderName constant, indexed by ordinal. Each slot is null or the List<String>
	 * of values, and the list is stored by reference, so anyone holding it sees later appends.
	 */
	public Object known[] = new Object[HeaderName.values().length];
	/**
	 * Maps a lower-case name to its List<String> for names outside HeaderName. Because it is a
	 * HashMap, the order in which these entries are iterated is unspecified.
	 */
	public Map others = new HashMap();
	/**
	 * Running count of characters accepted by parseHeaderLine across all calls, including the 2 of
	 * the closing blank line. Nothing shown resets it, and clone and copy carry it over.
	 */
	public int consumed;
	
    public enum HeaderName {
        HOST("Host"),
        SERVER("Server"),
        DATE("Date"),
        REFERER("Referer"),
        CACHE_CONTROL("Cache-Control"),
        MOBO_MAXAGE("X-mobo-maxage"),
        CONTENT_TYPE("Content-Type"),
        CONTENT_ENCODING("Content-Encoding"),
        CONTENT_LENGTH("Content-Length"),
        ACCEPT("Accept"),
        ACCEPT_CHARSET("Accept-Charset"),
        ACCEPT_ENCODING("Accept-Encoding"),
        ACCEPT_LANGUAGE("Accept-Language"),
        ACCEPT_RANGES("Accept-Ranges"),
        EXPIRES("Expires"),
        MOBO_EXPIRES("X-mobo-expires"),
        ETAG("ETag"),
        LAST_MODIFIED("Last-Modified"),
        USER_AGENT("User-Agent"),
        COOKIE("Cookie"),
        SET_COOKIE("Set-Cookie"),
        TRANSFER_ENCODING("Transfer-Encoding"),
        CONNECTION("Connection"),
        KEEP_ALIVE("Keep-Alive"),
        PROXY_AUTHENTICATE("Proxy-Authenticate"),
        PROXY_AUTHORIZATION("Proxy-Authorization"),
        TE("TE"),
        TRANSLATE("Translate"),
        WWW_AUTHENTICATE("WWW-Authenticate"),
        AUTHORIZATION("Authorization"),
        X_OFFICE_VERSION("X-Office-Version"),
        TRAILERS("Trailers"),
        UPGRADE("Upgrade"),
        VARY("Vary"),
        CONTENT_LOCATION("Content-Location"),
        IF_MODIFIED_SINCE("If-Modified-Since"),
        IF_NONE_MATCH("If-None-Match"),
        LOCATION("Location"),
        CONTENT_DISPOSITION("Content-Disposition"),
        MOBO_REQUEST_URL("X-mobo-request-url"),
        X_CONTENT_TYPE_OPTIONS("x-content-type-options"),
        MOBO_REQUEST_METHOD("X-mobo-request-method"),
        MOBO_RESPONSE_BODY_LAST_MODIFIED("X-mobo-response-last_modified"),
        DNT("DNT"),
        MOBO_FSE_GETDOCUMENT_LOOKUP_KEY("X-mobo-fse-getdoc-lookup-key"),
        MOBO_FSE_GETDOCUMENT_URL("X-mobo-fse-getdoc-url"),
        MOBO_CLIENT_VERSION("X-mobo-client-version"),
        MOBO_HASHCODE("X-mobo-hashcode"),
        PROXY_CONNECTION("Proxy-Connection"),
        MOBO_PROXY_VALIDATE("X-mobo-proxy"),
        MOBO_NO_STORE("X-mobo-no-store"),
        MOBO_IS_SSL("X-mobo-is-ssl"),
        MOBO_PROXY_TYPE("X-mobo-proxy-type"),
        MOBO_PROXY_AUTHORIZATION("X-mobo-proxy-authorization"),
        ORIGINAL_CONTENT_LENGTH("x-original-content-length"),
        MOBO_CLIENT_NO_ALIAS("X-mobo-no-alias"),
        MOBO_CAPTIVE_CHECK("X-mobo-captive-check"),
        CHROME_PROXY("chrome-proxy"),
    	MOBO_AUTH("X-mobo-auth"),
    	FORWARDED("Forwarded"),
    	MOBO_PROXY_IP("X-mobo-proxy-ip"),
    	
    	// h2 headers
    	H2_METHOD(":method", true),
    	H2_SCHEME(":scheme", true),
    	H2_AUTHORITY(":authority", true),
    	H2_PATH(":path", true),
    	H2_STATUS(":status", true)
    	
    	;
    	
        public final String name;
        public final String lowerName;
        /**
         * Hash of lowerName, compared in fromName before the string itself, so most constants are
         * rejected without an equals call.
         */
        public final int hash;
        /**
         * True only for the HTTP/2 names that begin with a colon.
         */
        public final boolean pseudo;

        HeaderName(String name) {
            this(name, false);
        }
        
        HeaderName(String name, boolean pseudo) {
            this.name = name;
            this.lowerName = name.toLowerCase();
            this.hash = this.lowerName.hashCode();
            this.pseudo = pseudo;
        }

        /**
         * Builds a new array on each call, listing the same constants in declaration order, so the
         * caller may modify it freely.
         */
        public static HeaderName[] allHeaders() {
            return new HeaderName[] {HOST,
                    SERVER,
                    DATE,
                    REFERER,
                    CACHE_CONTROL,
                    MOBO_MAXAGE,
                    CONTENT_TYPE,
                    CONTENT_ENCODING,
                    CONTENT_LENGTH,
                    ACCEPT,
                    ACCEPT_CHARSET,
                    ACCEPT_ENCODING,
                    ACCEPT_LANGUAGE,
                    ACCEPT_RANGES,
                    EXPIRES,
                    MOBO_EXPIRES,
                    ETAG,
                    LAST_MODIFIED,
                    USER_AGENT,
                    COOKIE,
                    SET_COOKIE,
                    TRANSFER_ENCODING,
                    CONNECTION,
                    KEEP_ALIVE,
                    PROXY_AUTHENTICATE,
                    PROXY_AUTHORIZATION,
                    TE,
                    TRANSLATE,
                    WWW_AUTHENTICATE,
                    AUTHORIZATION,
                    X_OFFICE_VERSION,
                    TRAILERS,
                    UPGRADE,
                    VARY,
                    CONTENT_LOCATION,
                    IF_MODIFIED_SINCE,
                    IF_NONE_MATCH,
                    LOCATION,
                    CONTENT_DISPOSITION,
                    MOBO_REQUEST_URL,
                    X_CONTENT_TYPE_OPTIONS,
                    MOBO_REQUEST_METHOD,
                    MOBO_RESPONSE_BODY_LAST_MODIFIED,
                    DNT,
                    MOBO_FSE_GETDOCUMENT_LOOKUP_KEY,
                    MOBO_FSE_GETDOCUMENT_URL,
                    MOBO_CLIENT_VERSION,
                    MOBO_HASHCODE,
                    PROXY_CONNECTION,
                    MOBO_PROXY_VALIDATE,
                    MOBO_NO_STORE,
                    MOBO_IS_SSL,
                    MOBO_PROXY_TYPE,
                    MOBO_PROXY_AUTHORIZATION,
                    ORIGINAL_CONTENT_LENGTH,
                    MOBO_CLIENT_NO_ALIAS,
                    MOBO_CAPTIVE_CHECK,
                    CHROME_PROXY,
                    MOBO_AUTH,
                    FORWARDED,
                    MOBO_PROXY_IP,
                    H2_METHOD,
                    H2_SCHEME,
                    H2_AUTHORITY,
                    H2_PATH,
                    H2_STATUS
                }
            ;
        }
      
        /**
         * Scans every constant in turn and compares against lowerName, so the argument must
         * already be lower case: "host" returns HOST while "Host" returns null. Unknown names also
         * give null, and a null argument throws NullPointerException.
         */
        public static HeaderName fromName(String name) {
            int key = name.hashCode();
            for(HeaderName value : HeaderName.values()) {
                if(key == value.hash && value.lowerName.equals(name)) {
                    return value;
                }
            }
            return null;
        }
        
        public String getLowerName() {
        	return this.lowerName;
        }

        public String toString() {
            return name;
        }
    }
	
	public Headers2() {
	}
	
	/**
	 * Clears only the known slot; a same-named entry in others is untouched.
	 */
	public void clearHeader(HeaderName name) {
		this.known[name.ordinal()] = null;
	}
	
	public void removeHeader(final String keyIn) {
		removeHeaderNormalized(keyIn, true);
	}
	
	/**
	 * With needToConvertCase false the caller must pass a lower-case key. Otherwise neither the
	 * known lookup nor the others map, whose keys are lower case, matches, and nothing is removed.
	 */
	public void removeHeaderNormalized(String key, boolean needToConvertCase) {
		if (needToConvertCase) {
			key = key.toLowerCase();
		}
		HeaderName knownKey = HeaderName.fromName(key);
		if (knownKey != null) {
			clearHeader(knownKey);
		} else {
			others.remove(key);
		}
	}
	
	/**
	 * Lower-cases with Locale.ENGLISH so the default locale's case rules cannot alter the prefix.
	 * An empty prefix matches every name and clears all headers.
	 */
	public void removeHeadersWithPrefix(String prefix, boolean needToProcess) {
		if (needToProcess) {
			prefix = prefix.toLowerCase(Locale.ENGLISH);
		}
		
		for (HeaderName name: HeaderName.values()) {
			if (name.getLowerName().startsWith(prefix)) {
				clearHeader(name);
			}
		}
		
		// Removal goes through the iterator, because removing via the map inside this loop would
		// throw ConcurrentModificationException.
		for (Iterator it = others.keySet().iterator(); it.hasNext(); ) {
			 String k = (String) it.next();
			 if (k.startsWith(prefix)) {
				 it.remove();
			 }
		}
	}
	
	/**
	 * Sets the header value for the given name<br>
	 * Will not replace or remove anything if value is <code>null</code>
	 *
	 * @param name
	 * @param header
	 */
	public void setHeader(HeaderName name, String header) {
		if( header == null ) return;
		// A fresh one-element list replaces whatever was stored, so earlier values under this name
		// are dropped rather than appended to.
		final List<String> val = new LinkedList<String>();
		val.add(header);
		setValues(name, val);
	}
	
	/**
	 * Follows the same replace-not-append rule as the HeaderName overload, with the name matched
	 * case-insensitively through setValues.
	 */
	public void setHeader(String name, String value) {
		if( value == null ) return;
		final List<String> list = new LinkedList<String>();
		list.add(value);
		setValues(name, list);
	}
	
	public void setValues(HeaderName key, List<String> val) {
		this.known[key.ordinal()] = val;
	}
	
	/**
	 * Lower-cases the key both for the known lookup and as the others key, so "X-Foo" and "x-foo"
	 * share one entry.
	 */
	public void setValues(String key, List<String> val) {
		HeaderName knownKey = HeaderName.fromName(key.toLowerCase());
		if (knownKey != null) {
			setValues(knownKey, val);
		} else {
			others.put(key.toLowerCase(), val);
		}
	}
	
    /**
     * Parses a single header line.
     * 
     * @param line the raw text line containing the CRLF at the end
     * @return <code>true</code> if a header was read, <code>false</code> on the
     *   empty line that ends the headers
     */
    public boolean parseLine(final String line) {
    	// parseHeaderLine returns -1 for the closing CRLF and ecr + 2 (at least 4) for a header,
    	// so the sign separates the two. A malformed line throws ParseException instead of
    	// returning false.
    	return this.parseHeaderLine(line, 0) > 0;
    }

    /**
     * Reads a list of headers from the string.<br>
     * This function differs from {@link #parseLines(String[])} in that the whole block is given as one string.<br>
     * Every header has to end with <code>CrLf</code>; parsing stops at the empty line that ends the headers.
     * @param raw
     */
    public void parse(String raw ) {    	
    	// Each call returns the index just past the consumed CRLF, or -1 after the blank line,
    	// which ends the loop. For "Host: a\r\n\r\n" the first call returns 9, and the second
    	// finds the blank line at 9 and returns -1. Text without a blank line stops once the index
    	// reaches its length.
    	for( int i = 0;  i < raw.length() && i >= 0; ) {
    		i = this.parseHeaderLine(raw, i);
    	}
    }

    @Override
    public Object clone() {
		try {
        	// Copies fields shallowly: the result shares the known array, the others map and every
        	// value list with this instance. copy gives an independent instance.
        	return super.clone();
        } catch (final CloneNotSupportedException e) {
	    	throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    /**
     * Parse an array of raw text lines.
     * 
     * @param headers the array of header lines in a string. Lines without
     *   CRLF at the end get one appended.
     */
	public void parseLines(final String[] headers) {
    	for( int i = 0; i < headers.length; i++ ) {
    		String header = headers[i];
    		// Only lines lacking a trailing CRLF are changed. An empty string becomes "\r\n" and
    		// is read as the blank line, but later entries are still parsed because the result of
    		// parseLine is ignored here.
    		if( !header.endsWith("\r\n")) header += "\r\n";
    		this.parseLine(header);
    	}
    }

	/**
	 * Reads header lines from the stream until the empty line that ends the headers
	 * or the end of the stream.
	 * 
	 * @param in
	 * @param charset
	 * @return <code>true</code> if the header is complete<br>
	 * 	   <code>false</code> more data required
	 * @throws IOException if {@link InputStream#read()} throws an exception
	 */
	public boolean readLine(final InputStream in, final Charset charset
			, ByteArrayOutputStream baos) throws IOException {
		
		Boolean lastDataReceived = null;

		int b;
		while (true) {
			// Bytes collect in the caller's baos until a '\n' arrives. At end of stream the
			// partial line stays in baos, so the caller can pass the same buffer again once more
			// data is available.
			b = in.read();
			if (b < 0) {
				lastDataReceived = false;
			} else {
				baos.write(b);
				if (b != '\n') {
					continue;
				}
			}

			if (lastDataReceived == null) {
				// Each line is decoded with the given charset only after its '\n' has arrived. A
				// parsed header clears the buffer for the next line.
				if (this.parseLine( new String(baos.toByteArray(),charset) )) {
					baos.reset();
					continue;
				}
				// The blank line that ends the headers is exactly the two bytes CR LF, so a size
				// of 2 means the block is complete.
				if (baos.size() == 2) {
					lastDataReceived = true;
				} else {
					lastDataReceived = false;
				}
			}
			// At end of stream this returns false without parsing the pending bytes.
			return lastDataReceived;
		}
	}
	
	public void addHeader(final HeaderName key, final String header) {
		// getValues returns the stored list itself, so adding to it updates this instance without
		// another setValues call.
		List<String> headers = getValues(key);
		if (headers == null) {
			headers = new LinkedList<String>();
			setValues(key, headers);
		}
		headers.add(header);
	}
	
	public void add(final String keyString, final String header) {
		addHeader(keyString, header);
	}
	
	public void addHeader(final String keyString, final String header) {
		addHeader2(keyString.toLowerCase(), header);
	}
	
	/**
	 * The key must already be lower case, because findValues does not convert it.
	 */
	public void addHeader2(final String key, final String header) {
		List<String> headers = this.findValues(key);
		if (headers == null) {
			headers = new LinkedList<String>();
			setValues(key, headers);
		}
		headers.add(header);
	}
	
	public StringBuilder appendHeader(StringBuilder sb, final String key, final List<String> values) {
		return appendHeaderValues(sb, key, values, false);
	}
	
	/**
	 * Adds the header values to the given StringBuilder instance in the following format:<br>
	 *    <code>key: value\r\nkey: value2\r\n</code><br>
	 * Unless <code>commaSeparated</code> is set to <code>true</code>, in which case<br>
	 *    <code>key: value, value2\r\n</code> will be appended.
	 * 
	 * @param sb
	 * @param key
	 * @param values
	 * @param commaSeparated
	 * @return the original <code>sb</code> instance
	 */
	public StringBuilder appendHeaderValues(StringBuilder sb, final String key, final List<String> values, final boolean commaSeparated) {
		// With key "Vary" and values ["a", "b"] the output is "Vary: a\r\nVary: b\r\n", or "Vary:
		// a, b\r\n" when commaSeparated is true. An empty list still yields "Vary: \r\n".
		sb.append(key);
		sb.append(": ");
		for (final Iterator<String> iter = values.iterator(); iter.hasNext();) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				if (commaSeparated) {
					sb.append(", ");
				} else {
					sb.append("\r\n");
					sb.append(key);
					sb.append(": ");
				}
			}
		}
		sb.append("\r\n");
		return sb;
	}
	
	/**
	 * Joins the values with ", " and adds no name or CRLF; an empty list appends nothing.
	 */
	public StringBuilder appendValues(StringBuilder sb, final List<String> values) {
		for (final Iterator<String> iter = values.iterator(); iter.hasNext(); ) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		return sb;
	}
	
	public Headers2 copy() {
		try {
			Headers2 h = (Headers2)super.clone();
			// Replaces the array shared by super.clone and then copies each value list, so changes
			// to the copy's lists leave this instance unchanged. The strings themselves are
			// immutable and stay shared.
			h.known = h.known.clone();
			for (int i = 0; i < h.known.length; i++) {
				if (h.known[i] != null) {
					h.known[i] = new LinkedList((List)h.known[i]);
				}
			}
			h.others = new HashMap();
			for (Iterator it = others.entrySet().iterator(); it.hasNext();) {
				Map.Entry me = (Map.Entry)it.next();
				h.others.put(me.getKey(), new LinkedList((List)me.getValue()));
			}
			return h;
		} catch (final CloneNotSupportedException e) {
			throw new UnsupportedOperationException("Base class is not cloneable", e);
		}
	}
	
	/**
	 * Returns the header (with correctly formatted line breaks) for the given key.
	 * @param key
	 */
	public String formatHeader(HeaderName key) {
		// Writes the canonical spelling from toString, e.g. "Content-Type", with one line per
		// value.
		List<String> values = getValues(key);
		if (values == null) {
			return null;
		}
		return appendHeader(new StringBuilder(), key.toString(), values).toString();
	}
	
	public Map toMap() {
		Map map = new HashMap();
		List list;
		for (HeaderName name : HeaderName.values()) {
			list = getValues(name);
			// Empty known lists are skipped, but others entries are written even when their list
			// is empty, giving an empty string. Keys are canonical names for known headers and
			// lower-case names for the rest.
			if (list == null || (list != null && list.size() == 0)) {
				continue;
			}
			map.put(name.toString(), appendValues(new StringBuilder(), list).toString());
		}
		for (Iterator it = others.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry)it.next();
			map.put(me.getKey(), appendValues(new StringBuilder(), (List)me.getValue()).toString());
		}
		return map;
	}
	
	public List getParameters(HeaderName key, String paramName) {
		List parameterList = new LinkedList();
		// paramName is placed into the regex unescaped, so any regex metacharacters in it act as
		// regex syntax. For the value "text/html; charset=UTF-8" and paramName "charset", group 1
		// is "UTF-8". Matching ignores case, and \b keeps "xcharset=" from matching.
		final Pattern paramPattern = Pattern.compile("(?i)\\b" + paramName + "=([^;\\s]*)");
		final List headerValues = getValues(key);
		if (headerValues == null) {
			return parameterList;
		}
		String value;
		Matcher paramMatcher;
		String possibleParam;
		for (Iterator it = headerValues.iterator(); it.hasNext(); ) {
			value = (String)it.next();
			paramMatcher = paramPattern.matcher(value);
			// Only the first match in each header value is taken; a later occurrence in the same
			// value is ignored.
			if (!paramMatcher.find()) {
				continue;
			}
			// The pattern has a single group, so this loop only looks at group 1 and skips an
			// empty match such as "charset=;".
			for (int ii = 1; ii <= paramMatcher.groupCount(); ii++) {
				possibleParam = paramMatcher.group(ii);
				if (possibleParam == null || (possibleParam != null && possibleParam.length() <= 0)) {
					continue;
				}
				parameterList.add(possibleParam);
			}
		}
		return parameterList;
	}
	
	public String getFirst(final HeaderName key) {
		return getValue(key, 0);
	}
	
	/**
	 * Returns a formatted representation of all headers which contains appropriate line breaks<br>
	 * Equal to:<br>
	 *    <pre>
	 * StringBuilder sb = new StringBuilder();
	 * foreach (String key in headers.keySet()) {
	 *    appendHeader(sb, key, headers.get(key));
	 * }
	 * </pre>
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		List list;
		// Known headers come first, in enum order under their canonical names, then others entries
		// in HashMap order under lower-case names. No closing blank line is added.
		for (HeaderName name : HeaderName.values()) {
			list = this.getValues(name);
			if (list != null && list.size() != 0) {
				appendHeader(sb, name.toString(), list);
			}
		}
		for (Iterator it = others.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry)it.next();
			appendHeader(sb, (String)me.getKey(), (List)me.getValue());
		}
		return sb.toString();
	}
	
	public String getValue(final HeaderName key, final int index) {
		final List<String> headers = getValues(key);
		// A negative index passes this check and makes List.get throw IndexOutOfBoundsException;
		// an index past the end gives null.
		if (headers != null && index < headers.size()) {
			return headers.get(index);
		}
		return null;
	}
	
	public String getFirst(final String key) {
		return getValue(key, 0);
	}
	
	/**
	 * All values of the header as one field value, joined with ", " as repeated header lines
	 * combine; <code>null</code> if the header is absent.
	 */
	public String getValue(final HeaderName key) {
		final List<String> values = getValues(key);
		if (values == null || values.isEmpty()) {
			return null;
		}
		// Values ["gzip", "br"] give "gzip, br", and an empty list gives null, the same as a
		// missing header.
		return appendValues(new StringBuilder(), values).toString();
	}
	
	public String getValue(final String key, final int index) {
		final List<String> headers = getValues(key);
		if (headers != null && index < headers.size()) {
			return headers.get(index);
		}
		return null;
	}
	
	public List getValues(final HeaderName key) {
		return (List)this.known[key.ordinal()];
	}
	
	public List getValues(final String key) {
		return findValues(key.toLowerCase());
	}
	
	public List getValuesByName(final String key) {
		return getValues(key);
	}
	
	/**
	 * Expects a lower-case key. others is checked first, then the known slot if the name is in
	 * HeaderName.
	 */
	public List findValues(final String key) {
		List list;
		if ( (list = (List)others.get(key)) != null) {
			return list;
		}
		HeaderName knownKey = HeaderName.fromName(key);
		if (knownKey != null) {
			return getValues(knownKey);
		}
		return null;
	}
	
	/**
	 * Lombok lets the checked ParseException escape without a throws clause, so callers of
	 * parseLine, parse and the constructors receive it undeclared.
	 */
	@SneakyThrows
	public int parseHeaderLine(String header, int from) {
		final int colon = header.indexOf(":", from);
		// Besides a missing colon, this branch catches a colon right at from (an empty name, as in
		// ":method: GET") and a colon after the line's CRLF. With no CRLF at all, indexOf returns
		// -1, so the colon test is true and the line lands here as well.
		if (colon == -1 || colon <= from || colon > header.indexOf("\r\n", from)) {
			//do we just read an empty CrLf?
			if (header.regionMatches(false, from, "\r\n", 0, 2)) {
				consumed += 2;
				return -1;
			}
			
			//Header data is present, but can not be parsed as header.
			//Likely due to being malformed.
			throw new ParseException("No colon delimiter found: " + header, from);
		}
		// Counts the name characters; the value, the colon and the CRLF are added below. For
		// "Host: a\r\n" from 0: colon is 4 and ecr is 7, so 4 + (7 - 5) + 3 = 9, which equals the
		// returned ecr + 2.
		int consumedThisLine = colon - from;
		final String key = header.substring(from, colon).trim();
		int startOfValue = colon + 1;
		final int ecr = header.indexOf("\r\n", startOfValue);
		if (ecr == -1 || ecr < startOfValue) {
			throw new ParseException("EOL not found: " + header, startOfValue);
		} else {
			// value plus the colon and the CRLF
			consumedThisLine += ecr - startOfValue + 3;
		}
		// An empty value, as in "X-Foo:\r\n", records no header but is still counted as consumed
		// and still returns a positive index.
		if (ecr > startOfValue) {
			// The scan stops at the latest at the '\r' found at ecr, so it cannot run past the
			// line.
			while (header.charAt(startOfValue) == ' ') {
				startOfValue++;
			}
			// addHeader lower-cases the trimmed name and appends, so repeated lines for one name
			// keep their order in its list.
			this.addHeader(key, header.substring(startOfValue, ecr).trim());
		}
		consumed += consumedThisLine;
		return ecr + 2;
	}
	
	public Headers2(String header) {
		parse(header);
	}
	
	/**
	 * Parses the block exactly as the one-argument constructor does.
	 */
	public Headers2(String header, Charset ascii) {
		this(header);
	}
	
	public Headers2(String[] headers) {
		parseLines(headers);
	}
	
	/**
	 * LineIterator strips line terminators, so CRLF is added back before parsing. Reading stops at
	 * the first empty line and leaves the rest of the iterator unread.
	 */
	public Headers2(LineIterator linIt) {
		while (linIt.hasNext()) {
			if (!parseLine(linIt.nextLine() + "\r\n") ) {
				return;
			}
		}
	}
	
	/**
	 * Reading ends when HttpUtil.readLineBytes returns null or when a line parses as the closing
	 * blank line. Each line is decoded with the given charset.
	 */
	public Headers2(InputStream in, Charset charset) throws IOException {
		byte b[];
		do {
			b = HttpUtil.readLineBytes(in);
		} while (b != null && parseLine(new String(b, charset)));
	}
}
