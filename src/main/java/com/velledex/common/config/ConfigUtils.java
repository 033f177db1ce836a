/*
 * Holds a static length check that config validation can call for string fields.
 */
package com.velledex.common.config;

import app.core.InputFormatter;
import app.core.Preconditions2;

public class ConfigUtils {
    /**
     * Null values, and values of length up to maxLength, return at once. For maxLength 5, "abcdef"
     * (length 6) builds a message naming the field, the limit and the value.
     */
    public static void validateFieldLength(String fieldName, String fieldValue, int maxLength) throws IllegalArgumentException {
        if (fieldValue != null) {
            if (fieldValue.length() <= maxLength) {
                return;
            }

            String message = fieldName + " exceeds max length: " + maxLength + "\n\tfieldValue=" + fieldValue;
            // Only fails hard when strict validation is on; otherwise the overlong value is accepted
            if (Preconditions2.isStrictValidation()) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                // The message is passed through InputFormatter.format before becoming the
                // exception text.
                sb.append(InputFormatter.format(message));
                throw new IllegalArgumentException(sb.toString());
            }
        }
    }
}
