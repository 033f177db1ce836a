/*
 * An immutable clock time of hours and minutes, folded into range when built. Static helpers build
 * it from a 12- or 24-hour clock, and getters read it back either way. equals, hashCode and
 * compareTo all use hours and then minutes, so ordering agrees with equality.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TimeOfDay implements Comparable<TimeOfDay>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int hours;
	private final int minutes;

	/**
	 * Jackson builds instances from the JSON properties hours24 and minutes. Modulo folds
	 * overflow, so (25, 70) becomes 01:10. Java's % keeps the sign, so negative inputs stay
	 * negative.
	 */
	@JsonCreator
	public TimeOfDay(@JsonProperty("hours24") int hours, @JsonProperty("minutes") int minutes) {
		this.hours = hours % 24;
		this.minutes = minutes % 60;
	}

	/**
	 * 12 AM maps to hour 0 and 12 PM to 12, since 12 % 12 = 0 before PM adds 12. Any value other
	 * than PM, including null, counts as AM.
	 */
	public static TimeOfDay from12HourClock(int hours, int minutes, Meridiem amOrPM) {
		hours = hours % 12;
		int hours24 = hours;
		if (Meridiem.PM == amOrPM) {
			hours24 += 12;
		}
		return new TimeOfDay(hours24, minutes);
	}

	public static TimeOfDay from24HourClock(int hours24, int minutes) {
		return new TimeOfDay(hours24, minutes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeOfDay other = (TimeOfDay) obj;
		if (hours != other.hours)
			return false;
		if (minutes != other.minutes)
			return false;
		return true;
	}

	/**
	 * @return the hours
	 */
	public int getHours12() {
		// Hour 0 shows as 12, and hour 13 as 1.
		int hours12 = hours % 12;
		return hours12 == 0 ? 12 : hours12;
	}

	public int getHours24() {
		return hours;
	}

	public Meridiem getMeridiem() {
		return hours >= 12 ? Meridiem.PM : Meridiem.AM;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	public int getTotalMinutes() {
		return hours * 60 + minutes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hours;
		result = prime * result + minutes;
		return result;
	}

	@Override
	public String toString() {
		// Pads both parts to two digits, so 9:05 prints as 09:05.
		DecimalFormat df = new DecimalFormat("00");
		return df.format(hours) + ":" + df.format(minutes);
	}

	@Override
	public int compareTo(TimeOfDay other) {
		if (this.hours < other.hours) {
			return -1;
		} else if (this.hours > other.hours) {
			return 1;
		} else {
			if (this.minutes < other.minutes) {
				return -1;
			} else if (this.minutes > other.minutes) {
				return 1;
			}
		}
		return 0;
	}

}
