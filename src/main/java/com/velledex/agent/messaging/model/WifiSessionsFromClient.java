package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.text.SimpleDateFormat;

/**
 * Jackson maps the type name "wifiSessionsFromClient" to this class, and deserialization always
 * builds this concrete class.
 */
@JsonTypeName("wifiSessionsFromClient")
@JsonDeserialize(as = WifiSessionsFromClient.class)
public class WifiSessionsFromClient {

	private String networkId;
	/**
	 * sessionDate, createDate and updateDate are epoch milliseconds, as toString passes them
	 * straight to SimpleDateFormat.format.
	 */
	private long sessionDate;
	/**
	 * The counts are boxed and may be null when the client omits them. Unboxing one without a null
	 * check throws.
	 */
	private Long securedCount;
	private Long unsecuredCount;
	private Long securedBoostedCount;
	private Long unsecuredBoostedCount;
	private long createDate;
	private long updateDate;

	/**
	 * The no-argument constructor lets Jackson build the object and fill it through the setters.
	 */
	public WifiSessionsFromClient() {
		super();
	}

	/**
	 * @return the createDate
	 */
	public long getCreateDate() {
		return createDate;
	}


	/**
	 * @return the networkId
	 */
	public String getNetworkId() {
		return networkId;
	}

	/**
	 * @return the securedBoostedCount
	 */
	public Long getSecuredBoostedCount() {
		return securedBoostedCount;
	}


	/**
	 * @return the securedCount
	 */
	public Long getSecuredCount() {
		return securedCount;
	}

	/**
	 * @return the sessionDate
	 */
	public long getSessionDate() {
		return sessionDate;
	}

	/**
	 * @return the unsecuredBoostedCount
	 */
	public Long getUnsecuredBoostedCount() {
		return unsecuredBoostedCount;
	}


	/**
	 * @return the unsecuredCount
	 */
	public Long getUnsecuredCount() {
		return unsecuredCount;
	}

	/**
	 * @return the updateDate
	 */
	public long getUpdateDate() {
		return updateDate;
	}

	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	/**
	 * @param networkId the networkId to set
	 */
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}


	/**
	 * @param securedBoostedCount the securedBoostedCount to set
	 */
	public void setSecuredBoostedCount(Long securedBoostedCount) {
		this.securedBoostedCount = securedBoostedCount;
	}


	/**
	 * @param securedCount the securedCount to set
	 */
	public void setSecuredCount(Long securedCount) {
		this.securedCount = securedCount;
	}


	/**
	 * @param sessionDate the sessionDate to set
	 */
	public void setSessionDate(long sessionDate) {
		this.sessionDate = sessionDate;
	}


	/**
	 * @param unsecuredBoostedCount the unsecuredBoostedCount to set
	 */
	public void setUnsecuredBoostedCount(Long unsecuredBoostedCount) {
		this.unsecuredBoostedCount = unsecuredBoostedCount;
	}


	/**
	 * @param unsecuredCount the unsecuredCount to set
	 */
	public void setUnsecuredCount(Long unsecuredCount) {
		this.unsecuredCount = unsecuredCount;
	}


	/**
	 * @param updateDate the updateDate to set
	 */
	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}


	@Override
	public String toString() {
		// New formatters are made on every call because SimpleDateFormat is not thread-safe. They
		// use the default time zone, so the printed day can differ from the UTC day.
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy");
		// HH is the 24-hour clock, so morning and evening times print differently. updateDate is
		// left out of the output.
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		return "networkId=" + networkId + ", Day=" + sessionDate + "("+ sdfDate.format(sessionDate) + 
				"), securedCount=" + securedCount + ", unsecuredCount=" + unsecuredCount + ", securedBoostedCount=" + securedBoostedCount
				+ ", unsecuredBoostedCount=" + unsecuredBoostedCount + ", createDate=" + sdfDate2.format(createDate);
	}

	public WifiSessionsFromClient(String networkId, long sessionDate, Long securedCount,
			Long unsecuredCount, Long securedBoostedCount, Long unsecuredBoostedCount, long createDate, long updateDate) {
		super();
		this.networkId = networkId;
		this.sessionDate = sessionDate;
		this.securedCount = securedCount;
		this.unsecuredCount = unsecuredCount;
		this.securedBoostedCount = securedBoostedCount;
		this.unsecuredBoostedCount = unsecuredBoostedCount;
		this.createDate = createDate;
		this.updateDate = updateDate;
	}

}
