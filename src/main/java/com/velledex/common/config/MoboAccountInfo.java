/*
 * Pairs an account type with a subtype; toString prints both, showing null for unset fields, and
 * validate accepts any values.
 */
package com.velledex.common.config;

public class MoboAccountInfo implements MoboConfigBase {
	
	String accountType;
	String accountSubType;

	public String getAccountSubType() {
		return accountSubType;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountSubType(String accountSubType) {
		this.accountSubType = accountSubType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	@Override
	public String toString() {
		return "AccountType: " + accountType + " subType: " + accountSubType;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}

	public MoboAccountInfo(String accountType, String accountSubType) {
		this.accountType = accountType;
		this.accountSubType = accountSubType;
	}
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public MoboAccountInfo() {
			
		}
}
