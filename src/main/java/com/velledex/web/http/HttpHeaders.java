package com.velledex.web.http;

import framework.common.io.stream.StreamUtils;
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container and collection of HTTP message headers.
 */
public class HttpHeaders implements Cloneable, Serializable
{
  /**
   * Types of HTTP headers.
   */
  public enum HttpHeaderType 
  {
    /** HTTP header: Host. */
    HOST("Host"),
    /** HTTP header: Server. */
    SERVER("Server"),
    /** HTTP header: Date. */
    DATE("Date"),
    /** HTTP header: Referer [sic]. */
    REFERER("Referer"),
    /** HTTP header: Cache-Control. */
    CACHE_CONTROL("Cache-Control"),
    /** HTTP header: X-mobo-maxage. */
    MOBO_MAXAGE("X-mobo-maxage"),
    /** HTTP header: Content-Type. */
    CONTENT_TYPE("Content-Type"),
    /** HTTP header: Content-Encoding. */
    CONTENT_ENCODING("Content-Encoding"),
    /** HTTP header: Content-Length. */
    CONTENT_LENGTH("Content-Length"),
    /** HTTP header: Accept. */
    ACCEPT("Accept"),
    /** HTTP header: Accept-Charset. */
    ACCEPT_CHARSET("Accept-Charset"),
    /** HTTP header: Accept-Encoding. */
    ACCEPT_ENCODING("Accept-Encoding"),
    /** HTTP header: Accept-Language. */
    ACCEPT_LANGUAGE("Accept-Language"),
    /** HTTP header: Accept-Ranges. */
    ACCEPT_RANGES("Accept-Ranges"),
    /** HTTP header: Expires. */
    EXPIRES("Expires"),
    /** HTTP header: X-mobo-expires. */
    MOBO_EXPIRES("X-mobo-expires"),
    /** HTTP header: ETag. */
    ETAG("ETag"),
    /** HTTP header: Last-Modified. */
    LAST_MODIFIED("Last-Modified"),
    /** HTTP header: User-Agent. */
    USER_AGENT("User-Agent"),
    /** HTTP header: Cookie. */
    COOKIE("Cookie"),
    /** HTTP header: Set-Cookie. */
    SET_COOKIE("Set-Cookie"),
    /** HTTP header: Transfer-Encoding. */
    TRANSFER_ENCODING("Transfer-Encoding"),
    /** HTTP header: Connection. */
    CONNECTION("Connection"),
    /** HTTP header: Keep-Alive. */
    KEEP_ALIVE("Keep-Alive"),
    /** HTTP header: Proxy-Authenticate. */
    PROXY_AUTHENTICATE("Proxy-Authenticate"),
    /** HTTP header: Proxy-Authorization. */
    PROXY_AUTHORIZATION("Proxy-Authorization"),
    /** HTTP header: TE. */
    TE("TE"),
    /** HTTP header: Translate. */
    TRANSLATE("Translate"),
    /** HTTP header: WWW-Authenticate. */
    WWW_AUTHENTICATE("WWW-Authenticate"),
    /** HTTP header: Authorization. */
    AUTHORIZATION("Authorization"),
    /** HTTP header: X-Office-Version. */
    X_OFFICE_VERSION("X-Office-Version"),
    /** HTTP header: Trailers. */
    TRAILERS("Trailers"), 
    /** HTTP header: Upgrade. */
    UPGRADE("Upgrade"), 
    /** HTTP header: Vary. */
    VARY("Vary"), 
    /** HTTP header: Content-Location. */
    CONTENT_LOCATION("Content-Location"), 
    /** HTTP header: If-Modified-Since. */
    IF_MODIFIED_SINCE("If-Modified-Since"), 
    /** HTTP header: If-None-Match. */
    IF_NONE_MATCH("If-None-Match"), 
    /** HTTP header: Location. */
    LOCATION("Location"), 
    /** HTTP header: Content-Disposition. */
    CONTENT_DISPOSITION("Content-Disposition"), 
    /** HTTP header: X-mobo-request-url. */
    MOBO_REQUEST_URL("X-mobo-request-url"), 
    /** HTTP header: x-content-type-options. */
    X_CONTENT_TYPE_OPTIONS("x-content-type-options"), 
    /** HTTP header: X-mobo-request-method. */
    MOBO_REQUEST_METHOD("X-mobo-request-method"), 
    /** HTTP header: X-mobo-response-last_modified. */
    MOBO_RESPONSE_BODY_LAST_MODIFIED("X-mobo-response-last_modified"), 
    /** HTTP header: DNT. */
    DNT("DNT"),		// Do Not Track
    /** HTTP header: X-mobo-fse-getdoc-lookup-key. */
    MOBO_FSE_GETDOCUMENT_LOOKUP_KEY("X-mobo-fse-getdoc-lookup-key"),
    /** HTTP header: X-mobo-fse-getdoc-url. */
    MOBO_FSE_GETDOCUMENT_URL("X-mobo-fse-getdoc-url"),
    /** HTTP header: X-mobo-client-version. */
    MOBO_CLIENT_VERSION("X-mobo-client-version"),
    /** HTTP header: X-mobo-hashcode. */
    MOBO_HASHCODE("X-mobo-hashcode"),
    /** HTTP header: Proxy-Connection. */
    PROXY_CONNECTION("Proxy-Connection"),
    /** HTTP header: X-mobo-proxy. */
    MOBO_PROXY_VALIDATE("X-mobo-proxy"),
    /** HTTP header: X-mobo-no-store. */
    MOBO_NO_STORE("X-mobo-no-store"),
    /** HTTP header: X-mobo-is-ssl. */
    MOBO_IS_SSL("X-mobo-is-ssl"),
    /** HTTP header: X-mobo-proxy-type. */
    MOBO_PROXY_TYPE("X-mobo-proxy-type"),
    /** HTTP header: X-mobo-proxy-authorization. */
    MOBO_PROXY_AUTHORIZATION("X-mobo-proxy-authorization"),
    
