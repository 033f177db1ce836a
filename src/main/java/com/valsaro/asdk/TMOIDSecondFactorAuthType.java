/*
 * Groups two string constants for the second-factor auth type, and SOURCE retention keeps the
 * annotation out of class files.
 */
package com.valsaro.asdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TMOIDSecondFactorAuthType {
    String TMO_ID_SECOND_FACTOR_AUTH_TYPE_TEXT_MESSAGE = "loa3";
    String TMO_ID_SECOND_FACTOR_AUTH_TYPE_TEXT_MESSAGE_SECURITY_QUESTIONS = "loa3sa";

}
