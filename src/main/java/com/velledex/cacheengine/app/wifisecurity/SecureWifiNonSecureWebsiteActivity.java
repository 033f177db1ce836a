/*
 * Variant of the Secure Wi-Fi down screen shown for a website that cannot be protected. The site
 * name is read from the "website" intent extra and inserted into a localized HTML message. Both
 * buttons dismiss the screen with the service-unavailable result.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.velledex.common.config.LocalizedTextConfig;

import app.core.TextUtils2;

public class SecureWifiNonSecureWebsiteActivity extends SecureWifiDownNotificationActivity {

    public String website;

    @Override
    public View.OnClickListener createDismissListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SecureWifiNonSecureWebsiteActivity.this.dismissWithServiceUnavailable();
            }
        };
    }

    @Override
    public String getProceedText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.goBack.name());
    }

    @Override
    public View.OnClickListener createProceedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SecureWifiNonSecureWebsiteActivity.this.dismissWithServiceUnavailable();
            }
        };
    }

    @Override
    public String getDisconnectText() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceed.name());
    }

    @Override
    public CharSequence getMessage() {
        String messageHtml = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureWifiCantProtectSite.name());
        // The site is put into the localized template with String.format, and the result is parsed
        // as HTML, so any markup in the template is rendered.
        return Html.fromHtml(String.format(messageHtml, this.website));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            // Normalized as soon as the intent is read; without an intent the field keeps its
            // previous value.
            this.website = TextUtils2.normalize(intent.getStringExtra("website"));
        }
        SecureWifiDownNotificationActivity.logger.debug("Non-secured website: " + this.website);
    }

}
