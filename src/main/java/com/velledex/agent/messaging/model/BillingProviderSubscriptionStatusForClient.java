/*
 * Holds a billing provider's subscription status as returned to a client: response and system
 * codes, messages, a correlation id and an expiration timestamp. Fields are filled through setters
 * after the no-arg constructor, and toString renders them on one line, turning the timestamp into
 * a readable date.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BillingProviderSubscriptionStatusForClient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bpSubscriptionStatus = null;
	private String correlationId = null;
	private String errorMessage = null;
	/**
	 * The numeric fields start at 0, not null; an expiration of 0 is what toString reports as
	 * having no expiration date.
	 */
	private Integer responseCode = 0;
	private Long subscriptionExpirationDate = 0L;
	private String systemCode = null;
	private String userMessage = null;

	public BillingProviderSubscriptionStatusForClient() {
	}

	public String getBpSubscriptionStatus() {
		return bpSubscriptionStatus;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public Long getSubscriptionExpirationDate() {
		return subscriptionExpirationDate;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setBpSubscriptionStatus(String bpSubscriptionStatus) {
		this.bpSubscriptionStatus = bpSubscriptionStatus;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public void setSubscriptionExpirationDate(Long subscriptionExpirationDate) {
		this.subscriptionExpirationDate = subscriptionExpirationDate;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

	@Override
	public String toString() {

		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads; it uses the JVM default time zone and a month-day-year, 24-hour pattern.
		DateFormat dfDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		
		StringBuilder sb = new StringBuilder();

		sb.append("Billing Provider Subscription: ");
		sb.append("Status: ").append(bpSubscriptionStatus);
		sb.append(", responseCode: ").append(responseCode);
		sb.append(", systemCode: ").append(systemCode);
		sb.append(", userMessage: ").append(userMessage);
		sb.append(", errorMessage: ").append(errorMessage);
		sb.append(", correlationId: ").append(correlationId);
		sb.append(", subscriptionExpirationDate: ");
		// The Long is unboxed for this comparison, so a value set to null throws
		// NullPointerException here; any nonzero value, negative ones included, is read as
		// milliseconds since the epoch.
		if (subscriptionExpirationDate == 0) {
			sb.append("No Expiration Date");
		} else {
			sb.append(dfDate.format(new Date(subscriptionExpirationDate)));
		}

		return sb.toString();
	}
}
