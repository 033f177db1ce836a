package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.RepeatConfig;
import com.velledex.common.config.notification.ReminderConfig;

public class SurveyConfig implements MoboConfigBase {
    private String url;
    private String completionUrl;
    private ReminderConfig reminder;
    private boolean sendPROnCompletion;
    private String prDescription;
    private int delayFromInstall;
    private RepeatConfig repeat;
    private boolean dismissible;;

    /**
     * The defaults keep validate passing and avoid nulls for the nested configs.
     */
    public SurveyConfig() {
        // defaults
        this.url = "";
        this.completionUrl = "";
        this.reminder = new ReminderConfig();
        this.sendPROnCompletion = false;
        this.prDescription = "";
        this.delayFromInstall = 0;
        this.repeat = new RepeatConfig();
        this.dismissible = false;
    }

    /**
     * @return the completionUrl
     */
    public String getCompletionUrl() {
        return completionUrl;
    }

    /**
     * @return the delayFromInstall
     */
    public int getDelayFromInstall() {
        return delayFromInstall;
    }

    /**
     * Returns the install time plus delayFromInstall days, but never a time earlier than now. For
     * example, with a delay of 2 and an install time of 1000, the result is 172801000 if that is
     * still in the future, otherwise the current time. The int days value is widened to long
     * before multiplying, so large delays do not overflow int.
     */
    public long getInstallOffset(final long firstInsertTimestamp) {
        // 86400000L is one day in milliseconds
        return getDelayFromInstall() * 86400000L + firstInsertTimestamp < System.currentTimeMillis() ? System.currentTimeMillis()
                : firstInsertTimestamp + getDelayFromInstall() * 86400000L;
    }

    /**
     * @return the prDescription
     */
    public String getPrDescription() {
        return prDescription;
    }

    /**
     * @return the reminder
     */
    public ReminderConfig getReminder() {
        return reminder;
    }

    /**
     * @return the repeat
     */
    public RepeatConfig getRepeat() {
        return repeat;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the dismissible
     */
    public boolean isDismissible() {
        return dismissible;
    }

    /**
     * @return the sendPRonCompletion
     */
    public boolean isSendPROnCompletion() {
        return sendPROnCompletion;
    }

    /**
     * @param completionUrl
     *            the completionUrl to set
     */
    public void setCompletionUrl(final String completionUrl) {
        this.completionUrl = completionUrl;
    }

    /**
     * @param delayFromInstall
     *            the delayFromInstall to set
     */
    public void setDelayFromInstall(final int delayFromInstall) {
        this.delayFromInstall = delayFromInstall;
    }

    /**
     * @param dismissible
     *            the dismissible to set
     */
    public void setDismissable(final boolean dismissible) {
        this.dismissible = dismissible;
    }

    /**
     * @param prDescription
     *            the prDescription to set
     */
    public void setPrDescription(final String prDescription) {
        this.prDescription = prDescription;
    }

    /**
     * @param reminder
     *            the reminder to set
     */
    public void setReminder(final ReminderConfig reminder) {
        this.reminder = reminder;
    }

    /**
     * @param repeat
     *            the repeat to set
     */
    public void setRepeat(final RepeatConfig repeat) {
        this.repeat = repeat;
    }

    /**
     * @param sendPRonCompletion
     *            the sendPRonCompletion to set
     */
    public void setSendPROnCompletion(final boolean sendPRonCompletion) {
        sendPROnCompletion = sendPRonCompletion;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only null is rejected here; the default empty string passes, so an unset url is still
        // valid.
        if (this.url == null) {
            throw new IllegalArgumentException("Survey url is empty");
        }
        if (this.completionUrl == null) {
            throw new IllegalArgumentException("Survey completion url is empty");
        }
        // A null reminder is allowed and is simply skipped.
        if (reminder != null) {
            reminder.validate();
        }
    }

}
