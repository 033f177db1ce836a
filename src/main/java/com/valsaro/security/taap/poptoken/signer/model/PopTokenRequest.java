package com.valsaro.security.taap.poptoken.signer.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain HTTP request to PoP sign: endpoint, method, headers and body; the signer stores the
 * resulting token in it.
 */
public class PopTokenRequest {
  private String httpEndpoint;
  private String httpMethod;
  private Map<String, String> httpHeaders = new LinkedHashMap<>();
  private String body;
  private String popTokenString;

  public PopTokenRequest() {
  }

  public PopTokenRequest(String httpEndpoint, String httpMethod, Map<String, String> httpHeaders, String body) {
    this.httpEndpoint = httpEndpoint;
    this.httpMethod = httpMethod;
    if (httpHeaders != null) {
      this.httpHeaders = httpHeaders;
    }
    this.body = body;
  }

  public String getHttpEndpoint() {
    return httpEndpoint;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public Map<String, String> getHttpHeaders() {
    return httpHeaders;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getPopTokenString() {
    return popTokenString;
  }

  public void setPopTokenString(String popTokenString) {
    this.popTokenString = popTokenString;
  }
}
