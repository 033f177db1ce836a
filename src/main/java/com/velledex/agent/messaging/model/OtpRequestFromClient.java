/*
 * Serializable request that carries a phone number and a billing method for an OTP. Jackson
 * registers it under the type name OtpRequestFromClient and builds it as this class.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

/**
 * Jackson uses this type name to identify this class in polymorphic JSON.
 */
@JsonTypeName("OtpRequestFromClient")
@JsonDeserialize(as = OtpRequestFromClient.class)
public class OtpRequestFromClient implements Serializable {
    private static final long serialVersionUID = 1L;

    private String phoneNumber;
    private ProductBillingMethod productBillingMethod;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }
}
