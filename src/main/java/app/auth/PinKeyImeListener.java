package app.auth;

import com.valsaro.pushhandlersdk.view.PinActivity;

/**
 * The PIN screen's key listener for its PIN field: PinEditText restores the screen's unfocused
 * layout through the activity held here when the back key closes the keyboard.
 */
public final class PinKeyImeListener implements KeyImeChangeListener {
    public final PinActivity activity;

    public PinKeyImeListener(PinActivity pinActivity) {
        this.activity = pinActivity;
    }
}
