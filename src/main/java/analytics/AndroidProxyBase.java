package analytics;

import android.content.Context;
import android.util.Log;

import telemetry.ConfigurableProxyBase;

/**
 * The telemetry sink on Android: events go to the system log under the app's package name.
 */
public class AndroidProxyBase extends ConfigurableProxyBase {
    private static final String TAG = "Telemetry";
    private final Context context;

    public AndroidProxyBase(Context context) {
        this.context = context;
    }

    @Override
    protected void send(String name, String jsonParams) {
        Log.i(TAG, context.getPackageName() + " " + name + " " + jsonParams);
    }
}
