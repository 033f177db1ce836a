package com.valsaro.security.taap.poptoken.signer.model;

/**
 * Whether the request body goes into the PoP token: always (INCLUDE), never (EXCLUDE), or
 * (DEFAULT) only for the HTTP methods that carry a body.
 */
public enum PopSignBodyOption {
  INCLUDE,
  EXCLUDE,
  DEFAULT
}
