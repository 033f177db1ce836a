/*
 * Wraps an array of error entries under the field errors, storing the array reference as given.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class ErrorResponseJsonFields {
    public final ErrorJsonFields[] errors;

    public ErrorResponseJsonFields(ErrorJsonFields[] errorObjs) {
      this.errors = errorObjs;
    }
  }
