package com.valsaro.security.taap.poptoken.signer.impl;

import com.valsaro.security.taap.poptoken.builder.PopEhtsKey;
import com.valsaro.security.taap.poptoken.builder.PopTokenBuilder;
import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;
import com.valsaro.security.taap.poptoken.signer.PopTokenSigner;
import com.valsaro.security.taap.poptoken.signer.model.PopSignBodyOption;
import com.valsaro.security.taap.poptoken.signer.model.PopSignHeaderOption;
import com.valsaro.security.taap.poptoken.signer.utils.PopTokenSignerConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.function.ThrowingConsumer;

/**
 * Builds the ordered EHTS map from the request parts supplied by subclasses, signs it, and stores
 * the token through setPopTokenString.
 */
public abstract class AbstractPopTokenSigner extends PopTokenSignerConfig
    implements PopTokenSigner {

  public abstract String getHttpEndpoint();

  public abstract String getHttpMethod();

  public abstract Map<String, String> getHttpHeaders();

  public abstract String getBody();

  public abstract void setPopTokenString(String popTokenString);

  /**
   * A new builder is made for each call, so no state carries over between signings.
   */
  private String create(final LinkedHashMap<String, String> ehtsMap, final RSAPrivateKey privateKey)
      throws PopTokenBuilderException {
    PopTokenBuilder popTokenBuilder = PopTokenBuilder.newInstance();
    popTokenBuilder.setEhtsKeyValueMap(ehtsMap);
    popTokenBuilder.signWith(privateKey);
    return popTokenBuilder.build();
  }

  private void includeBody(final LinkedHashMap<String, String> popRequestEhts) {
    // A null body is omitted; an empty string is still included.
    if (getBody() != null) {
      popRequestEhts.put(PopEhtsKey.BODY.keyName(), getBody());
    }
  }

  private void includeMandatoryHeaders(final LinkedHashMap<String, String> popRequestEhts,
                                       final Map<String, String> httpHeaders)
      throws PopTokenBuilderException {
    try {
      // copyMandatoryHeader throws a checked exception. The ThrowingConsumer adapter rethrows it
      // wrapped as a RuntimeException, which is caught below and converted back to
      // PopTokenBuilderException.
      MANDATORY_HEADERS.forEach(
          rethrow(mandatoryHeader -> copyMandatoryHeader(httpHeaders, popRequestEhts,
              mandatoryHeader)));
    } catch (RuntimeException re) {
      throw new PopTokenBuilderException(
          "Unexpected exception in pop signing: Error processing MANDATORY_HEADERS", re);
    }
  }

  private void includeOptionalHeaders(final LinkedHashMap<String, String> popRequestEhts,
                                      final Map<String, String> httpHeaders) {
    // Absent optional headers are skipped silently. A key present with a null value is still
    // copied.
    OPTIONAL_HEADERS.forEach(optionalHeader -> {
      if (httpHeaders.containsKey(optionalHeader)) {
        popRequestEhts.put(optionalHeader, httpHeaders.get(optionalHeader));
      }
    });
  }

  private static void copyMandatoryHeader(
      final Map httpHeaders,
      final LinkedHashMap popRequestEhts,
      final String mandatoryHeader) throws Exception {
    // The check is on the key, so a header present with a null value passes. Lookup is by exact
    // key; case is only ignored if the map itself does that.
    if (!httpHeaders.containsKey(mandatoryHeader)) {
      throw new PopTokenBuilderException("Mandatory header missing: " + mandatoryHeader);
    } else {
      popRequestEhts.put(mandatoryHeader, httpHeaders.get(mandatoryHeader));
    }
  }

  private String sanitizedUri(final String uriStr) {
    if (StringUtils.isEmpty(uriStr)) {
      return "";
    }
    String uriMsg;
    try {
      URL url = new URL(uriStr);
      uriMsg = url.getFile();
    } catch (MalformedURLException e) {
      uriMsg = uriStr;
    }
    return uriMsg;
  }

  /**
   * sign the PoP request with the specified Private key. It will use the {@link
   * PopSignHeaderOption} as DEFAULT and {@link PopSignBodyOption} as DEFAULT while signing
   *
   * <pre>
   *      PopTokenSigner signingEntity = new SpringRequestEntityPopTokenSigner<>(reqEntity);
   *      String popTokenString = signingEntity.sign(privateKey);
   * </pre>
   *
   * @param privateKey An object of {@link RSAPrivateKey}
   * @return The PoP token string
   * @throws PopTokenBuilderException if there is an error in constructing PoP token
   */
  @Override
  public String sign(final RSAPrivateKey privateKey) throws PopTokenBuilderException {
    return this.sign(privateKey, PopSignHeaderOption.DEFAULT, PopSignBodyOption.DEFAULT);
  }

  /**
   * sign the PoP request with the specified Private key. {@link PopSignHeaderOption} will contain
   * how the headers should be included while doing PoP Signing {@link PopSignBodyOption} will
   * specify whether or not Request body should be included while doing PoP signing. If the value
   * is set to INCLUDE then it will include the body. If the value is set to DEFAULT then the body
   * is included only if the HTTP Method is one of INCLUDE_BODY_FOR. For any other value the body
   * is not included.
   *
   * <pre>
   *      PopTokenSigner signingEntity = new SpringRequestEntityPopTokenSigner<>(reqEntity);
   *      String popTokenString = signingEntity.sign(privateKey, headerOption, bodyOption);
   * </pre>
   *
   * @param privateKey   An object of {@link RSAPrivateKey}
   * @param headerOption The {@link PopSignHeaderOption}
   * @param bodyOption   The {@link PopSignBodyOption}
   * @return The PoP token string
   * @throws PopTokenBuilderException if there is an error in constructing PoP token
   */
  @Override
  public String sign(
      final RSAPrivateKey privateKey,
      final PopSignHeaderOption headerOption,
      final PopSignBodyOption bodyOption)
      throws PopTokenBuilderException {
    // LinkedHashMap keeps insertion order: uri, method, then headers, then body. The builder
    // receives the entries in this order.
    LinkedHashMap<String, String> popRequestEhts = new LinkedHashMap<>();
    String uri = this.sanitizedUri(getHttpEndpoint());
    popRequestEhts.put(PopEhtsKey.URI.keyName(), uri);
    popRequestEhts.put(PopEhtsKey.HTTP_METHOD.keyName(), getHttpMethod());
    Map<String, String> httpHeaders = getHttpHeaders();
    // A null headerOption throws NullPointerException here. ALL copies every header without
    // checking mandatory ones.
    switch (headerOption) {
      case NONE:
        break;
      case ALL:
        popRequestEhts.putAll(httpHeaders);
        break;
      case ONLY_MANDATORY:
        includeMandatoryHeaders(popRequestEhts, httpHeaders);
        break;
      case DEFAULT:
      default:
        includeMandatoryHeaders(popRequestEhts, httpHeaders);
        includeOptionalHeaders(popRequestEhts, httpHeaders);
    }
    // INCLUDE_BODY_FOR is matched against the exact method string, such as "POST".
    if (bodyOption == PopSignBodyOption.INCLUDE) {
      includeBody(popRequestEhts);
    } else if (bodyOption == PopSignBodyOption.DEFAULT
        && INCLUDE_BODY_FOR.contains(getHttpMethod())) {
      includeBody(popRequestEhts);
    }
    String popTokenString = create(popRequestEhts, privateKey);
    // The token is stored only after the build succeeds, so a failed sign leaves any earlier token
    // in place.
    setPopTokenString(popTokenString);
    return popTokenString;
  }

  /**
   * Only narrows the lambda's type; ThrowingConsumer is itself a Consumer.
   */
  @NonNull
  private <T> Consumer<T> rethrow(@NonNull ThrowingConsumer<T> consumer) {
    return consumer;
  }
}
