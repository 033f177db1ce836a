/*
 * Acts as a dispatch activity that, after injection, checks the configured service type. In VPN
 * mode it hides the launcher icon and shows a not-supported dialog whose OK button is handled by
 * FeatureNotSupportedClickListener. For any other type it opens DataOptimizerMainScreenImpl and
 * finishes itself, so it does not stay on the back stack.
 */
package com.melvinor.cachefront.preload;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import app.engine.core.CommonComponent;
import app.engine.wifi.config.ServiceTypeHelper;
import app.secure.preload.internal.FeatureNotSupportedClickListener;
import app.secure.preload.internal.PreloadComponent;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DataOptimizerMainScreen extends AppCompatActivity {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DataOptimizerMainScreen.class.getSimpleName());

    @Inject
    public ServiceTypeHelper serviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection is not wrapped in a try here, so any exception from the lookup or the casts
        // propagates out of onCreate.
        CommonComponent component = (CommonComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        ((PreloadComponent) component).inject(this);

        // VPN mode gets no optimizer screen; this activity stays open behind the dialog instead of
        // finishing.
        if (serviceInfo.getServiceType() == ServiceType.VPN) {
            PreloadServiceManager.disableLauncherIcon(serviceInfo, this, LOG);

            new AlertDialog.Builder(this)
                    .setMessage(R.string.feature_not_supported_message)
                    .setPositiveButton(R.string.ok, new FeatureNotSupportedClickListener(this)
                    ).show();
        } else {
            startActivity(new Intent(this, DataOptimizerMainScreenImpl.class));
            finish();
        }
    }
}
