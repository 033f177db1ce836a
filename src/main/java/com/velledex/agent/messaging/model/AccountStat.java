package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies the account a usage figure belongs to in a console usage message (the key of
 * MoboManagerResult's account usage map): account id, site URL, app type and user.
 */
public class AccountStat implements Serializable {
    private static final long serialVersionUID = 1L;

    private int uid;
    private String url;
    private String appType;
    private String user;

    public AccountStat() {
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountStat)) return false;
        AccountStat that = (AccountStat) o;
        return uid == that.uid && Objects.equals(url, that.url) && Objects.equals(appType, that.appType)
                && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, url, appType, user);
    }

    @Override
    public String toString() {
        return "AccountStat[uid=" + uid + ", url=" + url + ", appType=" + appType + ", user=" + user + "]";
    }
}
