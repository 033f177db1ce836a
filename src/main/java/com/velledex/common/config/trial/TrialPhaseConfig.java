package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.notification.NotificationConfig;

/**
 * represents phases of a trial period.
 */
public class TrialPhaseConfig implements MoboConfigBase {

    private String name;
    /**
     * The value is stored as given; this class applies no range check.
     */
    private long startAtMillis;
    private boolean sendPRAtStart;
    private NotificationConfig notification;
    private SurveyConfig survey;
    private String descriptionText;
    private String footerText;

    /**
     * The constructor fills in a non-null survey and notification so validate checks them by
     * default.
     */
    public TrialPhaseConfig() {
        // defaults
        name = "";
        startAtMillis = 0;
        sendPRAtStart = false;
        notification = new NotificationConfig();
        descriptionText = "";
        footerText = "";
        survey = new SurveyConfig();
    }

    /**
     * @return the descriptionText
     */
    public String getDescriptionText() {
        return descriptionText;
    }

    /**
     * @return the footerText
     */
    public String getFooterText() {
        return footerText;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the notification
     */
    public NotificationConfig getNotification() {
        return notification;
    }

    /**
     * @return the sendPRAtStart
     */
    public boolean getSendPRAtStart() {
        return sendPRAtStart;
    }

    /**
     * @return the startAt
     */
    public long getStartAtMillis() {
        return startAtMillis;
    }

    /**
     * @return the survey
     */
    public SurveyConfig getSurvey() {
        return survey;
    }

    /**
     * @param descriptionText
     *            the descriptionText to set
     */
    public void setDescriptionText(final String descriptionText) {
        this.descriptionText = descriptionText;
    }

    /**
     * @param footerText
     *            the footerText to set
     */
    public void setFooterText(final String footerText) {
        this.footerText = footerText;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param notification
     *            the notification to set
     */
    public void setNotification(final NotificationConfig notification) {
        this.notification = notification;
    }

    /**
     * @param sendPRAtStart
     *            the sendPRAtStart to set
     */
    public void setSendPRAtStart(final boolean sendPRAtStart) {
        this.sendPRAtStart = sendPRAtStart;
    }

    /**
     * @param startAt
     *            the startAt to set
     */
    public void setStartAtMillis(final long startAt) {
        startAtMillis = startAt;
    }

    /**
     * @param survey
     *            the survey to set
     */
    public void setSurvey(final SurveyConfig survey) {
        this.survey = survey;
    }

    /**
     * Only the nested configs are checked; name, startAtMillis and the texts accept any value.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // A null notification or survey is allowed and skips its check.
        if (notification != null) {
            notification.validate();
        }
        if (survey != null) {
            survey.validate();
        }
    }

}
