/*
 * Declares the two profile requests, V1 and V3, each handed back as an AsdkOperation for the
 * caller to run.
 */
package com.valsaro.ras.profile;

import java.util.Map;

import operations.AsdkOperation;

public interface ProfileAgent {
    /**
     * V1 Profile Call
     */
    AsdkOperation doV1ProfileCall(String flow, String msisdn, String moduleName);
    /**
     * V3 Profile Call
     */
    AsdkOperation doV3ProfileCall (Map<String, String> queryParams, String datToken);

}
