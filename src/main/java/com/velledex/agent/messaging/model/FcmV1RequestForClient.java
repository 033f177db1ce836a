package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * A push message the console forwards back to the sending client ("clientForwardMessageToSelf").
 */
public class FcmV1RequestForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String body;
    private String data;

    public FcmV1RequestForClient() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
