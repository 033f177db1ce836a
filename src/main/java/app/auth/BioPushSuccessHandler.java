/*
 * Handles a successful bio push status. It clears the DAT-available flag on the view model, marks
 * the bio_push report parameters as successful, generates that report with the current DAT, and
 * logs the returned status.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pushhandlersdk.model.PushStatusResponse;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Consumer;
public final class BioPushSuccessHandler implements Consumer {

    public final BioAuthViewModel owner;

    public BioPushSuccessHandler(BioAuthViewModel owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object obj) throws ASDKException {
        PushStatusResponse pushStatusResponse = (PushStatusResponse) obj;
        owner.datState.setDatAvailable(false);
        // Set before the report is generated so the report records success.
        GenerateRemReport.getPrimaryAppParams("bio_push").setStatus("success");
        BioAuthViewModel bioAuthViewModel = owner;
        GenerateRemReport.generateRemReport(bioAuthViewModel.remPrefs, bioAuthViewModel.datProvider.getCurrentDat(), "bio_push");
        AsdkLog.d("Success Response : " + pushStatusResponse.getStatus());
    }
}
