/*
 * Holds two DlpApiConfig instances, test and prod, and a flag that picks which one answers each
 * credential and URL getter. Every getter reads the flag at call time, so calling
 * setTestEnvironment switches all later lookups without copying any values.
 */
package com.velledex.common.config.dish;

import com.velledex.common.config.MoboConfigBase;

import java.net.MalformedURLException;
import java.net.URL;

public class DlpBillingConfig implements MoboConfigBase
{
	/**
	 * Each starts with the DlpApiConfig defaults; its encoded id and secret stay null until
	 * initializeAuthTokens or the setters fill them.
	 */
	DlpApiConfig test = new DlpApiConfig();
	DlpApiConfig prod = new DlpApiConfig();
	/**
	 * Defaults to false, so prod serves every lookup until it is set.
	 */
	private boolean isTestEnvironment;
	
	public String getPbId()
	{
		return (isTestEnvironment ? test : prod).getEncodedId();
	}
	
	public String getPbSecret()
	{
		return (isTestEnvironment ? test : prod).getEncodedSecret();
	}
	
	public URL getUrlSubscriptionAdd() throws MalformedURLException
	 {
		return (isTestEnvironment ? test : prod).getUrlSubscriptionAdd();
	 }
	
	public URL getUrlSubscriptionConclude() throws MalformedURLException
	 {
		return (isTestEnvironment ? test : prod).getUrlSubscriptionConclude();
	 }
	
	public URL getUrlSubscriptionStatus() throws MalformedURLException
	 {
		return (isTestEnvironment ? test : prod).getUrlSubscriptionStatus();
	 }
	
	public URL getUrlToken() throws MalformedURLException
	 {
		return (isTestEnvironment ? test : prod).getUrlToken();
	 }
	
	public URL getUrlValidateSubscriber() throws MalformedURLException
	 {
		return (isTestEnvironment ? test : prod).getUrlValidateSubscriber();
	 }
	
	public DlpApiConfig getProd()
	{
		return prod;
	}
	
	public DlpApiConfig getTest()
	{
		return test;
	}
	
	/**
	 * Writes onto whichever instances test and prod reference now; a later setTest or setProd
	 * replaces them with instances lacking these values.
	 */
	public void initializeAuthTokens()
	{
		test.setEncodedId("CQp0HihOGz0bSBYdeBsmST4oMzg0UGBwZz87NSR1E3Y==");
		test.setEncodedSecret("DgYZRJjfFlGFS2dDLtKTPP==");
		prod.setEncodedId("TBsAZgYrCk8FNjYNARIlVCoZWyQXBjxyYwBKNGAhD2Q=");
		prod.setEncodedSecret("PBYSBfv0VP3PNrO4RRoKbq==");
	}

	public boolean isTestEnvironment()
	{
		return isTestEnvironment;
	}

	public void setProd(DlpApiConfig prod)
	{
		this.prod = prod;
	}

	public void setTest(DlpApiConfig test)
	{
		this.test = test;
	}

	public void setTestEnvironment(boolean isTestEnvironment)
	{
		this.isTestEnvironment = isTestEnvironment;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		// Both are checked even though only one is active, so a bad inactive config still fails.
		test.validate();
		prod.validate();
	}
	
}
