/*
 * Holds a mutable, serializable set of sync schedule settings: whether syncing is on, how often it
 * repeats, when in the day it starts, on which days, and which clients it applies to. Callers fill
 * it through setters. isValid then checks that the interval, start type, times and day set fit
 * together. toEquivalentIntervalHours turns the repeat setting into a period in hours, and
 * isEnabled(boolean) combines the enabled flag with the sync mode for one client. clone, equals
 * and hashCode all cover the same twelve fields, so a fresh copy compares equal to its source.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SyncSchedule implements Serializable, Cloneable {

	/**
	 * Repeat unit; it decides how relativeInterval is read by toEquivalentIntervalHours and which
	 * checks isValid applies.
	 */
	public enum Interval {
		HOURLY, DAILY, WEEKLY
	}
	/**
	 * HOURLY schedules must use RELATIVE. DAILY and WEEKLY schedules pass isValid only with EXACT
	 * or RANGE, because validateStartTimes fails for RELATIVE.
	 */
	public enum StartType {
		EXACT, RANGE, RELATIVE
	}

	/**
	 * Read only by isEnabled(boolean): ALL matches every client, SCOUTS_ONLY only a scouting
	 * client, NON_SCOUT only a non-scouting one.
	 */
	public static enum SyncMode {
		ALL, SCOUTS_ONLY, NON_SCOUT
	}

	private static final long serialVersionUID = 1L;
	private boolean enabled = false;
	private int depth = 2;

	private Interval interval = Interval.HOURLY;

	/**
	 * EXACT: 1:15pm
	 * RANGE: 1:14pm to 1:30pm
	 * RELATIVE: 4 hours
	 */
	private StartType startType = StartType.RELATIVE;

	private boolean rescheduleMissedWindow = false;

	/**
	 * EXACT needs a start and a null end; RANGE needs both. TimeOfDay fields are final, so clone
	 * can share these references.
	 */
	private TimeOfDay timeOfDayStart;
	private TimeOfDay timeOfDayEnd;
	/**
	 * Count of repeat units that must be at least 1 for isValid. It means hours for HOURLY, days
	 * for DAILY, and weeks for WEEKLY when above 1. The default 24 with HOURLY and RELATIVE is a
	 * valid schedule.
	 */
	private int relativeInterval = 24;
	/**
	 * Starts empty, and a WEEKLY schedule is valid only with at least one day. setDaysOfWeek keeps
	 * the caller's set as given; clone copies it.
	 */
	private Set<Day> daysOfWeek = new HashSet<Day>();

	private boolean purgeBeforeSync = false;
	private boolean onlyWhenIdle = true;
	private SyncMode syncMode = SyncMode.ALL;

	/**
	 * Used by isValid for DAILY and WEEKLY only. RELATIVE falls to the default branch and fails.
	 */
	private boolean validateStartTimes() {
		switch (startType) {
			case EXACT:
				return (timeOfDayStart != null && timeOfDayEnd == null);
			case RANGE:
				return (timeOfDayStart != null && timeOfDayEnd != null);
			default:
				return false;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Built with new rather than super.clone, so this never throws CloneNotSupportedException;
		// a field added to the class must be copied by hand here.
		SyncSchedule copy = new SyncSchedule();
		copy.enabled = enabled;
		copy.depth = depth;
		copy.interval = interval;
		copy.startType = startType;
		copy.rescheduleMissedWindow = rescheduleMissedWindow;
		// A separate set, so changing the copy's days leaves the source unchanged; a null set
		// stays null.
		copy.daysOfWeek = daysOfWeek != null ? new HashSet<Day>(daysOfWeek) : null;
		copy.timeOfDayStart = timeOfDayStart;
		copy.timeOfDayEnd = timeOfDayEnd;
		copy.relativeInterval = relativeInterval;
		copy.purgeBeforeSync = purgeBeforeSync;
		copy.onlyWhenIdle = onlyWhenIdle;
		copy.syncMode = syncMode;
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncSchedule other = (SyncSchedule) obj;
		// Set.equals compares members, so the same days in any order match.
		if (daysOfWeek == null) {
			if (other.daysOfWeek != null)
				return false;
		} else if (!daysOfWeek.equals(other.daysOfWeek))
			return false;
		if (depth != other.depth)
			return false;
		if (enabled != other.enabled)
			return false;
		if (interval != other.interval)
			return false;
		if (onlyWhenIdle != other.onlyWhenIdle)
			return false;
		if (purgeBeforeSync != other.purgeBeforeSync)
			return false;
		if (relativeInterval != other.relativeInterval)
			return false;
		if (rescheduleMissedWindow != other.rescheduleMissedWindow)
			return false;
		if (startType != other.startType)
			return false;
		if (syncMode != other.syncMode)
			return false;
		if (timeOfDayEnd == null) {
			if (other.timeOfDayEnd != null)
				return false;
		} else if (!timeOfDayEnd.equals(other.timeOfDayEnd))
			return false;
		if (timeOfDayStart == null) {
			if (other.timeOfDayStart != null)
				return false;
		} else if (!timeOfDayStart.equals(other.timeOfDayStart))
			return false;
		return true;
	}

	/**
	 * @return the daysOfWeek
	 */
	public Set<Day> getDaysOfWeek() {
		return daysOfWeek;
	}

	/**
	 * @return the depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @return the interval
	 */
	public Interval getInterval() {
		return interval;
	}

	/**
	 * @return the relativeInterval
	 */
	public int getRelativeInterval() {
		return relativeInterval;
	}

	/**
	 * @return the startType
	 */
	public StartType getStartType() {
		return startType;
	}

	/**
	 * @return the syncMode
	 */
	public SyncMode getSyncMode() {
		return syncMode;
	}

	/**
	 * @return the timeOfDayEnd
	 */
	public TimeOfDay getTimeOfDayEnd() {
		return timeOfDayEnd;
	}

	/**
	 * @return the timeOfDayStart
	 */
	public TimeOfDay getTimeOfDayStart() {
		return timeOfDayStart;
	}

	@Override
	public int hashCode() {
		// Mixes the same twelve fields that equals compares, so equal schedules hash alike.
		// Booleans map to 1231 or 1237, the values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (daysOfWeek == null ? 0 : daysOfWeek.hashCode());
		result = prime * result + depth;
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (interval == null ? 0 : interval.hashCode());
		result = prime * result + (onlyWhenIdle ? 1231 : 1237);
		result = prime * result + (purgeBeforeSync ? 1231 : 1237);
		result = prime * result + relativeInterval;
		result = prime * result + (rescheduleMissedWindow ? 1231 : 1237);
		result = prime * result + (startType == null ? 0 : startType.hashCode());
		result = prime * result + (syncMode == null ? 0 : syncMode.hashCode());
		result = prime * result + (timeOfDayEnd == null ? 0 : timeOfDayEnd.hashCode());
		result = prime * result + (timeOfDayStart == null ? 0 : timeOfDayStart.hashCode());
		return result;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the onlyWhenIdle
	 */
	public boolean isOnlyWhenIdle() {
		return onlyWhenIdle;
	}

	/**
	 * @return the purgeBeforeSync
	 */
	public boolean isPurgeBeforeSync() {
		return purgeBeforeSync;
	}

	/**
	 * @return the rescheduleMissedWindow
	 */
	public boolean isRescheduleMissedWindow() {
		return rescheduleMissedWindow;
	}

	/**
	 * Returns false at the first broken rule for the chosen interval. Example: the defaults
	 * (HOURLY, RELATIVE, 24) pass, while switching to DAILY and keeping RELATIVE fails in
	 * validateStartTimes.
	 */
	public boolean isValid() {
		if (interval == null) {
			return false;
		}
		if (interval == Interval.HOURLY) {
			if (startType != StartType.RELATIVE) {
				return false;
			}
			if (relativeInterval < 1) {
				return false;
			}
		}
		if (interval == Interval.DAILY) {
			if (relativeInterval < 1) {
				return false;
			}
			// validate the start times
			if (!validateStartTimes()) {
				return false;
			}
		}
		if (interval == Interval.WEEKLY) {
			if (relativeInterval < 1) {
				return false;
			}
			// validate the start times
			if (!validateStartTimes()) {
				return false;
			}
			// validate the daysOfWeek
			if (daysOfWeek.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param daysOfWeek the daysOfWeek to set
	 */
	public void setDaysOfWeek(Set<Day> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	/**
	 * @param depth the depth to set
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(Interval interval) {
		this.interval = interval;
	}

	/**
	 * @param onlyWhenIdle the onlyWhenIdle to set
	 */
	public void setOnlyWhenIdle(boolean onlyWhenIdle) {
		this.onlyWhenIdle = onlyWhenIdle;
	}

	/**
	 * @param purgeBeforeSync the purgeBeforeSync to set
	 */
	public void setPurgeBeforeSync(boolean purgeBeforeSync) {
		this.purgeBeforeSync = purgeBeforeSync;
	}

	/**
	 * @param relativeInterval the relativeInterval to set
	 */
	public void setRelativeInterval(int relativeInterval) {
		this.relativeInterval = relativeInterval;
	}

	/**
	 * @param rescheduleMissedWindow the rescheduleMissedWindow to set
	 */
	public void setRescheduleMissedWindow(boolean rescheduleMissedWindow) {
		this.rescheduleMissedWindow = rescheduleMissedWindow;
	}

	/**
	 * @param startType the startType to set
	 */
	public void setStartType(StartType startType) {
		this.startType = startType;
	}

	/**
	 * @param syncMode the syncMode to set
	 */
	public void setSyncMode(SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	/**
	 * @param timeOfDayEnd the timeOfDayEnd to set
	 */
	public void setTimeOfDayEnd(TimeOfDay timeOfDayEnd) {
		this.timeOfDayEnd = timeOfDayEnd;
	}

	/**
	 * @param timeOfDayStart the timeOfDayStart to set
	 */
	public void setTimeOfDayStart(TimeOfDay timeOfDayStart) {
		this.timeOfDayStart = timeOfDayStart;
	}

	public int toEquivalentIntervalHours() {
		int hours;
		switch (interval) {
			case HOURLY:
				hours = relativeInterval;
				break;
			case DAILY:
				// Example: DAILY with relativeInterval 3 gives 3 * 24 = 72 hours.
				hours = relativeInterval * 24;
				break;
			case WEEKLY:
				// Above 1 counts whole weeks, so 2 gives 2 * 7 * 24 = 336 hours. Otherwise the
				// week is split by the chosen days using integer division: with 3 days, 7 / 3 = 2,
				// giving 48 hours. An empty set counts as 1 day, giving 168 hours.
				if(relativeInterval > 1) {
					hours = relativeInterval * 7 * 24; // once a week, or every 2 weeks, every 4 weeks, etc.
				}else{
					// it is one week and specific days or every 'x' days of the week
					hours = (7 / Math.max(daysOfWeek.size(), 1)) * 24;
				}
				break;
			default:
				hours = 24;
		}
		return hours;
	}

	@Override
	public String toString() {
		return "SyncSchedule[enabled=" + enabled + ", depth=" + depth + ", interval=" + interval + ", startType="
				+ startType + ", rescheduleMissedWindow=" + rescheduleMissedWindow + ", timeOfDayStart=" + timeOfDayStart
				+ ", timeOfDayEnd=" + timeOfDayEnd + ", relativeInterval=" + relativeInterval + ", daysOfWeek=" + daysOfWeek
				+ ", purgeBeforeSync=" + purgeBeforeSync + ", onlyWhenIdle=" + onlyWhenIdle + ", syncMode=" + syncMode + "]";
	}

    /**
     * Returns false whenever enabled is false. Otherwise the sync mode decides, and a null mode is
     * treated as ALL. Example: SCOUTS_ONLY with client_scouting false returns false.
     */
    public boolean isEnabled(boolean client_scouting) {
        if ( enabled == true) {
			SyncMode scan_mode = (syncMode == null) ? SyncMode.ALL : syncMode;
            switch (scan_mode) {
                case SCOUTS_ONLY:
                    return client_scouting;
                case NON_SCOUT:
                    return !client_scouting;
                case ALL:
                default:
                    return true;
            }
        }else{
			return false;
		}
    }
}
