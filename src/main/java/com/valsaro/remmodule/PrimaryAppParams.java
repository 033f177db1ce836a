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
    public void setFlow(String flow) { FLOW = flow; }
    public String getFLOWCOMPONENT() { return FLOWCOMPONENT; }
    public void setFLOWCOMPONENT(String v) { FLOWCOMPONENT = v; }
    public Map getAUTHPARAMS() { return AUTHPARAMS; }
    public void setAUTHPARAMS(Map v) { AUTHPARAMS = v; }
    public String getTRANSID() { return TRANSID; }
    public void setTRANSID(String v) { TRANSID = v; }
    public String getTRANSSTART() { return TRANSSTART; }
    public void setTRANSSTART(String v) { TRANSSTART = v; }
    /** Sets TRANSSTART from a time in epoch milliseconds, as a UTC time stamp. */
    public void setTRANSSTARTTime(long millis) { TRANSSTART = com.valsaro.commonssdk.utils.AsdkDateUtils.INSTANCE.formatTimeStamp(millis, java.util.TimeZone.getTimeZone("UTC")); }
    public String getTRANSEND() { return TRANSEND; }
    public void setTRANSEND(String v) { TRANSEND = v; }
    public String getSSOTTLREMAINING() { return SSOTTLREMAINING; }
    public void setSSOTTLREMAINING(String v) { SSOTTLREMAINING = v; }
    public String getLOGINID() { return LOGINID; }
    public void setLOGINID(String v) { LOGINID = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public String getSYSTEMMESSAGE() { return SYSTEMMESSAGE; }
    public void setSYSTEMMESSAGE(String v) { SYSTEMMESSAGE = v; }
    public String getUSERMESSAGE() { return USERMESSAGE; }
    public void setUSERMESSAGE(String v) { USERMESSAGE = v; }
    public String getFAILUREREASON() { return FAILUREREASON; }
    public void setFAILUREREASON(String v) { FAILUREREASON = v; }
    public String getNETWORKTYPE() { return NETWORKTYPE; }
    public void setNETWORKTYPE(String v) { NETWORKTYPE = v; }
    public String getAPPVERSION() { return APPVERSION; }
    public void setAPPVERSION(String v) { APPVERSION = v; }
    public String getAPPNAME() { return APPNAME; }
    public void setAPPNAME(String v) { APPNAME = v; }
    public String getSDKID() { return SDKID; }
    public void setSDKID(String v) { SDKID = v; }
    public String getCLIENTID() { return CLIENTID; }
    public void setCLIENTID(String v) { CLIENTID = v; }
    public String getMICROSERVICEENV() { return MICROSERVICEENV; }
    public void setMICROSERVICEENV(String v) { MICROSERVICEENV = v; }
    public String getKEEPMELOGGEDIN() { return KEEPMELOGGEDIN; }
    public void setKEEPMELOGGEDIN(String v) { KEEPMELOGGEDIN = v; }
    public String getISDEVICEBIOCAPABLE() { return ISDEVICEBIOCAPABLE; }
    public void setISDEVICEBIOCAPABLE(String v) { ISDEVICEBIOCAPABLE = v; }
    public String getISDEVICEBIOENROLLED() { return ISDEVICEBIOENROLLED; }
    public void setISDEVICEBIOENROLLED(String v) { ISDEVICEBIOENROLLED = v; }
    public String getISDEVICEBIOREGISTERED() { return ISDEVICEBIOREGISTERED; }
    public void setISDEVICEBIOREGISTERED(String v) { ISDEVICEBIOREGISTERED = v; }
    public String getBIOMETRYTYPE() { return BIOMETRYTYPE; }
    public void setBIOMETRYTYPE(String v) { BIOMETRYTYPE = v; }
    public String getISPUSHNOTIFICATIONENABLED() { return ISPUSHNOTIFICATIONENABLED; }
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
