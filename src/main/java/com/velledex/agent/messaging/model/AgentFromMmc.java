/*
 * Holds an agent's identity and device details as a plain serializable bean. The eight-argument
 * constructor routes every value through its setter, so whatever a setter does also applies at
 * construction, and toString gives a one-line summary for logs.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AgentFromMmc implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes streams written with the old
	 * value fail with InvalidClassException on read.
	 */
	private static final long serialVersionUID = 1L;
	
	private Long agentOid;
	private String guid;
	private String deviceGuid;
	private String clientVersion;
	private String phoneNumber;
	private String fcmToken;
	/**
	 * Primitive, so it defaults to 0 rather than null, unlike the boxed agentOid.
	 */
	private long applicationOid;
	private String sprintNai;

	public AgentFromMmc() {
		
	}

	/**
	 * applicationOid arrives boxed but is unboxed into the primitive setter, so passing null
	 * throws NullPointerException.
	 */
	public AgentFromMmc(Long agentOid, String guid, String deviceGuid, String clientVersion,
						String phoneNumber, String fcmToken, Long applicationOid, String sprintNai) {
		setAgentOid(agentOid);
		setGuid(guid);
		setDeviceGuid(deviceGuid);
		setClientVersion(clientVersion);
		setPhoneNumber(phoneNumber);
		setFcmToken(fcmToken);
		setApplicationOid(applicationOid);
		setSprintNai(sprintNai);
	}
	

	public Long getAgentOid() {
		return agentOid;
	}

	public long getApplicationOid() {
		return applicationOid;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getDeviceGuid() {
		return deviceGuid;
	}
	
	public String getFcmToken() {
		return fcmToken;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getSprintNai() {
		return sprintNai;
	}

	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}

	public void setApplicationOid(long applicationOid) {
		this.applicationOid = applicationOid;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setDeviceGuid(String deviceGuid) {
		this.deviceGuid = deviceGuid;
	}

	public void setFcmToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setSprintNai(String sprintNai) {
		this.sprintNai = sprintNai;
	}

	/**
	 * Leaves out phoneNumber and fcmToken, and null fields print as "null"; a bean built with the
	 * no-arg constructor gives "AOID=null, GUID=null, deviceGUID=null, clientVersion=null,
	 * applicationOid=0, sprintNAI=null".
	 */
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder().append("AOID=").append(getAgentOid())
				.append(", GUID=").append(getGuid())
				.append(", deviceGUID=").append(getDeviceGuid())
				.append(", clientVersion=").append(getClientVersion())
				.append(", applicationOid=").append(getApplicationOid())
				.append(", sprintNAI=").append(getSprintNai());
		return sb.toString();
	}
	
}
