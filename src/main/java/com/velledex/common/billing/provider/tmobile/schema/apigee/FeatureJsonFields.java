/*
 * Describes one feature in a user status response, with its own code and the array of included
 * feature codes that hasFeature searches.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class FeatureJsonFields {
  public final String code;
  public final String description;
  public final String subscriptionType;
  public final boolean updatable;
  public final String status;
  public final boolean bundled;
  public final String[] included_features;

  public FeatureJsonFields(
      String code,
      String description,
      String subscriptionType,
      boolean updatable,
      String status,
      boolean bundled,
      String[] included_features) {
    this.code = code;
    this.description = description;
    this.subscriptionType = subscriptionType;
    this.updatable = updatable;
    this.status = status;
    this.bundled = bundled;
    this.included_features = included_features;
  }

  /** Returns true if the feature contains an included_feature as the given code. */
  public boolean hasFeature(String code) {
    // Linear scan that returns true on the first exact, case-sensitive match, e.g. {"ZWIFIPTS"}
    // with "ZWIFIPTS"; an empty array gives false, and a null array or null element throws
    // NullPointerException.
    for (String includedFeature : this.included_features) {
      if (includedFeature.equals(code)) {
        return true;
      }
    }
    return false;
  }
}
