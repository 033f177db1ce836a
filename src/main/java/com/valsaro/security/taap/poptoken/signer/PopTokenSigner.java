package com.valsaro.security.taap.poptoken.signer;

import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;
import com.valsaro.security.taap.poptoken.signer.model.PopSignBodyOption;
import com.valsaro.security.taap.poptoken.signer.model.PopSignHeaderOption;

import java.security.interfaces.RSAPrivateKey;

/**
 * The PopTokenSigner interface provides methods to perform PoP signing as well as to retrieve POP
 * tokens.
 *
 */
public interface PopTokenSigner {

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
  String sign(RSAPrivateKey privateKey) throws PopTokenBuilderException;

  /**
   * sign the PoP request with the specified Private key. {@link PopSignHeaderOption} will contain
   * how the headers should be included while doing PoP Signing {@link PopSignBodyOption} will
   * specify whether or not Request body should be included while doing PoP signing.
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
  String sign(RSAPrivateKey privateKey, PopSignHeaderOption headerOption,
              PopSignBodyOption bodyOption) throws PopTokenBuilderException;

  /**
   * Returns the token stored by the last successful sign call. The shown implementations throw if
   * no non-blank token is present.
   */
  String getPopTokenString() throws PopTokenBuilderException;

}
