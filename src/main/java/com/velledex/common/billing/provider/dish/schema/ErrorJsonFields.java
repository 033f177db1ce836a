package com.velledex.common.billing.provider.dish.schema;

/**
 * The error object of a Dish VAS error answer ({"error":{"code", "message", "description"}}).
 */
public class ErrorJsonFields {
  public final String code;
  public final String message;
  public final String description;

  public ErrorJsonFields(String code, String message, String description) {
    this.code = code;
    this.message = message;
    this.description = description;
  }
}
