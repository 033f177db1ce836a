package com.valsaro.security.taap.poptoken.signer.impl;

import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.RequestEntity;

/**
 * Provides methods to PoP sign the Spring RequestEntity object and also to retrieve the PoP Token
 * String.
 *
 * @param <T> The Type of Request Body
 */
public final class SpringRequestEntityPopTokenSigner<T> extends AbstractPopTokenSigner {

  /**
   * The token is kept in this signer and is not written into the RequestEntity.
   */
  private RequestEntity<T> requestEntity;
  private String popTokenString;

  /**
   * Instantiates a new instance of {@link SpringRequestEntityPopTokenSigner}
   *
   * @param reqEntity The Spring {@link RequestEntity} object
   * @throws PopTokenBuilderException throws exception if the request object is null
   */
  public SpringRequestEntityPopTokenSigner(final RequestEntity<T> reqEntity)
      throws PopTokenBuilderException {
    if (reqEntity == null) {
      throw new PopTokenBuilderException(
          "Cannot construct RequestEntityPopTokenSignerobject with null RequestEntity");
    }
    this.requestEntity = reqEntity;
  }

  /**
   * Returns the body present in the request object
   *
   * @return the request body
   */
  @Override
  public String getBody() {
    // Only String bodies can be signed. Any other body type, or null, returns null, which means
    // the body is left out even with INCLUDE.
    Object body = requestEntity.getBody();
    String bodyStr = null;
    if (body instanceof String) {
      bodyStr = (String) body;
    }
    return bodyStr;
  }

  /**
   * Returns the HTTP Endpoint as present in the request object
   *
   * @return the full HTTP endpoint (URI)
   */
  @Override
  public String getHttpEndpoint() {
    return requestEntity.getUrl().toString();
  }

  /**
   * Gets the HTTP headers for the request object
   *
   * @return the HTTP headers associated with the request object
   */
  @Override
  public Map<String, String> getHttpHeaders() {
    // For headers with several values, only the first value of each is kept.
    return requestEntity.getHeaders().toSingleValueMap();
  }

  /**
   * Gets the HTTP Method
   *
   * @return the HTTP Method associated with the request object
   */
  @Override
  public String getHttpMethod() {
    // getMethod() may return null for a RequestEntity built without a method, which would throw
    // here.
    return requestEntity.getMethod().name();
  }

  @Override
  public void setPopTokenString(final String popTokenString) {
    this.popTokenString = popTokenString;
  }

  /**
   * get the Pop token string. This method is a helper method for scenarios where the PoP token
   * value is needed after signing is over. It throws PopTokenBuilderException if sign() is not
   * called or if PoP Signature failed. Only successful PoPSignature will store the PoP token string
   * in this signer
   * PopTokenSigner signer = new SpringRequestEntityPopTokenSigner<>(reqEntity);
   * signer.sign(privateKey);
   * // now retrieve the PoPToken
   * String popToken = signer.getPopTokenString();
   *
   * @return The PoP Token String
   * @throws PopTokenBuilderException If sign() is not previously called or if PoP signing failed
   */
  @Override
  public String getPopTokenString() throws PopTokenBuilderException {
    // Blank or null means sign has not succeeded yet.
    if (StringUtils.isNotBlank(popTokenString)) {
      return popTokenString;
    } else {
      throw new PopTokenBuilderException("This entity is not PoP signed yet!");
    }
  }
}
