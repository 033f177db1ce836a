/*
 * Message answering OTP requests. It holds an agent GUID, a client result, the list of requests,
 * the server time, a server error and a user-facing message, and it reports its type through
 * MoboPostLogType.OTP_REQUEST. It is filled either by the all-fields constructor or by the no-arg
 * constructor plus setters.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("OtpRequestResult")
@JsonDeserialize(as = OtpRequestResult.class)
public class OtpRequestResult implements Message, Serializable {
    private static final long serialVersionUID = 1L;

    public String agentGuid;
    private ClientResult clientResult;
    /**
     * The field is public, and getOtpList returns it by reference when it is non-null, so callers
     * may edit the list directly.
     */
    public List<OtpRequestFromClient> otpList = null;
    // DO NOT change method to returns a copy of list - if change to return copies, must make
    // this field not public

    public Long serverDateTimeMillis;

    /** Contains any error that occurs on the server when trying to fulfill client's request. */
    private String error;

    /** Contains any user-facing overriding StringResource messages. */
    private String userMessage;

    /**
     * Stores every argument as given, including null, and keeps the caller's list reference rather
     * than a copy.
     */
    public OtpRequestResult(final String agentGuid, final ClientResult clientResult, final List<OtpRequestFromClient> otpList,
            final Long serverDateTimeMillis, final String error, final String userMessage) {
        this.agentGuid = agentGuid;
        this.clientResult = clientResult;
        this.otpList = otpList;
        this.serverDateTimeMillis = serverDateTimeMillis;
        this.error = error;
        this.userMessage = userMessage;
    }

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
        // The type string comes from the OTP_REQUEST entry of MoboPostLogType, which keeps it in
        // step with that enum.
        return MoboPostLogType.OTP_REQUEST.getMessageTypeString();
    }

    public List<OtpRequestFromClient> getOtpList() {
        // Null becomes an immutable empty list, so adding to the returned list while the field is
        // null throws UnsupportedOperationException.
        return (otpList == null ? Collections.emptyList() : otpList);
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

    public void setOtpList(List<OtpRequestFromClient> otpList) {
        this.otpList = otpList;
    }

    @Override
    public void setServerDateTimeMillis(Long unixTimeInMillis) {
        this.serverDateTimeMillis = unixTimeInMillis;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public OtpRequestResult() {
        // The field already starts as null; this line only makes that explicit.
        otpList = null;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
