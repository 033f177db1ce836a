/*
 * Data-binding holder for the PIN screen, keeping typed references to its submit and resend
 * buttons, PIN input and layout, icons and container. It also holds the subtitle, error and resend
 * texts, plus a slot for a PinViewModel. A concrete subclass implements setPushViewModel, which
 * this class leaves abstract.
 */
package app.auth;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.valsaro.pushhandlersdk.view.PinEditText;

public abstract class PinBinding extends ViewDataBinding {

    public final Button submitButton;

    public final ImageView pinIcon;

    public final TextView subtitleText;

    public final TextInputLayout pinLayout;

    public final RelativeLayout container;

    public final TextView errorText;

    public final TextView resendText;

    public final ImageView closeIcon;

    public final ImageView helpIcon;

    public final PinEditText pinInput;

    public final Button resendButton;

    /**
     * Holds the bound view model for subclasses; nothing in this class assigns it.
     */
    public PinViewModel mPushViewModel;

    public PinBinding(Object _bindingComponent, View _root, Button submitButton, ImageView pinIcon,
            TextView subtitleText, TextInputLayout pinLayout, RelativeLayout container, TextView errorText,
            TextView resendText, ImageView closeIcon, ImageView helpIcon, PinEditText pinInput, Button resendButton) {
        // One tells ViewDataBinding that this binding observes a single local field.
        super(_bindingComponent, _root, 1);
        this.submitButton = submitButton;
        this.pinIcon = pinIcon;
        this.subtitleText = subtitleText;
        this.pinLayout = pinLayout;
        this.container = container;
        this.errorText = errorText;
        this.resendText = resendText;
        this.closeIcon = closeIcon;
        this.helpIcon = helpIcon;
        this.pinInput = pinInput;
        this.resendButton = resendButton;
    }

    public abstract void setPushViewModel(PinViewModel pushViewModel);
}
