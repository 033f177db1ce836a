/*
 * Copies one named header from a source map into a target map on each acceptWithException call,
 * throwing PopTokenBuilderException when the source lacks the key; both maps are held by
 * reference.
 */
package com.valsaro.security.taap.poptoken.signer.impl;

import com.valsaro.security.taap.poptoken.builder.exception.PopTokenBuilderException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.function.ThrowingConsumer;

/**
 * Copies a mandatory header from the source headers into the target map, failing if it is absent.
 */
public final class MandatoryHeaderCopier implements ThrowingConsumer {

  public final Map sourceHeaders;
  public final LinkedHashMap targetHeaders;

  public MandatoryHeaderCopier(final Map sourceHeaders, final LinkedHashMap targetHeaders) {
    this.sourceHeaders = sourceHeaders;
    this.targetHeaders = targetHeaders;
  }

  @Override
  public void acceptWithException(final Object header) throws Exception {
    if (!sourceHeaders.containsKey(header)) {
      throw new PopTokenBuilderException("Mandatory header missing: " + header);
    }
    // A key present with a null value is still copied, because only containsKey is checked.
    targetHeaders.put(header, sourceHeaders.get(header));
  }
}
