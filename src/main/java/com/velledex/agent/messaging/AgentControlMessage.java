/*
 * Carries an agent control request: the text or byte content and the response code are kept in
 * fields inherited from CommonControlMessage, while the disabled reason, FCM token, blacklist
 * version and content format live in the inherited recognizedHeaders map, keyed by
 * AgentRequestHeader constants. Each header-backed getter reads its key and casts the value to
 * String, so a setter and its getter share that one map entry. Content format goes into the map as
 * the enum constant's name and is turned back into a ContentFormat on read.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.ContentFormat;

public class AgentControlMessage extends CommonControlMessage {

    public final static String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
    public final static String CONTENT_TYPE_TEXT_XML = "text/xml";
    public static final String EXCESSIVE_RESTARTS = "excessive restarts";
    public final static String METHOD_APPROVE_DETAILED_STATS = "approveDetailedStats";
    public final static String METHOD_BOOTSTRAP_CHECKIN = "bootstrapCheckin";
    public final static String METHOD_CHECK_CLIENT_ENABLED = "checkClientEnabled";
    public final static String METHOD_CHECK_FOR_PR = "checkForPR";
    public final static String METHOD_GET_AGENT_MESSAGE = "getAgentMessage";
    public final static String METHOD_POST_LOGS = "postLogs";
    public final static String METHOD_PRE_BOOTSTRAP = "preBootstrap";
    public final static String METHOD_USER_DISABLED_CF = "userDisabledCacheFront";

    @Override
    public byte[] getContentBytes() {
        return contentBytes;
    }

    public ContentFormat getContentFormat() {
        // A missing entry gives null; otherwise the stored string must equal a ContentFormat
        // constant name exactly, since valueOf throws IllegalArgumentException on anything else.
        String contentFormatStr = (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_FORMAT);
        return contentFormatStr == null ? null : ContentFormat.valueOf(contentFormatStr);
    }

    @Override
    public String getContentText() {
        return contentText;
    }

    public String getDisabledReason()  {
        return (String) recognizedHeaders.get(AgentRequestHeader.AUTO_DISABLED);
    }

    public String getFcmToken() {
        return (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN);
    }

    @Override
    public String getResponseCode() {
        return responseCode;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setContentFormat(ContentFormat contentFormat) {
        // Stores name() rather than the enum so that getContentFormat can rebuild it with valueOf;
        // a null argument throws NullPointerException here.
        this.recognizedHeaders.put(AgentRequestHeader.CONTENT_FORMAT, contentFormat.name());
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setDisabledReason(String disabledReason) {
        this.recognizedHeaders.put(AgentRequestHeader.AUTO_DISABLED, disabledReason);
    }

    public void setFcmToken(String token)  {
        recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN, token);
    }

    @Override
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getBlacklistVersion() {
        return (String) this.recognizedHeaders.get(AgentRequestHeader.BLACKLIST_VERSION);
    }

    public void setBlacklistVersion(String blacklistVersion) {
        this.recognizedHeaders.put(AgentRequestHeader.BLACKLIST_VERSION, blacklistVersion);
    }

    @Override
    public String toString() {
        // Content bytes are summarized by length, e.g. a 3-byte array prints as [length=3]; the
        // content format is parsed again here, so a malformed stored name makes this method throw.
        return "AgentControlMessage{" +
                "contentText='" + contentText + '\'' +
                ", contentBytes=" + ((contentBytes != null) ? "[length=" + contentBytes.length + "]" : "null") +
                ", responseCode='" + responseCode + '\'' +
                ", disabledReason='" + getDisabledReason() + '\'' +
                ", blacklistVersion='" + getBlacklistVersion() + '\'' +
                ", fcmToken='" + getFcmToken() + '\'' +
                ", contentFormat='" + getContentFormat() + '\'' +
                ", recognizedHeaders=" + recognizedHeaders +
                ", resourceGroupProperties=" + recognizedHeaders.get(AgentRequestHeader.RESOURCE_GROUP_PROPERTY) +
                '}';
    }
}
