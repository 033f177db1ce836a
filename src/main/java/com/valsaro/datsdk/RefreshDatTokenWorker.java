/*
 * Checks how soon a DAT token expires and, when expiry is near, hands the refresh to
 * RefreshDatRxWorker through WorkManager. The token and its type come from this worker's input
 * data, which is passed on unchanged. Refresh requests are unique work named per token type.
 */
package com.valsaro.datsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import lib.config.sdk.token.values.Settings;
import lib.core.dat.util.DatUtils;

/**
 * <p>
 * RefreshDatTokenWorker class is implementation of {@link Worker}.It task is to start the work  for DAT
 * </p>
 */

public class RefreshDatTokenWorker extends Worker {


    /**
     * Constructor
     * @param context on which worker performs.
     * @param workerParams instance for work manager.
     */
    public RefreshDatTokenWorker(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns success whether or not a refresh was scheduled, so WorkManager does not retry this
     * check.
     */
    @NonNull
    @Override
    public Result doWork() {
        AsdkLog.d("RefreshDatWorker: Dat Refresh Work Started");
        String dat = getInputData().getString("CurrentDat");

        // Stays 0 when parsing fails, so an unparsable token counts as expired and, with a
        // non-negative refreshHours, schedules a refresh.
        long expirySeconds = 0L;

        try {
            expirySeconds = DatUtils.parseExpirySeconds(dat);
        }catch (ASDKException e ){
            AsdkLog.e(e);
        }

        // A missing type falls back to 0.
        final int datTypeToUpdate = getInputData().getInt("DatType",0);

        final String datTypeName = DatUtils.typeName(datTypeToUpdate);

        AsdkLog.d("RefreshDatWorker : %s expires in %s ",datTypeName,DatUtils.formatDuration(expirySeconds));


        // Schedule a one-time refresh, which requires network connectivity,
        // when the dat expires within the configured number of hours.
        if(expirySeconds <= Settings.refreshHours * 3600L){
            // With refreshHours of 2 the limit is 7200 seconds: 5400 seconds left schedules a
            // refresh, 9000 left does not.
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(RefreshDatRxWorker.class)
                            .setInputData(getInputData())
                            .setConstraints(constraints)
                            .build();
            // REPLACE cancels a pending request of the same name, so only the newest refresh per
            // type stays queued.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(DatUtils.tokenName("OneTimeDatRequest",datTypeToUpdate), ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
            AsdkLog.d("RefreshDatWorker : enqueued the OneTimeWorkRequest of RefreshDatRxWorker");
        }

        return Result.success();
    }
}
