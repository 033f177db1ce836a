/*
 * Immutable error entry with a reason code, a system-facing message and a user-facing message, all
 * fixed at construction.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class ErrorJsonFields {

  public final String reasonCode;
  public final String systemMessage;
  public final String userMessage;

  public ErrorJsonFields(String reasonCode, String systemMessage, String userMessage) {
    this.reasonCode = reasonCode;
    this.systemMessage = systemMessage;
    this.userMessage = userMessage;
  }
}
