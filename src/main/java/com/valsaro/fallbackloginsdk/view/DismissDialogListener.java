/*
 * Dialog button listener that just dismisses its dialog; the no-network alert uses it for OK.
 */
package com.valsaro.fallbackloginsdk.view;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
