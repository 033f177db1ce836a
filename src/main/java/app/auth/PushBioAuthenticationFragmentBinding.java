/*
 * Data-binding base for the push bio authentication fragment layout. It holds the title, subtitle,
 * logo, close image and progress bar views, plus the bound view model. The concrete binding that
 * ViewDataBinding.bind returns supplies setViewModel, and inflate binds an existing view to this
 * layout.
 */
package app.auth;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.valsaro.pushhandlersdk.viewmodel.PushBioAuthenticationViewModel;
import com.velledex.cacheengine.R;

public abstract class PushBioAuthenticationFragmentBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView logoImage;
    public final ImageView closeImage;
    public final ProgressBar progressBar;
    public PushBioAuthenticationViewModel viewModel;

    public PushBioAuthenticationFragmentBinding(Object obj, View view,
                                           ImageView logoImage,
                                          ProgressBar progressBar,
                                          ImageView closeImage,
                                           TextView titleText,
                                           TextView subtitleText) {
        // The third argument is the number of observable local fields the binding tracks, here 5.
        super(obj, view, 5);
        this.logoImage = logoImage;
        this.progressBar = progressBar;
        this.closeImage = closeImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Despite its name, this binds an already inflated view rather than inflating one, and it
     * passes a null binding component.
     */
    public static PushBioAuthenticationFragmentBinding inflate(View view) {
        DataBindingUtil.getDefaultComponent();
        return (PushBioAuthenticationFragmentBinding) ViewDataBinding.bind(
                null, view, R.layout.push_bio_authentication_fragment);
    }

    public abstract void setViewModel(PushBioAuthenticationViewModel pushBioAuthenticationViewModel);
}
