package app.auth;

import com.valsaro.pushhandlersdk.model.PushRequestResponse;
import com.valsaro.remmodule.GenerateRemReport;
import rh.c_2;

/**
 * Marks the bio_push report params as success; the response itself is not read.
 */
public final class BioPushResponseConsumer2 implements c_2 {
    public BioPushResponseConsumer2() {
    }

    @Override
    public final void accept(Object obj) {
        PushRequestResponse response = (PushRequestResponse) obj;
        GenerateRemReport.getPrimaryAppParams("bio_push").setStatus("success");
    }
}
