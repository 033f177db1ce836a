package com.valsaro.security.taap.poptoken.builder;

import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a PoP (proof of possession) token: an RS256-signed JWT whose "ehts" claim lists the
 * signed request parts (";"-separated keys, in order) and whose "edts" claim is the base64url
 * SHA-256 of their values concatenated in the same order. The token is valid for two minutes.
 */
public final class PopTokenBuilder {
  public static final long TOKEN_TTL_SECONDS = 120L;

  private LinkedHashMap<String, String> ehtsKeyValueMap;
  private RSAPrivateKey privateKey;

  private PopTokenBuilder() {
  }

  public static PopTokenBuilder newInstance() {
    return new PopTokenBuilder();
  }

  public PopTokenBuilder setEhtsKeyValueMap(final LinkedHashMap<String, String> ehtsKeyValueMap) {
    this.ehtsKeyValueMap = ehtsKeyValueMap;
    return this;
  }

  public PopTokenBuilder signWith(final RSAPrivateKey privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  public String build() throws PopTokenBuilderException {
    if (ehtsKeyValueMap == null || ehtsKeyValueMap.isEmpty()) {
      throw new PopTokenBuilderException("The ehtsKeyValueMap should not be null or empty");
    }
    if (privateKey == null) {
      throw new PopTokenBuilderException("The private key should not be null");
    }
    try {
      StringBuilder ehts = new StringBuilder();
      StringBuilder values = new StringBuilder();
      for (Map.Entry<String, String> entry : ehtsKeyValueMap.entrySet()) {
        if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
          throw new PopTokenBuilderException("The ehtsKeyValueMap should not contain empty keys");
        }
        if (ehts.length() > 0) {
          ehts.append(';');
        }
        ehts.append(entry.getKey());
        values.append(entry.getValue() == null ? "" : entry.getValue());
      }
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(values.toString().getBytes(StandardCharsets.UTF_8));

      long now = System.currentTimeMillis() / 1000L;
      JSONObject header = new JSONObject();
      header.put("alg", "RS256");
      header.put("typ", "JWT");
      JSONObject claims = new JSONObject();
      claims.put("iat", now);
      claims.put("exp", now + TOKEN_TTL_SECONDS);
      claims.put("ehts", ehts.toString());
      claims.put("edts", base64Url(digest));
      claims.put("jti", UUID.randomUUID().toString());
      claims.put("v", "1");

      String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
          + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
      return signingInput + "." + base64Url(signature.sign());
    } catch (PopTokenBuilderException e) {
      throw e;
    } catch (Exception e) {
      throw new PopTokenBuilderException("Error creating PoP token: " + e.getMessage(), e);
    }
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
