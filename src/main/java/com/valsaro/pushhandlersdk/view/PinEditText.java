/*
 * Catches the BACK key before the input method sees it, restores PinActivity's unfocused layout
 * and clears focus from the PIN field. The listener must be a PinKeyImeListener, since it is cast
 * to one to reach its activity.
 */
package com.valsaro.pushhandlersdk.view;

import app.auth.KeyImeChangeListener;
import app.auth.PinKeyImeListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

public class PinEditText extends TextInputEditText {
    public KeyImeChangeListener keyImeListener;

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the key code is checked, so both the press and the release of BACK run this block.
        if (this.keyImeListener != null) {
            PinKeyImeListener pinKeyImeListener = (PinKeyImeListener) this.keyImeListener;
            // Back key hides the keyboard: restore the unfocused PIN screen layout
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                pinKeyImeListener.activity.binding.helpIcon.setVisibility(View.VISIBLE);
                PinActivity activity = pinKeyImeListener.activity;
                activity.setViewMargins(activity.binding.closeIcon, 0, 35, 0, 0);
                PinActivity pinActivity = pinKeyImeListener.activity;
                pinActivity.setViewMargins(pinActivity.binding.errorText, 0, 10, 0, 0);
                pinKeyImeListener.activity.binding.pinInput.clearFocus();
            }
        }

        // Returning false leaves the event unconsumed, so the normal BACK handling still follows.
        return false;
    }

    public void setKeyImeChangeListener(KeyImeChangeListener keyImeListener) {
        this.keyImeListener = keyImeListener;
    }
}
