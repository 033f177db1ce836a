/*
 * Maps a transcoding name such as "percentEncoding" to a Transcoding constant and applies its
 * encoder or decoder to a string. Each constant holds one shared StringTranscoderImpl instance,
 * and the URL-based implementations go through helpers that use UTF-8 with java.net URLEncoder and
 * URLDecoder.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.StringEscapeUtils;
import com.velledex.web.net.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Transcodes strings by named {@link Transcoding}.
 */
public final class StringTranscoder {
  
  public interface StringTranscoderImpl {
    public String transcode(String input);
  }
  
  public enum Transcoding {
    
    /**
     * The name given here is the camel-case form that toJavaConstantIdentifier turns back into the
     * constant's identifier.
     */
    URI_ARG_TO_ESCAPED_XML("uriArgToEscapedXml", new UriArgToEscapedXml()),
    PERCENT_ENCODING("percentEncoding", new PercentEncoder()),
    FORM_URL_ENCODING("formUrlEncoding", new FormUrlEncoder()),
    URL_DECODING("urlDecoding", new UrlDecoder()),
    VERMEER_ENCODING("vermeerEncoding", new VermeerEncoder());
    
    private final String name;
    private final StringTranscoderImpl impl;
    
    private Transcoding(String name, StringTranscoderImpl impl) {
      this.name = name;
      this.impl = impl;
    }
    
    public String getName() {
      return name;
    }
    
    public String transcode(String input) {
      return impl.transcode(input);
    }
  }
  
  public static class UriArgToEscapedXml implements StringTranscoderImpl {
    private UriArgToEscapedXml() { }
    @Override
    public String transcode(String input) {
      // Decodes first, then escapes for XML 1.0; "a%26b" becomes "a&b" and then "a&amp;b".
      return StringEscapeUtils.escapeXml10(safeUrlDecode(input));
    }
  }
  
  public static class PercentEncoder implements StringTranscoderImpl {
    private PercentEncoder() { }
    @Override
    public String transcode(String input) {
      String result = safeUrlEncode(input);
      try {
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so this changes only
        // spaces: "a b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc".
        result = result.replaceAll(Pattern.quote("+"), "%20");
      } catch (PatternSyntaxException pse) { }
      return result;
    }
  }
  
  public static class FormUrlEncoder implements StringTranscoderImpl {
    private FormUrlEncoder() { }
    @Override
    public String transcode(String input) {
      return safeUrlEncode(input);
    }
  }
  
  public static class UrlDecoder implements StringTranscoderImpl {
    private UrlDecoder() { }
    @Override
    public String transcode(String input) {
      return safeUrlDecode(input);
    }
  }
  
  public static class VermeerEncoder implements StringTranscoderImpl {
    private VermeerEncoder() { }
    @Override
    public String transcode(String input) {
      String result = input;
      try {
        // Every "%20" in the encodeComponent output becomes "+"; if it throws
        // UnsupportedEncodingException the input is returned unchanged.
        result = UrlUtils.encodeComponent(input).replaceAll("%20", "+");
      } catch (UnsupportedEncodingException uee) { }
      return result;
    }
  }
  
  private StringTranscoder() { }

  private static String safeUrlDecode(String input) {
    try {
      // Malformed percent sequences make URLDecoder throw IllegalArgumentException, which is not
      // caught here.
      return URLDecoder.decode(input, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("Unable to find UTF-8 encoding");
    }
  }
  
  private static String safeUrlEncode(String input) {
    try {
      return URLEncoder.encode(input, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unable to find UTF-8 encoding");
    }
  }
  
  /**
   * Prefixes each uppercase letter with an underscore and uppercases the rest, so
   * "uriArgToEscapedXml" gives "URI_ARG_TO_ESCAPED_XML". A leading capital yields a leading
   * underscore, so "PercentEncoding" becomes "_PERCENT_ENCODING" and matches no constant.
   */
  public static String toJavaConstantIdentifier(String name) {
    StringBuilder sb = new StringBuilder();
    for (char c : name.toCharArray()) {
      if (Character.isUpperCase(c)) {
        sb.append('_').append(c);
      } else {
        sb.append(Character.toUpperCase(c));
      }
    }
    return sb.toString();
  }
  
  /**
   * Convenience method to convert the name to the equivalent {@link Transcoding} constant
   * identifier and call {@link StringTranscoderImpl#transcode(String)} on the result.
   * 
   * @param input String to be transcoded
   * @param transcodingName name of transcoding, e.g. "percentEncoding"
   * @return resulting String
   * @throws IllegalArgumentException if the string does not identify a {@link Transcoding} enum constant
   */
  public static String transcode(String input, String transcodingName) throws IllegalArgumentException {
    // valueOf throws IllegalArgumentException for an unknown identifier, and a null name fails
    // earlier with NullPointerException.
    return Transcoding.valueOf(toJavaConstantIdentifier(transcodingName)).transcode(input);
  }

}
