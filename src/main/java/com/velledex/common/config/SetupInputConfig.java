/*
 * Holds the setup input fields a client must collect, taken from a fixed enum, plus a description
 * for each field. Descriptions are stored raw and passed through LocalizedTextConfig each time
 * they are read. validate demands at least one required field.
 */
package com.velledex.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Inputs (Account, Device, Etc) required by the client application
 */
public class SetupInputConfig implements MoboConfigBase {
    /**
     * Defaults to empty, which validate rejects, so the setter must be called before validation
     * can pass.
     */
    private SetupInputConfigField[] requiredInputFields = {};
    private Map<SetupInputConfigField, String> inputFieldDescription = new HashMap<>();

    public enum SetupInputConfigField {
        ACTIVATION_INVITE_INPUT, EMAIL, FULL_NAME, ACTIVATION_LINK, FIRST_NAME, LAST_NAME, SUBSCRIBER_MSISDN, SUBSCRIBER_OTP_CODE, OTP_TERMS_AND_CONDITIONS,
        DEVICE_NAME
    }
    /**
     * Returns the field descriptions, localized
     */
    public Map<SetupInputConfigField, String> getInputFieldDescription() {
        // Builds a fresh map on each call, so callers can't change the stored descriptions through
        // it. A null map set through the setter would throw NullPointerException here.
        Map<SetupInputConfigField, String> inputFieldDescriptionRet = new HashMap<>();
        for (Map.Entry<SetupInputConfigField, String> curEntry : inputFieldDescription.entrySet()) {
            inputFieldDescriptionRet.put(curEntry.getKey(), LocalizedTextConfig.get(curEntry.getValue()));
        }
        return inputFieldDescriptionRet;
    }
    public SetupInputConfigField[] getRequiredInputFields() {
        return requiredInputFields;
    }
    public void setInputFieldDescription(Map<SetupInputConfigField, String> inputFieldDescription) {
        this.inputFieldDescription = inputFieldDescription;
    }
    public void setRequiredInputFields(SetupInputConfigField[] requiredInputFields) {
        this.requiredInputFields = requiredInputFields;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (this.requiredInputFields == null || this.requiredInputFields.length == 0) {
            throw new IllegalArgumentException("requiredInputFields cannot be null or empty");
        }
    }
}
