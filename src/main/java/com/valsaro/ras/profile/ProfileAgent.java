package com.valsaro.ras.profile;

import java.util.Map;

import mh.e_2;

public interface ProfileAgent {
    /**
     * V1 Profile Call
     */
    e_2 doV1ProfileCall(String flow, String msisdn, String moduleName);
    /**
     * V3 Profile Call
     */
    e_2 doV3ProfileCall (Map<String, String> queryParams, String msisdn);

}
