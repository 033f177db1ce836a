/*
 * Describes a feature announcement: a trigger version string, an optional dialog and reminder, and
 * a flag that starts true. Validation requires a parsable version and at least one of dialog or
 * reminder, then runs the validation of whichever of the two are set.
 */
package com.velledex.common.config;

import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;

import java.text.ParseException;

import app.core.Version;

public class NewFeatureConfig implements MoboConfigBase {
	private SimpleDialogConfig dialogConfig;
	private ReminderConfig reminderConfig;
	private String triggerVersion;
	/**
	 * Stays true unless the setter is called with false.
	 */
	private boolean isNotifyOnActiveLicense = true;

	public SimpleDialogConfig getDialogConfig() {
		return dialogConfig;
	}

	public ReminderConfig getReminderConfig() {
		return reminderConfig;
	}

	public String getTriggerVersion() {
		return triggerVersion;
	}

	public boolean isNotifyOnActiveLicense() {
		return isNotifyOnActiveLicense;
	}

	public void setDialogConfig(SimpleDialogConfig dialogConfig) {
		this.dialogConfig = dialogConfig;
	}

	public void setNotifyOnActiveLicense(boolean notifyOnActiveLicense) {
		isNotifyOnActiveLicense = notifyOnActiveLicense;
	}

	public void setReminderConfig(ReminderConfig reminderConfig) {
		this.reminderConfig = reminderConfig;
	}

	public void setTriggerVersion(String triggerVersion) {
		this.triggerVersion = triggerVersion;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		try {
			// The Version is built only to check that the string parses; the object is thrown
			// away.
			new Version(triggerVersion);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Unable to parse triggerVersion: {}" + triggerVersion);
		}

		// For example, a dialog with no reminder passes here, and only the dialog is then
		// validated.
		if (reminderConfig == null && dialogConfig == null) {
			throw new IllegalArgumentException("reminderConfig or dialogConfig need to be set");
		}

		if (reminderConfig != null) {
			reminderConfig.validate();
		}

		if (dialogConfig != null) {
			dialogConfig.validate();
		}
	}
}
