package com.velledex.agent.messaging.model;

/**
 * A site account as the management console sends it to the client (ConfigSyncTask applies it to
 * the local Account2). Boolean fields carry the console's "_is" prefix; ReflectiveJsonMapper reads
 * them under the plain JSON names ("_isEnabled" from "enabled"), other fields without the "_".
 */
public class Account {

 /** How the client tests that the account's site can be reached. */
    public enum ConnectTestType {
        TCP,
        HTTP
    }

    public long siteConfigOid;
    public long serverOid;
    public int viewSeq;
    public String name;
    public String url;
    public boolean _isUrlRegEx;
    public boolean _isEnabled;
    public boolean _isUserEditable;
    public boolean _isUserDisableable;
    public boolean _isUserSyncable;
    public boolean _isUserCanEditCacheDetails;
    public boolean _isUserCanEditConnectivity;
    public boolean _isUserCanEditLocation;
    public boolean _isUserCanEditSyncSchedule;
    public boolean _isUserCanPurgeCache;
    public boolean _isAccountTemplate;
    public boolean _isAutoBaseUrl;
    public java.util.List<String> hostAliases;
    public boolean _isPwRequired;
    public boolean _isIwaEnabled;
    public boolean _isUseFormBasedAuth;
    public String formBasedAuthConfigName;
    public boolean _isTestModeAuto;
    public int testInterval;
    public Integer testTimeout;
    public ConnectTestType testType;
    public Integer testTcpPort;
    public String testHttpUrl;
    public int cacheMax;
    public String appTypeForce;

    public long getSiteConfigOid() {
        return siteConfigOid;
    }

    public long getServerOid() {
        return serverOid;
    }

    public int getViewSeq() {
        return viewSeq;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public boolean isUrlRegEx() {
        return _isUrlRegEx;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public void setEnabled(boolean value) {
        this._isEnabled = value;
    }

    public boolean isUserEditable() {
        return _isUserEditable;
    }

    public boolean isUserDisableable() {
        return _isUserDisableable;
    }

    public boolean isUserSyncable() {
        return _isUserSyncable;
    }

    public boolean isUserCanEditCacheDetails() {
        return _isUserCanEditCacheDetails;
    }

    public boolean isUserCanEditConnectivity() {
        return _isUserCanEditConnectivity;
    }

    public boolean isUserCanEditLocation() {
        return _isUserCanEditLocation;
    }

    public boolean isUserCanEditSyncSchedule() {
        return _isUserCanEditSyncSchedule;
    }

    public boolean isUserCanPurgeCache() {
        return _isUserCanPurgeCache;
    }

    public boolean isAccountTemplate() {
        return _isAccountTemplate;
    }

    public boolean isAutoBaseUrl() {
        return _isAutoBaseUrl;
    }

    public java.util.List<String> getHostAliases() {
        return hostAliases;
    }

    public void setHostAliases(java.util.List<String> value) {
        this.hostAliases = value;
    }

    public boolean isPwRequired() {
        return _isPwRequired;
    }

    public boolean isIwaEnabled() {
        return _isIwaEnabled;
    }

    public boolean isUseFormBasedAuth() {
        return _isUseFormBasedAuth;
    }

    public String getFormBasedAuthConfigName() {
        return formBasedAuthConfigName;
    }

    public boolean isTestModeAuto() {
        return _isTestModeAuto;
    }

    public int getTestInterval() {
        return testInterval;
    }

    public void setTestInterval(int value) {
        this.testInterval = value;
    }

    public Integer getTestTimeout() {
        return testTimeout;
    }

    public void setTestTimeout(Integer value) {
        this.testTimeout = value;
    }

    public ConnectTestType getTestType() {
        return testType;
    }

    public void setTestType(ConnectTestType value) {
        this.testType = value;
    }

    public Integer getTestTcpPort() {
        return testTcpPort;
    }

    public String getTestHttpUrl() {
        return testHttpUrl;
    }

    public int getCacheMax() {
        return cacheMax;
    }

    public String getAppTypeForce() {
        return appTypeForce;
    }
}
