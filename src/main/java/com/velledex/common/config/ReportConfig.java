/*
 * Holds the receiver of reports. Event and stat reporting are both switched on by the same check,
 * a receiver that TextUtils2 reports as not empty, so the two flags always agree.
 */
package com.velledex.common.config;

import app.core.TextUtils2;

public class ReportConfig implements MoboConfigBase {

    private String reportReceiver;

    public String getReportReceiver() {
        return reportReceiver;
    }

    public boolean isReportEvents() {
        return (TextUtils2.isNotEmpty(reportReceiver));
    }

    public boolean isReportStats() {
        return (TextUtils2.isNotEmpty(reportReceiver));
    }

    public void setReportReceiver(String reportReceiver) {
        this.reportReceiver = reportReceiver;
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }
}
