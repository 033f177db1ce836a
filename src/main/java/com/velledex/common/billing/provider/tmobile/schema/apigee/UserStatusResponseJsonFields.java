/*
 * Wraps the user status under the field userStatus, matching the nesting of the active features
 * sample.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class UserStatusResponseJsonFields {
  public final UserStatusJsonFields userStatus;

  public UserStatusResponseJsonFields(UserStatusJsonFields userStatus) {
    this.userStatus = userStatus;
  }
}
