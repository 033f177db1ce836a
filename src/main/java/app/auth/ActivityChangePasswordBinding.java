package app.auth;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velledex.cacheengine.R;

/**
 * View binding for the change password screen (layout change_password_activity): the three password
 * fields, the show-password check box, the save and close buttons and the forgot-password link.
 */
public final class ActivityChangePasswordBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    public final View closeButton;

    public final EditText currentPasswordInput;

    public final EditText newPasswordInput;

    public final EditText confirmPasswordInput;

    public final CheckBox showPasswordCheckBox;

    public final Button saveButton;

    public final TextView forgotPasswordText;

    private ActivityChangePasswordBinding(@NonNull View rootView, View closeButton, EditText currentPasswordInput,
            EditText newPasswordInput, EditText confirmPasswordInput, CheckBox showPasswordCheckBox, Button saveButton,
            TextView forgotPasswordText) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.currentPasswordInput = currentPasswordInput;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.showPasswordCheckBox = showPasswordCheckBox;
        this.saveButton = saveButton;
        this.forgotPasswordText = forgotPasswordText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Binds an inflated change_password_activity view; a missing view fails at once with the id's name.
     */
    @NonNull
    public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
        return new ActivityChangePasswordBinding(rootView,
                require(rootView, R.id.close_button),
                require(rootView, R.id.current_password_input),
                require(rootView, R.id.new_password_input),
                require(rootView, R.id.confirm_password_input),
                require(rootView, R.id.show_password_check_box),
                require(rootView, R.id.save_button),
                require(rootView, R.id.forgot_password_text));
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
