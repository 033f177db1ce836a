/*
 * Shows a single non-cancelable dialog that lists the data whitelist descriptions from the global
 * config and closes the activity when OK is tapped. onCreate reads the descriptions and, when a
 * whitelist update config is present and enabled, its dialog title. onResume shows the dialog
 * once, guarded by dialogShown, and only when there is at least one description.
 */
package com.velledex.cacheengine.app.datawhitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.List;

import org.slf4j.Logger;

import app.resources3.LayoutRes;
import app.resources3.StyleRes;

public class DataWhitelistUpdateActivity extends Activity {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataWhitelistUpdateActivity.class.getName());

    /**
     * Set after the first show so later resumes of the same instance do not open a second dialog.
     */
    public boolean dialogShown = false;
    /**
     * Stays null unless the whitelist update config is enabled and gives a title, in which case
     * the dialog is built with a null title.
     */
    public String notificationDialogTitle;


    public List descriptions;

    /**
     * Turns each description into a dash line ended by a break; for example ["A", "B"] gives "-
     * A<br>- B<br>", which Html.fromHtml renders as two lines.
     */
    public final String buildMessageHtml() {
        StringBuilder result = new StringBuilder();
        for (String description : (List<String>) descriptions) {
            result.append("- ").append(description).append("<br>");
        }
        return result.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.data_whitelist_update_activity);

        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        descriptions = globalConfig.getDataWhitelistDescriptions();

        // use the specialized title if it is available
        if (
                globalConfig.getOptimizeWhitelistUpdateConfig() != null
                && globalConfig.getOptimizeWhitelistUpdateConfig().getEnabled()
        ) {
            String specializedTitle = globalConfig.getOptimizeWhitelistUpdateConfig().getNotificationDialogTitle();
            if (specializedTitle != null) {
                notificationDialogTitle = specializedTitle;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no descriptions no dialog appears, and the activity stays open because only the OK
        // button calls finish.
        if (!dialogShown && !descriptions.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, StyleRes.myDialog)
            );

            builder.setTitle(notificationDialogTitle)
                    .setMessage(Html.fromHtml(buildMessageHtml()))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            builder.show();

            dialogShown = true;
        }
    }
}
