package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Tells the user that secure Wi-Fi is down: the traffic cannot be protected right now (the VPN
 * service opens it once when the secure proxy is configured but cannot be reached). A message and
 * two buttons, proceed and disconnect; subclasses give other texts and actions (a site that cannot
 * be protected).
 */
public class SecureWifiDownNotificationActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SecureWifiDownNotificationActivity.class.getSimpleName());

    /** Result of a screen closed because the protection service is not available. */
    public static final int RESULT_SERVICE_UNAVAILABLE = RESULT_FIRST_USER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secure_wifi_down_activity);
        ((TextView) findViewById(R.id.secure_wifi_down_message)).setText(getMessage());
        Button proceed = findViewById(R.id.secure_wifi_down_proceed);
        proceed.setText(getProceedText());
        proceed.setOnClickListener(createProceedListener());
        Button disconnect = findViewById(R.id.secure_wifi_down_disconnect);
        disconnect.setText(getDisconnectText());
        disconnect.setOnClickListener(createDismissListener());
    }

    public CharSequence getMessage() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureWifiDownDlgMsg.name());
    }

    public String getProceedText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceed.name());
    }

    public String getDisconnectText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.disconnect.name());
    }

    /** Proceed: the user goes on without protection; the screen closes. */
    public View.OnClickListener createProceedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    /** Disconnect: the screen closes reporting the service as unavailable. */
    public View.OnClickListener createDismissListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithServiceUnavailable();
            }
        };
    }

    public void dismissWithServiceUnavailable() {
        logger.warn("secure wifi down: dismissed, service unavailable");
        setResult(RESULT_SERVICE_UNAVAILABLE);
        finish();
    }
}