    /** HTTP header: x-original-content-length. */
    ORIGINAL_CONTENT_LENGTH("x-original-content-length"),
    
    /**
     * Entries without a comment still follow the rule that the stored name is lower-cased for
     * lookup.
     */
    MOBO_CLIENT_NO_ALIAS("X-mobo-no-alias"),
    
    MOBO_CAPTIVE_CHECK("X-mobo-captive-check"),
    CHROME_PROXY("chrome-proxy")
    ;
    /**
     * getType matches on the hash of the lower-cased name and then on the name itself.
     */
    private final String _name, _nameNormalized;
    private final int _hashCode;

    HttpHeaderType(String name)
    {
      _name = name;
      _nameNormalized = name.toLowerCase();
      _hashCode = _nameNormalized.hashCode();
    }

    /**
     * Matches on hash code and then on the lower-cased name, so the caller must pass an already
     * lower-cased name. Each call scans all values, which
     * clones the array.
     */
    public static HttpHeaderType getType(String name)
    {
      final int hash = name.hashCode(); 
      for (HttpHeaderType type : values()) {
        if (hash == type._hashCode && name.equals(type._nameNormalized)) {
          return type;
        }
      }
      return null;
    }

    /**
     * Returns this header name in lower case.
     * 
     * @return this header name in lower case.
     */
    public String getNameNormalized() {
      return _nameNormalized;
    }

    @Override
    public String toString() {
      return _name;
    }
  }

  /** Default charset for HTTP headers. */
  public static final Charset DEFAULT_CHARSET = Charset.forName("US-ASCII");
  private static final long serialVersionUID = 4848551173704131919L;
  /** The canonical EOL marker converted to a String. */
  public static final String EOL = "\r\n";
  /** Constant representing the HTTP access-control-allow-origin header. */
  public static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";

  /**
   * Indexed by HttpHeaderType ordinal, each slot holding a List of String values or null;
   * reordering the enum only shifts slots within one instance, but serialized instances depend on
   * the order.
   */
  private final Object[] _headerArray;
  /** Non-standard (i.e., un-typed) headers that we use the hashmap for. */
  private Map<String, List<String>> _headerMap;
  /**
   * Bytes consumed by parseHeader so far, including the blank terminating line; accumulated across
   * calls and never reset.
   */
  private int rawLength;
  
