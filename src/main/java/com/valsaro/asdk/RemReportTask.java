/*
 * Wraps a single REM report request as an RxJava Action so it can run later, for example in a
 * Completable. It binds the given context and report type to a fixed "user_profile" argument.
 */
package com.valsaro.asdk;

import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Action;

public final class RemReportTask implements Action {
    public final Context context;
    public final String reportType;

    public RemReportTask(Context context, String reportType) {
        this.context = context;
        this.reportType = reportType;
    }

    @Override
    public final void run() throws ASDKException {
        // Any ASDKException from report generation propagates out of run to whoever executes the
        // Action.
        GenerateRemReport.generateRemReport(this.context, this.reportType, "user_profile");
    }
}
