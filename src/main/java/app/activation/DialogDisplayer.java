package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.SimpleCallbackAPI;

import app.notification.PromptInfo;
import app.notification.StatusListener;

/**
 * The setup wizard's dialogs on its activity: one loading indicator (shown around the wizard's
 * background work), prompts and messages. Everything it shows runs on the activity's UI thread, and
 * nothing is shown once the activity is finishing.
 */
public class DialogDisplayer implements StatusListener {
    private final Activity activity;
    private ProgressDialog loading;

    public DialogDisplayer(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public void showLoading() {
        activity.runOnUiThread(() -> {
            if (!canShow()) {
                return;
            }
            if (loading == null) {
                loading = new ProgressDialog(activity);
                loading.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loadingPleaseWait));
                loading.setCancelable(false);
            }
            if (!loading.isShowing()) {
                loading.show();
            }
        });
    }

    public void hideLoading() {
        activity.runOnUiThread(() -> {
            if (loading != null && loading.isShowing() && !activity.isDestroyed()) {
                loading.dismiss();
            }
        });
    }

    @Override
    public void setOkCallback(SimpleCallbackAPI callback) {
        showLoading();
        activity.runOnUiThread(() -> callback.callback(null));
    }

    @Override
    public void setCancelCallback(SimpleCallbackAPI callback) {
        hideLoading();
        activity.runOnUiThread(() -> callback.callback(null));
    }

    @Override
    public void show(PromptInfo prompt) {
        activity.runOnUiThread(() -> {
            if (!canShow()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(prompt.getTitle())
                    .setMessage(prompt.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK),
                            (dialog, which) -> {
                                if (prompt.getOkCallback() != null) {
                                    prompt.getOkCallback().callback(null);
                                }
                            })
                    .show();
        });
    }

    @Override
    public void showMessage(String title, String message) {
        activity.runOnUiThread(() -> {
            if (!canShow()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK), null);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.show();
        });
    }
}
