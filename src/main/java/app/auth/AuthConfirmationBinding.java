/*
 * Data-binding holder for the auth confirmation layout, keeping typed references to the confirm
 * button, agreement checkbox, three text views and the six-digit code field. It also has a slot
 * for a bound AuthSelectionItem. inflate creates it from the layout resource, and a concrete
 * subclass supplies setItem.
 */
package app.auth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.valsaro.actions.domain.model.AuthSelectionItem;
import com.velledex.cacheengine.R;

public abstract class AuthConfirmationBinding extends ViewDataBinding {

    public final MaterialButton confirmButton;

    public final CheckBox agreeCheck;

    public final TextView titleText;

    public final TextView bodyText;

    public final TextView footerText;

    public final TextInputEditText textInputSixDigitCode;

    /**
     * Holds the bound item for subclasses; nothing in this class assigns it.
     */
    public AuthSelectionItem mItem;

    public AuthConfirmationBinding(Object _bindingComponent, View _root, MaterialButton confirmButton,
            CheckBox agreeCheck, TextView titleText, TextView bodyText, TextView footerText, TextInputEditText textInputSixDigitCode) {
        // Zero tells ViewDataBinding that this binding observes no local fields.
        super(_bindingComponent, _root, 0);
        this.confirmButton = confirmButton;
        this.agreeCheck = agreeCheck;
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.footerText = footerText;
        this.textInputSixDigitCode = textInputSixDigitCode;
    }

    public static AuthConfirmationBinding inflate(LayoutInflater inflater, ViewGroup root) {
        androidx.databinding.DataBindingUtil.getDefaultComponent();
        // attachToRoot is false, so the inflated view is not added to root; the caller attaches
        // it.
        return (AuthConfirmationBinding) ViewDataBinding.inflateInternal(inflater, R.layout.auth_confirmation_fragment,
                root, false, null);
    }

    public abstract void setItem(AuthSelectionItem item);
}
