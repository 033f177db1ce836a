/*
 * Holds configuration settings as plain properties: an agent config template, two scout flags, two
 * site-config flags, a list of server accounts and two reading-list interval choices. Each field
 * is set and read through its own accessor with no validation, defaults or copying, so a field
 * that is never set stays null.
 */
package com.velledex.agent.messaging.model;

import com.velledex.common.config.AgentConfigTemplate;

import java.util.List;

public class ConfigurationSettings {
    
    private AgentConfigTemplate configTemplate;
    
    /**
     * This is a boxed Boolean, so null is distinct from false and means the value was never set;
     * callers that unbox it must check for null first.
     */
    private Boolean isScout;
    
    private Boolean isGroupScoutEnabled;
    
    private Boolean siteConfigAllowUserSites;

    private Boolean siteConfigDeleteDisallowedUserSites;

    /**
     * Stored and returned as the same list reference, so changes a caller makes to the list show
     * up here too.
     */
    private List<Account> serverAccounts;

    /**
     * Free-form strings; nothing here checks them against any allowed set of intervals.
     */
    private String readingListFollowedIntervalChoice;

    private String readingListPinnedIntervalChoice;

    public AgentConfigTemplate getConfigTemplate() {
        return configTemplate;
    }

    public Boolean getIsGroupScoutEnabled() {
        return isGroupScoutEnabled;
    }

    public Boolean getIsScout() {
        return isScout;
    }

    public String getReadingListFollowedIntervalChoice() {
        return readingListFollowedIntervalChoice;
    }

    public String getReadingListPinnedIntervalChoice() {
        return readingListPinnedIntervalChoice;
    }

    public List<Account> getServerAccounts() {
        return serverAccounts;
    }

    public Boolean getSiteConfigAllowUserSites() {
        return siteConfigAllowUserSites;
    }

    public Boolean getSiteConfigDeleteDisallowedUserSites() {
        return siteConfigDeleteDisallowedUserSites;
    }

    public void setConfigTemplate(AgentConfigTemplate configTemplate) {
        this.configTemplate = configTemplate;
    }

    public void setIsGroupScoutEnabled(Boolean isGroupScoutEnabled) {
        this.isGroupScoutEnabled = isGroupScoutEnabled;
    }

    public void setIsScout(Boolean isScout) {
        this.isScout = isScout;
    }

    public void setReadingListFollowedIntervalChoice(String readingListFollowedIntervalChoice) {
        this.readingListFollowedIntervalChoice = readingListFollowedIntervalChoice;
    }

    public void setReadingListPinnedIntervalChoice(String readingListPinnedIntervalChoice) {
        this.readingListPinnedIntervalChoice = readingListPinnedIntervalChoice;
    }

    public void setServerAccounts(List<Account> serverAccounts) {
        this.serverAccounts = serverAccounts;
    }

    public void setSiteConfigAllowUserSites(Boolean siteConfigAllowUserSites) {
        this.siteConfigAllowUserSites = siteConfigAllowUserSites;
    }

    public void setSiteConfigDeleteDisallowedUserSites(Boolean siteConfigDeleteDisallowedUserSites) {
        this.siteConfigDeleteDisallowedUserSites = siteConfigDeleteDisallowedUserSites;
    }

    /**
     * Prints the template and the four flags only; the server accounts and both reading-list
     * choices are left out of the text.
     */
    @Override
    public String toString() {
        return "ConfigurationSettings[" +
                "configTemplate=" + configTemplate +
                ", isScout=" + isScout +
                ", isGroupScoutEnabled=" + isGroupScoutEnabled +
                ", siteConfigAllowUserSites=" + siteConfigAllowUserSites +
                ", siteConfigDeleteDisallowedUserSites=" + siteConfigDeleteDisallowedUserSites +
                ']';
    }
}
