/*
 * Click handler for the no-network dialog's OK button: a click only dismisses the dialog and
 * leaves the activity open.
 */
package com.valsaro.forgotpassword.webview;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
};