  public HttpHeaders()
  {
	int len = HttpHeaderType.values().length;
    _headerArray = new Object[len];
    _headerMap = new HashMap<String, List<String>>();
  }

  public HttpHeaders(String[] lines) throws ParseException
  {
    this();
    addHeaders(lines);
  }

  public HttpHeaders(LineIterator httpHeaderLines) throws ParseException
  {
    this();
    // Stops at the first line that is not a header, such as the blank line ending the block,
    // because addHeader then returns false.
    while (httpHeaderLines.hasNext() && addHeader(httpHeaderLines.nextLine() + EOL)){
// processing is done within the method inocation and the condition        	
    }
  }

  public HttpHeaders(String rawHeaders) throws ParseException
  {
    this();
    addHeaders(rawHeaders);
  }

  public HttpHeaders(String rawHeaders, Charset charset) throws ParseException
  {
    // The charset is ignored; the string is already decoded.
    this(rawHeaders);
  }

  /**
   * Creates a new HttpHeaders object from the specified input stream in read mode
   * @param is Input stream to read from
   * @param charset CharSet
   * @throws IOException IO exception
   * @throws ParseException Parse exception
   */
  public HttpHeaders(final InputStream is, final Charset charset) throws IOException, ParseException
  {
    this();
    byte[] headerBytes;
    // Reads line by line until end of stream or a non-header line such as the blank terminator.
    // StreamUtils.readLine is assumed to keep the CRLF, since parseHeader requires it.
    do {
        headerBytes = StreamUtils.readLine(is);
    } while(headerBytes != null && addHeader(new String(headerBytes, charset)));
  }

  public HttpHeaders(Map<String, List<String>> headers)
  {
    this();
    // The map is used as given, not copied, and its keys should be lower case for getValues to
    // find them; the array stays empty.
    _headerMap = headers;
  }

  public boolean addHeader(String rawHeader) throws ParseException
  {
    // parseHeader returns -1 for a bare CRLF, so the blank line yields false, and a line without a
    // colon throws.
    return parseHeader(rawHeader, 0) > 0;
  }

  public void addHeaders(String[] lines) throws ParseException
  {
    for (String line : lines )
    {
      if (!line.endsWith(HttpHeaders.EOL )){
        line = line + HttpHeaders.EOL;
      }
      addHeader(line);
    }
  }

  public void addHeaders(String allHeaders) throws ParseException
  {
    // Stops when parseHeader returns -1 at the blank line, so anything after it, for example a
    // body, is never parsed.
    for(int curIdx = 0; curIdx < allHeaders.length() && curIdx >= 0;)
      curIdx = parseHeader(allHeaders, curIdx);
  }

  /**
   * This API will take an InputStream and iterate the input stream to read headers from the stream. It stops the read
   * operation after reading the header.
   *
   * @param inputStream
   *          - Input stream to read the headers from.
   * @param charset
   *          Charset used to decode the header lines.
   * @param localBuffer
   *          - Buffer for reading the header.
   * @return Returns true if the empty line ending the headers was read. False on end of stream or a line that is not a
   *         header.
   * @throws IOException
   *           API I/O exception
   * @throws ParseException
   *           Parse Exception
   */
  public boolean addHeadersIncremental(InputStream inputStream, Charset charset, ByteArrayOutputStream localBuffer) throws ParseException, IOException
  {
    int bt;
    // Three states: null means still reading, true means the blank terminator was seen, and false
    // means a non-header line.
    Boolean foundHeader = null;

    while ((bt = inputStream.read()) >= 0)
    {
      localBuffer.write(bt);

      if (bt == '\n')
      {
        if(foundHeader == null) {
          // Each full line is parsed once; on success the buffer is cleared, so it holds only the
          // line currently being read.
          if (addHeader (new String(localBuffer.toByteArray(), charset))) {
            localBuffer.reset();
          } else if(localBuffer.size() == 2) {
          //No headers found. possible
            foundHeader = true;
          } else {
            // A non-blank line that addHeader rejects; in practice parseHeader throws first, so
            // this is rarely reached.
            foundHeader = false;
          }
        }
      }
      if(foundHeader != null)
          break;
    }

    // End of stream before the terminator counts as incomplete, and the partial line stays in
    // localBuffer for the caller.
    if(bt < 0)
    {
    	foundHeader = false;
    }
    return foundHeader;
  }

