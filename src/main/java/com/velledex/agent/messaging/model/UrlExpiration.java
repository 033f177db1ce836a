/*
 * Holds a URL pattern with the mode, period and time of its expiration, as a mutable serializable
 * bean whose setters store values without checks. equals and hashCode use all four fields and
 * accept null in each, and toString prints every field.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class UrlExpiration implements Serializable {
	private static final long serialVersionUID = 1L;
	private String urlPattern;
	private ExpirationMode expirationMode;
	private ExpirationPeriod expirationPeriod;
	/**
	 * Boxed so it can be absent; a null time and a set time never compare equal.
	 */
	private Long expirationTime;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UrlExpiration other = (UrlExpiration) obj;
		// Mode and period are compared by reference with !=, not with equals.
		if (expirationMode != other.expirationMode)
			return false;
		if (expirationPeriod != other.expirationPeriod)
			return false;
		// Compared by value with equals, since two boxed Longs holding the same number need not be
		// the same object.
		if (expirationTime == null) {
			if (other.expirationTime != null)
				return false;
		} else if (!expirationTime.equals(other.expirationTime))
			return false;
		if (urlPattern == null) {
			if (other.urlPattern != null)
				return false;
		} else if (!urlPattern.equals(other.urlPattern))
			return false;
		return true;
	}

	/**
	 * @return the expirationMode
	 */
	public ExpirationMode getExpirationMode() {
		return expirationMode;
	}

	/**
	 * @return the expirationPeriod
	 */
	public ExpirationPeriod getExpirationPeriod() {
		return expirationPeriod;
	}

	/**
	 * @return the expirationTime
	 */
	public Long getExpirationTime() {
		return expirationTime;
	}

	/**
	 * @return the urlPattern
	 */
	public String getUrlPattern() {
		return urlPattern;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, using 0 for each null, so equal
		// objects share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + (expirationMode == null ? 0 : expirationMode.hashCode());
		result = prime * result + (expirationPeriod == null ? 0 : expirationPeriod.hashCode());
		result = prime * result + (expirationTime == null ? 0 : expirationTime.hashCode());
		result = prime * result + (urlPattern == null ? 0 : urlPattern.hashCode());
		return result;
	}

	/**
	 * @param expirationMode the expirationMode to set
	 */
	public void setExpirationMode(ExpirationMode expirationMode) {
		this.expirationMode = expirationMode;
	}

	/**
	 * @param expirationPeriod the expirationPeriod to set
	 */
	public void setExpirationPeriod(ExpirationPeriod expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}

	/**
	 * @param expirationTime the expirationTime to set
	 */
	public void setExpirationTime(Long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * @param urlPattern the urlPattern to set
	 */
	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	@Override
	public String toString() {
		// Null fields print as the word null.
		return "UrlExpiration[urlPattern=" + urlPattern + ", expirationMode=" + expirationMode + ", expirationPeriod="
				+ expirationPeriod + ", expirationTime=" + expirationTime + "]";
	}

}
