package app.auth;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valsaro.pushhandlersdk.viewmodel.PushBioConfirmationViewModel;
import com.velledex.cacheengine.R;

/**
 * Data binding for the push confirmation screen (fragment_push_bio_confirmation): the request's
 * age, the progress bar and the "Nope, not me" / "Yes, it's me" buttons, bound to a
 * PushBioConfirmationViewModel.
 */
public abstract class PushBioConfirmationBinding extends ViewDataBinding {

    @NonNull
    public final TextView timestampText;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Button nopeNotMeButton;

    @NonNull
    public final Button yesItsMeButton;

    protected PushBioConfirmationViewModel mViewModel;

    protected PushBioConfirmationBinding(Object bindingComponent, View root, int localFieldCount,
            TextView timestampText, ProgressBar progressBar, Button nopeNotMeButton, Button yesItsMeButton) {
        super(bindingComponent, root, localFieldCount);
        this.timestampText = timestampText;
        this.progressBar = progressBar;
        this.nopeNotMeButton = nopeNotMeButton;
        this.yesItsMeButton = yesItsMeButton;
    }

    public abstract void setViewModel(@Nullable PushBioConfirmationViewModel viewModel);

    @Nullable
    public PushBioConfirmationViewModel getViewModel() {
        return mViewModel;
    }

    /** Binds an already inflated fragment_push_bio_confirmation view. */
    public static PushBioConfirmationBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static PushBioConfirmationBinding bind(@NonNull View view, @Nullable Object component) {
        return (PushBioConfirmationBinding) ViewDataBinding.bind(component, view, R.layout.fragment_push_bio_confirmation);
    }
}
