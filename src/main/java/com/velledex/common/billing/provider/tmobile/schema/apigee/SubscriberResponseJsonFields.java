/*
 * Wraps one subscriber record under the field data, as in the sample bodies.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class SubscriberResponseJsonFields {
  public final SubscriberJsonFields data;

  public SubscriberResponseJsonFields(SubscriberJsonFields data) {
    this.data = data;
  }
}
