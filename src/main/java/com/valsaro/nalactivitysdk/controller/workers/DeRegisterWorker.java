/*
 * Runs a deregistration as a WorkManager RxWorker. It reads an email flag and a template id from
 * its input data, takes the first value from the shared controllerDat source, and passes it
 * through the filter and transformer to DeRegisterMapper. Errors are mapped to a Result by
 * NalErrorCallback.
 */
package com.valsaro.nalactivitysdk.controller.workers;

import app.auth.BioDeregisterLogger;
import app.auth.DeRegisterMapper;
import internal.NalCompletionLogger;
import internal.NalDataFilter;
import internal.NalDataTransformer;
import internal.NalErrorCallback;
import internal.NalErrorHandler;
import internal.NalSuccessHandler;

import android.content.Context;

import androidx.work.Data;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.valsaro.nalactivitysdk.controller.NalController;
import com.valsaro.nalactivitysdk.controller.NalControllerDat;
import com.valsaro.ras.model.UserInfo;

import io.reactivex.Single;

public class DeRegisterWorker extends RxWorker {

    /**
     * These static fields are shared by every instance. controllerDat must be set before
     * createWork runs, because it is dereferenced while the chain is built, which is outside the
     * onErrorReturn handler.
     */
    public static UserInfo userInfo;
    public static NalController controller;
    public static NalControllerDat controllerDat;

    public DeRegisterWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Single<Result> createWork() {

        Data userData = getInputData();
        boolean sendEmail = userData.getBoolean("SEND_EMAIL", false);
        String emailTemplate = userData.getString("EMAIL_TEMPLATE_ID");

        // Single.fromObservable needs exactly one item. If NalDataFilter drops the value, the
        // stream completes empty and the Single fails, and NalErrorCallback then maps that failure
        // to a Result.
        return Single.fromObservable(controllerDat.getDatWithPriorityFlags().toObservable()
                .take(1L)
                .filter(new NalDataFilter())
                .doOnNext(new NalDataTransformer())
                .doOnError(new NalErrorHandler())

                .flatMap(new DeRegisterMapper(this, sendEmail, emailTemplate))

                .doOnNext(new BioDeregisterLogger())
                .doOnError(new NalCompletionLogger()))
                .map(new NalSuccessHandler())
                .onErrorReturn(new NalErrorCallback());
    }
}
