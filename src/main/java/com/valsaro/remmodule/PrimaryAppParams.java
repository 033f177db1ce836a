package com.valsaro.remmodule;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The report-wide ("primary app") parameters of a REM report: which flow it is, the app, device
 * and session facts, and the outcome. GenerateRemReport fills most of them when it prepares the
 * report; flows set the outcome (status, messages) as their calls finish.
 */
public class PrimaryAppParams {
    @SerializedName("flow")
    public String FLOW;
    @SerializedName("flowComponent")
    public String FLOWCOMPONENT;
    @SerializedName("authParams")
    public Map AUTHPARAMS;
    @SerializedName("transId")
    public String TRANSID;
    @SerializedName("transStart")
    public String TRANSSTART;
    @SerializedName("transEnd")
    public String TRANSEND;
    @SerializedName("ssoTtlRemaining")
    public String SSOTTLREMAINING;
    @SerializedName("loginId")
    public String LOGINID;
    @SerializedName("status")
    public String status;
    @SerializedName("systemMessage")
    public String SYSTEMMESSAGE;
    @SerializedName("userMessage")
    public String USERMESSAGE;
    @SerializedName("failureReason")
    public String FAILUREREASON;
    @SerializedName("networkType")
    public String NETWORKTYPE;
    @SerializedName("appVersion")
    public String APPVERSION;
    @SerializedName("appName")
    public String APPNAME;
    @SerializedName("sdkId")
    public String SDKID;
    @SerializedName("clientId")
    public String CLIENTID;
    @SerializedName("microserviceEnv")
    public String MICROSERVICEENV;
    @SerializedName("keepMeLoggedIn")
    public String KEEPMELOGGEDIN;
    @SerializedName("isDeviceBioCapable")
    public String ISDEVICEBIOCAPABLE;
    @SerializedName("isDeviceBioEnrolled")
    public String ISDEVICEBIOENROLLED;
    @SerializedName("isDeviceBioRegistered")
    public String ISDEVICEBIOREGISTERED;
    @SerializedName("biometryType")
    public String BIOMETRYTYPE;
    @SerializedName("isPushNotificationEnabled")
    public String ISPUSHNOTIFICATIONENABLED;

    public PrimaryAppParams() {
    }

    public String getFlow() { return FLOW; }
    public String getFLOWCOMPONENT() { return FLOWCOMPONENT; }
    public Map getAUTHPARAMS() { return AUTHPARAMS; }
    public String getTRANSID() { return TRANSID; }
    public void setTRANSID(String v) { TRANSID = v; }
    public void setTRANSSTART(String v) { TRANSSTART = v; }
    /** Sets TRANSSTART from a time in epoch milliseconds, as a UTC time stamp. */
    public void setTRANSSTARTTime(long millis) { TRANSSTART = com.valsaro.commonssdk.utils.AsdkDateUtils.INSTANCE.formatTimeStamp(millis, java.util.TimeZone.getTimeZone("UTC")); }
    public void setTRANSEND(String v) { TRANSEND = v; }
    public void setSSOTTLREMAINING(String v) { SSOTTLREMAINING = v; }
    public void setLOGINID(String v) { LOGINID = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public void setSYSTEMMESSAGE(String v) { SYSTEMMESSAGE = v; }
    public void setUSERMESSAGE(String v) { USERMESSAGE = v; }
    public String getFAILUREREASON() { return FAILUREREASON; }
    public void setFAILUREREASON(String v) { FAILUREREASON = v; }
    public void setNETWORKTYPE(String v) { NETWORKTYPE = v; }
    public void setAPPVERSION(String v) { APPVERSION = v; }
    public void setAPPNAME(String v) { APPNAME = v; }
    public void setSDKID(String v) { SDKID = v; }
    public void setCLIENTID(String v) { CLIENTID = v; }
    public void setMICROSERVICEENV(String v) { MICROSERVICEENV = v; }
    public void setKEEPMELOGGEDIN(String v) { KEEPMELOGGEDIN = v; }
    public void setISDEVICEBIOCAPABLE(String v) { ISDEVICEBIOCAPABLE = v; }
    public void setISDEVICEBIOENROLLED(String v) { ISDEVICEBIOENROLLED = v; }
    public void setISDEVICEBIOREGISTERED(String v) { ISDEVICEBIOREGISTERED = v; }
    public void setBIOMETRYTYPE(String v) { BIOMETRYTYPE = v; }
    public void setISPUSHNOTIFICATIONENABLED(String v) { ISPUSHNOTIFICATIONENABLED = v; }

    /** Builds the parameters a flow knows when its report starts. */
    public static class Builder {
        private final PrimaryAppParams params = new PrimaryAppParams();

        public Builder flow(String flow) { params.FLOW = flow; return this; }
        public Builder flowcomponent(String flowComponent) { params.FLOWCOMPONENT = flowComponent; return this; }
        public Builder authparams(Map authParams) { params.AUTHPARAMS = authParams; return this; }
        public Builder transid(String transId) { params.TRANSID = transId; return this; }
        public Builder ssottlremaining(String ssoTtlRemaining) { params.SSOTTLREMAINING = ssoTtlRemaining; return this; }
        public Builder loginid(String loginId) { params.LOGINID = loginId; return this; }
        public Builder status(String status) { params.status = status; return this; }

        public PrimaryAppParams build() {
            return params;
        }
    }
}
