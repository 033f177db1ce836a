package com.valsaro.security.taap.poptoken.signer.impl;

import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;
import com.valsaro.security.taap.poptoken.signer.model.PopTokenRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An object of this class provides methods to create the PoP token string for a request object that
 * implements PopTokenRequest interface. It allows requests other than Spring RequestEntity objects
 * to be signed.
 *
 */
public final class GenericRequestPopTokenSigner extends AbstractPopTokenSigner {

  /**
   * Header, body and token storage are all delegated to this object.
   */
  private PopTokenRequest requestEntity;

  /**
   * Instantiates a new instance of {@link GenericRequestPopTokenSigner}
   *
   * @param requestEntity The request object
   * @throws PopTokenBuilderException If the request object is null
   */
  public GenericRequestPopTokenSigner(final PopTokenRequest requestEntity)
      throws PopTokenBuilderException {
    // Null is rejected here so that later getters never dereference null.
    if (requestEntity == null) {
      throw new PopTokenBuilderException(
          "Cannot construct GenericPopTokenRequestSigner with null");
    }
    this.requestEntity = requestEntity;
  }

  /**
   * Returns the body present in the request object
   *
   * @return the request body
   */
  @Override
  public String getBody() {
    return requestEntity.getBody();
  }

  /**
   * Returns the HTTP Endpoint as present in the request object
   *
   * @return the full HTTP endpoint (URI)
   */
  @Override
  public String getHttpEndpoint() {
    return requestEntity.getHttpEndpoint();
  }

  /**
   * Gets the HTTP headers
   *
   * @return the HTTP headers associated with the request object
   */
  @Override
  public Map<String, String> getHttpHeaders() {
    return requestEntity.getHttpHeaders();
  }

  /**
   * Gets the HTTP Method
   *
   * @return the HTTP Method associated with the request object
   */
  @Override
  public String getHttpMethod() {
    return requestEntity.getHttpMethod();
  }

  /**
   * get the Pop token string. This method is a helper method for scenarios where the PoP token
   * value is needed after signing is over. It throws PopTokenBuilderException if sign() is not
   * called or if PoP Signature failed. Only successful PoPSignature will write the PoP token string
   * to request object
   *
   * <pre>
   *      PopTokenSigner signingEntity = new GenericRequestPopTokenSigner(request);
   *      signingEntity.sign(privateKey);
   *      // now retrieve the PoP token
   *      String popToken = signingEntity.getPopTokenString();
   * </pre>
   *
   * @return The PoP Token String
   * @throws PopTokenBuilderException If sign() is not previously called or if PoP signing failed
   */
  @Override
  public String getPopTokenString() throws PopTokenBuilderException {
    final String popTokenString = requestEntity.getPopTokenString();
    // Blank counts as unsigned, so a whitespace-only token also causes the exception.
    if (StringUtils.isBlank(popTokenString)) {
      throw new PopTokenBuilderException("PoP token string not found. The request"
          + " object may not have been PoP signed yet!");
    }
    return popTokenString;
  }

  /**
   * Sets the pop token string
   *
   * @param popTokenString the PoPToken String value
   */
  @Override
  public void setPopTokenString(final String popTokenString) {
    requestEntity.setPopTokenString(popTokenString);
  }
}
