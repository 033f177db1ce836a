package com.valsaro.security.taap.poptoken.signer.model;

/**
 * Which request headers go into the PoP token: none, all, only the mandatory ones, or (DEFAULT)
 * the mandatory ones plus those optional ones that are present.
 */
public enum PopSignHeaderOption {
  NONE,
  ALL,
  ONLY_MANDATORY,
  DEFAULT
}