  public void addValue(HttpHeaderType header, String value)
  {
    List<String> values = getValues(header);
    if (values == null)
    {
      values = new LinkedList<String>();
      // The new list is stored before the add, so the value lands in the stored list.
      setValues(header, values);
    }
    values.add(value);
  }

  public StringBuilder buildHeaderString(StringBuilder _buildStringBuilder, String name, List<String> list)
  {
    return buildHeaderString(_buildStringBuilder, name, list, false);
  }

  public StringBuilder buildHeaderString(StringBuilder ret, String name, List<String> values,
      boolean multiValuesInOneLine)
  {
    ret.append(name);
    ret.append(':').append(' ');

    for (Iterator<String> iterator = values.iterator(); iterator.hasNext();)
    {
      String value = iterator.next();
      ret.append(value);
      if (iterator.hasNext())
      {
        if (multiValuesInOneLine)
        {
          ret.append(',').append(' ');
        }
        else
        {
          // Repeats the name for each value, e.g. "Set-Cookie: a\r\nSet-Cookie: b\r\n"; this form
          // is needed for headers such as Set-Cookie that cannot be comma-joined.
          ret.append(EOL).append(name).append(':').append(' ');
        }
      }
    }
    ret.append(EOL);
    return ret;
  }

  public StringBuilder buildHeaderValueString(StringBuilder ret, List<String> values)
  {
    for (Iterator<String> iterator = values.iterator(); iterator.hasNext();)
    {
      String value = iterator.next();
      ret.append(value);
      if (iterator.hasNext())
      {
        ret.append(',').append(' ');
      }
    }
    return ret;
  }

  public Object clone()
  {
    try
    {
      // Shallow copy: the clone shares _headerArray, _headerMap and their value lists, so changes
      // through one instance show in the other.
      return super.clone();
    }
    catch (CloneNotSupportedException cnse)
    {
      throw new UnsupportedOperationException("Base class is not cloneable", cnse);
    }
  }

  public HttpHeaders cloneHttpHeaders()
  {
    HttpHeaders copy = new HttpHeaders();
    for (int i = 0; i < _headerArray.length; i++)
    {
      if (_headerArray[i] != null)
      {
        copy._headerArray[i] = new LinkedList<String>((List<String>) _headerArray[i]);
      }
    }
    for (Map.Entry<String, List<String>> entry : _headerMap.entrySet())
    {
      List<String> values = entry.getValue();
      copy._headerMap.put(entry.getKey(), values == null ? null : new LinkedList<String>(values));
    }
    copy.rawLength = rawLength;
    return copy;
  }

