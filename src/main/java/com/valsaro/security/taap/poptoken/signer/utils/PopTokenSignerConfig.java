package com.valsaro.security.taap.poptoken.signer.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Header and method lists the PoP signers use: headers that must be signed, headers signed when
 * present, and the HTTP methods whose body is signed by default.
 */
public class PopTokenSignerConfig {
  public static final List<String> MANDATORY_HEADERS =
      Collections.unmodifiableList(Arrays.asList("Authorization"));

  public static final List<String> OPTIONAL_HEADERS =
      Collections.unmodifiableList(Arrays.asList("Content-Type", "Accept", "X-Auth-Originator"));

  public static final List<String> INCLUDE_BODY_FOR =
      Collections.unmodifiableList(Arrays.asList("POST", "PUT", "PATCH"));
}
