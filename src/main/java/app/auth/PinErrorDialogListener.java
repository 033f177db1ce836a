package app.auth;

import android.content.DialogInterface;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** OK on the PIN error dialog: the dialog closes and the PIN field is emptied for the next try. */
public final class PinErrorDialogListener implements DialogInterface.OnClickListener {
    public final PinActivity activity;

    public PinErrorDialogListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.binding.pinInput.setText("");
    }
}
