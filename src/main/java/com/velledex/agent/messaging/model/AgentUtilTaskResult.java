/*
 * Carries the outcome of one agent utility task as a Message that Jackson can read and write as a
 * bean. Callers fill it through setters. The message type comes from the AGENT_UTIL log type and
 * isRealTime is fixed to true, while the server timestamp stays null until setServerDateTimeMillis
 * is called.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

/**
 * Directs Jackson to instantiate this concrete class when it deserializes to this type.
 */
@JsonDeserialize(as=AgentUtilTaskResult.class)
public class AgentUtilTaskResult implements Message {
	
	private String agentGuid;
	private long dateTimeMillis;
	private long duration;
	/**
	 * The three result strings start empty and successFlag starts false, so a result whose setters
	 * were never called reads as a failure with empty text rather than nulls.
	 */
	private String exceptionMessage = "";
	private boolean isDryRun;
	private String resultData = ""; 
	private String resultCode = "";
	/**
	 * Boxed, so it is null until set, unlike the primitive timestamp and duration fields that
	 * default to 0.
	 */
	private Long serverDateTimeMillis;
	private boolean successFlag = false;
	private String taskType;
	private long transactionId;

	public String getAgentGuid() {
		return agentGuid;
	}

	public long getDateTimeMillis() {
		return dateTimeMillis;
	}

	public long getDuration() {
		return duration;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public String getMessageType() {
		return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultData() {
		return resultData;
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	public String getTaskType() {
		return taskType;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public boolean isDryRun() {
		return isDryRun;
	}
	
	public boolean isSuccessFlag() {
		return successFlag;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setDateTimeMillis(long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}

	/**
	 * The accessor names isDryRun and setDryRun give the bean property the name dryRun, not
	 * isDryRun.
	 */
	public void setDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultData(String resultData) {
		this.resultData = resultData;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Prints only five fields; resultData, the timestamps, duration, dry-run flag and transaction
	 * id are left out.
	 */
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder("agentGuid=").append(getAgentGuid())
			.append(" taskType=").append(getTaskType())
			.append(" successFlag=").append(isSuccessFlag())
			.append(" resultCode=").append(getResultCode())
			.append(" exceptionMsg=").append(getExceptionMessage());
		return sb.toString();
	}

	@Override
	public boolean isRealTime() {
		return true;
	}

	
	
}
