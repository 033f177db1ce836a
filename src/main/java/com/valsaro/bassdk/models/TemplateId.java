package com.valsaro.bassdk.models;

/**
 * E-mail templates the BAS flows ask the e-mail service for when a biometric template is created,
 * changed or deleted. The constant's name is what is sent (EmailRequest "process") and what the
 * de-register worker carries in its input data (EMAIL_TEMPLATE_ID, read back with valueOf).
 */
public enum TemplateId {
    BIO_TEMPLATE_CREATION,
    BIO_TEMPLATE_CHANGE,
    BIO_TEMPLATE_DELETE;

    public static TemplateId getBioTemplateCreation() {
        return BIO_TEMPLATE_CREATION;
    }

    public static TemplateId getBioTemplateChange() {
        return BIO_TEMPLATE_CHANGE;
    }

    public static TemplateId getBioTemplateDelete() {
        return BIO_TEMPLATE_DELETE;
    }
}
