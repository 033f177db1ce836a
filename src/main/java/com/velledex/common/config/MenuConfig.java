/*
 * Holds the menu options: an action mode that must be one of three constants, flags that hide
 * single items, and title overrides. The title fields hold keys into LocalizedTextConfig, not
 * text, and each getter resolves the key through LocalizedTextConfig.get on every call. The
 * defaults are the names of LocalizedTextConfig.CustomizableStrings entries. validate rejects any
 * action outside the three constants.
 */
package com.velledex.common.config;

public class MenuConfig implements MoboConfigBase {
	
	public static final String MENU_ACTION_STANDARD = "standard";
	public static final String MENU_ACTION_PR_ONLY = "prOnly";
	public static final String MENU_ACTION_HELP_ONLY = "helpOnly";
	
	/**
	 * With the standard default, both isHelpOnly and isSendPROnly return false.
	 */
	private String action = MENU_ACTION_STANDARD;
	private boolean hideReportProblem = false;
	private boolean hideContact = false;
	private boolean hideSupport = false;
	/**
	 * Stores the name of the string entry; getSupportTitleOverride resolves it.
	 */
	private String supportTitleOverride = LocalizedTextConfig.CustomizableStrings.supportTitleOverride.name();
	private String faqTitleOverride = LocalizedTextConfig.CustomizableStrings.faqTitle.name();
	private boolean supportSendSilentPr = false;
	private boolean hideWebsite = false;
	private String websiteTitleOverride = LocalizedTextConfig.CustomizableStrings.websiteTitleOverride.name();
	
	public String getAction() {
		return action;
	}
	public String getFaqTitleOverride() {
		// Whatever setFaqTitleOverride stored is passed to LocalizedTextConfig.get rather than
		// returned as is.
		return LocalizedTextConfig.get(faqTitleOverride);
	}
	public String getSupportTitleOverride() {
		return LocalizedTextConfig.get(supportTitleOverride);
	}
	
	public String getWebsiteTitleOverride() {
		return LocalizedTextConfig.get(websiteTitleOverride);
	}
	
	public boolean isHelpOnly() {
		// The constant is compared first, so a null action gives false instead of throwing.
		return MENU_ACTION_HELP_ONLY.equals(action);
	}
	
	public boolean isHideContact() {
		return hideContact;
	}
	
	public boolean isHideReportProblem() {
		return hideReportProblem;
	}
	
	public boolean isHideSupport() {
		return hideSupport;
	}
	
	public boolean isHideWebsite() {
		return hideWebsite;
	}
	
	public boolean isSendPROnly() {
		return MENU_ACTION_PR_ONLY.equals(action);
	}
	
	public boolean isSupportSendSilentPr() {
		return supportSendSilentPr;
	}
	
	/**
	 * Any string is accepted here; only validate checks the value.
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setFaqTitleOverride(String faqTitleOverride) {
		this.faqTitleOverride = faqTitleOverride;
	}
	
	public void setHideContact(boolean hideContact) {
		this.hideContact = hideContact;
	}
	
	public void setHideReportProblem(boolean hideReportProblem) {
		this.hideReportProblem = hideReportProblem;
	}
	
	public void setHideSupport(boolean hideSupport) {
		this.hideSupport = hideSupport;
	}
	
	public void setHideWebsite(boolean hideWebsite) {
		this.hideWebsite = hideWebsite;
	}
	
	public void setSupportSendSilentPr(boolean allowSilentPr) {
		this.supportSendSilentPr = allowSilentPr;
	}
	
	public void setSupportTitleOverride(String supportTitleOverride) {
		this.supportTitleOverride = supportTitleOverride;
	}
	
	public void setWebsiteTitleOverride(String websiteTitleOverride) {
		this.websiteTitleOverride = websiteTitleOverride;
	}
	
	@Override
	public void validate() throws IllegalArgumentException {
		
		// A null action fails all three comparisons, so the message reads action is not valid:
		// null.
		if (MenuConfig.MENU_ACTION_STANDARD.equals(action)==false && 
				MenuConfig.MENU_ACTION_PR_ONLY.equals(action)==false &&
				MenuConfig.MENU_ACTION_HELP_ONLY.equals(action)==false) {
			throw new IllegalArgumentException("action is not valid: "+action);
		}
		
	}
}
