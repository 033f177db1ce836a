package com.velledex.agent.messaging;

import java.io.Serializable;

/**
 * What the client reports about itself to the management console (system info message, problem
 * report, systeminfo.xml): versions, GUIDs, licence info, preferences, object store size and the
 * platform it runs on.
 */
public class MoboSystemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientVersion;
    private java.util.Map licenseInfo;
    private String agentGuid;
    private String ownerGuid;
    private Object preferences;
    private long odbSize;
    private String ieVersion;
    private String officeVersion;
    private String javaVersion;
    private String osName;
    private String osArch;
    private String osVersion;
    private String loginUserName;

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setLicenseInfo(java.util.Map licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public String getOwnerGuid() {
        return ownerGuid;
    }

    public void setOwnerGuid(String ownerGuid) {
        this.ownerGuid = ownerGuid;
    }

    public Object getPreferences() {
        return preferences;
    }

    public void setPreferences(Object preferences) {
        this.preferences = preferences;
    }

    public void setOdbSize(long odbSize) {
        this.odbSize = odbSize;
    }

    public void setIeVersion(String ieVersion) {
        this.ieVersion = ieVersion;
    }

    public void setOfficeVersion(String officeVersion) {
        this.officeVersion = officeVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }
}
