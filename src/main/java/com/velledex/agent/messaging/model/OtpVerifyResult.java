package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.List;

/**
 * This type name must match what the server writes for verify results.
 */
@JsonTypeName("OtpVerifyResult")
@JsonDeserialize(as = OtpVerifyResult.class)
public class OtpVerifyResult implements Message, Serializable {
    private static final long serialVersionUID = 1L;

    public String agentGuid;
    private ClientResult clientResult;
    /**
     * The field is public and the getter returns it uncopied, so callers share one list.
     */
    public List<OtpVerifyFromClient> otpList = null;
    // DO NOT change method to returns a copy of list - if change to return copies, must make
    // this field not public

    public Long serverDateTimeMillis;

    /** Contains any error that occurs on the server when trying to fulfill client's request. */
    private String error;

    /** Contains any user-facing overriding StringResource messages. */
    private String userMessage;

    public String getAgentGuid() {
        return agentGuid;
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public String getError() {
        return error;
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.OTP_VERIFY.getMessageTypeString();
    }

    public List<OtpVerifyFromClient> getOtpList() {
        // Unlike OtpRequestResult, this getter can return null when no list was set, so callers
        // must check for null.
        return otpList;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return (serverDateTimeMillis);
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public void setClientResult(ClientResult clientResult) {
        this.clientResult = clientResult;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setOtpList(List<OtpVerifyFromClient> otpList) {
        this.otpList = otpList;
    }

    @Override
    public void setServerDateTimeMillis(Long unixTimeInMillis) {
        this.serverDateTimeMillis = unixTimeInMillis;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
