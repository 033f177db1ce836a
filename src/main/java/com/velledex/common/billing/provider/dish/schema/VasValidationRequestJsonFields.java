/*
 * Request body for a validation call, holding the msisdn, subscriptionId and iccId exactly as
 * passed to the constructor.
 */
package com.velledex.common.billing.provider.dish.schema;

public class VasValidationRequestJsonFields {

    public String msisdn;
    public String subscriptionId;
    public String iccId;

    public VasValidationRequestJsonFields(String msisdn, String subscriptionId, String iccId) {
        this.msisdn = msisdn;
        this.subscriptionId = subscriptionId;
        this.iccId = iccId;
    }
  }
