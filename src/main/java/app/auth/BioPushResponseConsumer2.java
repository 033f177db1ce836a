/*
 * Success consumer for a bio push request that sets the "bio_push" primary report status to
 * success.
 */
package app.auth;

import com.valsaro.pushhandlersdk.model.PushRequestResponse;
import com.valsaro.remmodule.GenerateRemReport;
import io.reactivex.functions.Consumer;

public final class BioPushResponseConsumer2 implements Consumer {
    public BioPushResponseConsumer2() {
    }

    @Override
    public final void accept(Object obj) {
        PushRequestResponse response = (PushRequestResponse) obj;
        GenerateRemReport.getPrimaryAppParams("bio_push").setStatus("success");
    }
}
