/*
 * Wraps one error object under the field error for an error response body.
 */
package com.velledex.common.billing.provider.dish.schema;

public class ErrorResponseJsonFields {
  public ErrorJsonFields error;
  public ErrorResponseJsonFields(ErrorJsonFields errorObj) {
    this.error = errorObj;
  }
  }
