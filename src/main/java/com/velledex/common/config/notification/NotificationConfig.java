package com.velledex.common.config.notification;

import com.velledex.common.config.MoboConfigBase;

/**
 * Title and body of a notification (a reminder, a trial phase or a user message). Both default
 * to empty text so a notification built from defaults shows nothing rather than "null".
 */
public class NotificationConfig implements MoboConfigBase {
    private String title = "";
    private String body = "";

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (title == null || body == null) {
            throw new IllegalArgumentException("Notification title and body must be set");
        }
    }
}
