package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The client's Firebase messaging token, the item of a "fcmToken" or "sendFcmYaml" client message.
 */
public class FcmFromClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fcmToken;

    public FcmFromClient() {
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
