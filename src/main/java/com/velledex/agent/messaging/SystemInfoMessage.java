package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;

import java.io.Serializable;

/**
 * The message that carries the client's MoboSystemInfo to the management console
 * (ManagementConsoleManager.buildSystemInfoMessages).
 */
public class SystemInfoMessage implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private MoboSystemInfo systemInfo;
    private Long serverDateTimeMillis;

    public void setSystemInfo(MoboSystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public String getMessageType() {
        return "systemInfo";
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