  public int getCount()
  {
    int count = 0;
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      if (_headerArray[type.ordinal()] != null)
      {
        ++count;
      }
    }
    // Counts distinct header names, not values.
    return count + _headerMap.size();
  }

  public String getHeaderLine(HttpHeaderType header)
  {
    List<String> values = getValues(header);
    return values == null ? null : buildHeaderString(new StringBuilder(), header.toString(), values).toString();
  }

  public String getHeaderLine(String headerName)
  {
    List<String> values = getValues(headerName);
    return values == null ? null : buildHeaderString(new StringBuilder(), headerName, values).toString();
  }

  public Map<String, String> getHeadersMap()
  {
    Map<String, String> map = new HashMap<String, String>();
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      List<String> values = getValues(type);
      if(values != null && values.size() != 0)
    	  map.put(type.toString(), buildHeaderValueString(new StringBuilder(), values).toString());
    }
    for (Map.Entry<String, List<String>> entry : _headerMap.entrySet())
    {
      map.put(entry.getKey(), buildHeaderValueString(new StringBuilder(), entry.getValue()).toString());
    }
    return map;
  }
  
  public int getRawLength(){
	  return rawLength;
  }

  /**
   * This method get the sub attributes of a header. e.g. This is used for getting "charset" from "Content-type:
   * text/html; charset=utf-8"
   *
   * @param header
   *          header name
   * @param subAttrName
   *          sub attribute name
   * @return sub attribute list
   */
  public List<String> getSubValues(HttpHeaderType header, String subAttrName)
  {
    List<String> cs = new LinkedList<String>();
    // subAttrName is inserted into the regex unquoted, so regex metacharacters in it change the
    // pattern. For "charset" on "text/html; charset=utf-8" the result is "utf-8". Only the first
    // match per value is taken.
    final String charSetPattern = "(?i)\\b" + subAttrName + "=([^;\\s]*)";
    Pattern pat = Pattern.compile(charSetPattern);

    List<String> contentTypes = getValues(header);
    if (contentTypes == null)
      return cs;
    for (String contentType : contentTypes)
    {
      Matcher mat = pat.matcher(contentType);
      if (mat.find())
      {
        for (int i = 1; i <= mat.groupCount(); i++)
        {
          String curCS = mat.group(i);
          if (curCS != null && curCS.length() > 0)
          {
            cs.add(curCS);
          }
        }
      }
    }
    return cs;
  }

  public String getValue(HttpHeaderType header)
  {
    return getValue(header, 0);
  }

  public String getValue(HttpHeaderType header, int index)
  {
    String result = null;
    List<String> values = getValues(header);
    // A negative index throws IndexOutOfBoundsException; an index past the end returns null.
    if (values != null && index < values.size())
      result = values.get(index);
    return result;
  }

  public String getValue(String headerName)
  {
    return getValue(headerName, 0);
  }

  public String getValue(String headerName, int index)
  {
    String result = null;
    List<String> values = getValues(headerName);
    if (values != null && index < values.size())
      result = values.get(index);
    return result;
  }

  public List<String> getValues(HttpHeaderType header)
  {
    return (List<String>) _headerArray[header.ordinal()];
  }

  public List<String> getValues(String headerName)
  {
    return getValuesNormalized(headerName.toLowerCase());
  }

  /**
   * The name must already be lower case. The map is checked first, so a typed name put there
   * through the map constructor shadows the array slot.
   */
  public List<String> getValuesNormalized(String headerName)
  {
    List<String> result = _headerMap.get(headerName);
    if (result != null)
    {
      return result;
    }

    HttpHeaderType type = HttpHeaderType.getType(headerName);
    if (type != null)
    {
      return getValues(type);
    }
    else
    {
      return null;
    }
  }

  public int parseHeader(String rawHeader, int start) throws ParseException
  {
    int idx = rawHeader.indexOf(':', start);
    // Not a header line if the colon is missing, comes first, or lies after the next CRLF. That
    // last check also fails when there is no CRLF at all, since indexOf returns -1.
    if (idx == -1 || idx <= start || idx > rawHeader.indexOf(EOL, start))
    {
      // Only a bare CRLF at start is accepted, and it marks the end of the headers.
      if (!rawHeader.regionMatches(false, start, EOL, 0, EOL.length())){
        throw new ParseException("No colon delimiter found: " + rawHeader, start);
      }
      // only EOL at the end
      rawLength += EOL.length();
      // -1 ends the loop in addHeaders and makes addHeader return false.
      return -1;
    }
    // header name plus the colon
    int rawLength = idx - start + 1;
    String headerName = rawHeader.substring(start, idx).trim();
    int valueStart = idx + 1;
    idx = rawHeader.indexOf(EOL, valueStart);
    if (idx == -1 || idx < valueStart)
    {
      throw new ParseException("EOL not found: " + rawHeader, valueStart);
    }
    // Example: "Host: a\r\n" from 0 gives 5 + 2 + 2 = 9 bytes, and the method returns 9.
    rawLength += idx - valueStart + EOL.length();

    // An empty value, as in "X:\r\n", is counted but not stored, so the header does not exist
    // afterwards.
    if (idx > valueStart)
    {
      // skip leading space
      while (rawHeader.charAt(valueStart) == ' ')
        valueStart++;
      String headerValue = rawHeader.substring(valueStart, idx).trim();
      addValue(headerName, headerValue);
    }
    this.rawLength += rawLength; //update raw header length;
    return idx + EOL.length();
  }

  public void remove(HttpHeaderType header)
  {
    _headerArray[header.ordinal()] = null;
  }

  public void remove(String headerName)
  {
    remove(headerName, true);
  }

  public void remove(String headerName, boolean convertToLowerCase)
  {
    if(convertToLowerCase)
      headerName = headerName.toLowerCase();
    // getType needs lower case, so passing false with a mixed-case name never matches a typed
    // header.
    final HttpHeaderType type = HttpHeaderType.getType(headerName);
    if (type != null)
    {
      remove(type);
    }
    else
    {
      _headerMap.remove(headerName);
    }
  }

  public void removeContains(String substr)
  {
    substr = substr.toLowerCase();
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      if (type.getNameNormalized().contains(substr))
      {
        remove(type);
      }
    }
    for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
    {
      if (iter.next().contains(substr))
      {
        iter.remove();
      }
    }
  }

  public void removeMatch(String regexp)
  {
    Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      if (pattern.matcher(type.getNameNormalized()).matches())
      {
        remove(type);
      }
    }
    for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
    {
      // The pattern is case-insensitive, while map keys are lower case unless set via the map
      // constructor.
      if (pattern.matcher(iter.next().toString()).matches())
      {
        iter.remove();
      }
    }
  }

  public void removeStartsWith(String substr, boolean convertToLowerCase)
  {
    if(convertToLowerCase)
      substr = substr.toLowerCase();
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      if (type.getNameNormalized().startsWith(substr))
      {
        remove(type);
      }
    }
    for (Iterator<String> iter = _headerMap.keySet().iterator(); iter.hasNext();)
    {
      if (iter.next().startsWith(substr))
      {
        iter.remove();
      }
    }

  }

  /**
   * Sets a header value, removing any previous value(s) it may have.
   * 
   *
   * @param name
   *          header name
   * @param value
   *          header value
   */
  public void setValue(String name, String value)
  {
    // A null value is ignored, so it neither sets nor clears an existing header.
    if (value == null)
    {
      return;
    }
    List<String> values = new LinkedList<String>();
    values.add(value);
    setValues(name, values);
  }

  /**
   * Set a header value, removing any previous value(s) it may have.
   * @param header HTTP header
   * @param value Header value
   */
  public void setValue(HttpHeaderType header, String value)
  {
    if (value == null)
    {
      return;
    }
    List<String> values = new LinkedList<String>();
    values.add(value);
    setValues(header, values);
  }

  public void setValues(HttpHeaderType header, List<String> value)
  {
    _headerArray[header.ordinal()] = value;
  }

  public void setValues(String name, List<String> values)
  {
    // getType is given the lower-cased name, so a typed name in any case such as "Content-Type"
    // is stored in its typed slot.
    final HttpHeaderType type = HttpHeaderType.getType(name.toLowerCase());
    if (type != null)
    {
      setValues(type, values);
    }
    else
    {
      _headerMap.put(name.toLowerCase(), values);
    }
  }

    @Override
    public String toString()
  {
    final StringBuilder buffer = new StringBuilder();

    // Typed headers print first in enum order, then untyped ones in HashMap order; an empty typed
    // list is skipped, but an empty untyped list still prints a "name: " line.
    for (HttpHeaderType type : HttpHeaderType.values())
    {
      final List<String> values = getValues(type);
      if (values != null && values.size() != 0)
      {
        buildHeaderString(buffer, type.toString(), values);
      }
    }
    for (Iterator<Map.Entry<String, List<String>>> it = _headerMap.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) it.next();
      String name = entry.getKey();
      List<String> values = entry.getValue();
      buildHeaderString(buffer, name, values);
    }
    return buffer.toString();
  }

  public void addValue(String headerName, String headerValue)
  {
    addValueNormalized(headerName.toLowerCase(), headerValue);
  }

  public void addValueNormalized(String headerName, String headerValue)
  {
    // Lookup and storage both use the lower-cased name, so repeated names append to one list.
    List<String> values = getValuesNormalized(headerName);
    if (values == null)
    {
      values = new LinkedList<String>();
      setValues(headerName, values);
    }
    values.add(headerValue);
  }
}
