/*
 * Gson-mapped model holding only the isSignedOut flag; the Boolean stays null when the field is
 * absent.
 */
package com.valsaro.ras.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Logout implements Serializable {

    @SerializedName("isSignedOut")
    private Boolean isSignedOut;

    public Boolean getIsSignedOut() {
        return isSignedOut;
    }

    public void setIsSignedOut(Boolean isSignedOut) {
        this.isSignedOut = isSignedOut;
    }
}
