/*
 * Data binding for the PIN layout; it shows or hides two loading bars according to the view
 * model's observable loading flag. Views are gathered once into a 14-slot array through viewIdMap
 * and passed to PinBinding. Setting the view model, an invalidation, or a change in the registered
 * loading flag each sets a bit in dirtyFlags. executeBindings then takes and clears the flags,
 * re-registers the loading observable and applies the visibility.
 */
package app.auth;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.valsaro.pushhandlersdk.view.PinEditText;
import com.velledex.cacheengine.R;

public final class PinLayoutBinding extends PinBinding {
    /**
     * Maps each layout view id to its slot in the bindings array; slots 0 to 2 have no entry.
     */
    public static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Value 1 means the loading flag changed, 2 means the view model was set, and 4 means a full
     * invalidation; guarded by this.
     */
    public long dirtyFlags;
    public final ContentLoadingProgressBar loadingBar;
    public final ContentLoadingProgressBar loadingBarSecondary;

    static {
        viewIdMap.put(
			R.id.tmo_image, 3);
        viewIdMap.put(R.id.rootView, 4);
        viewIdMap.put(R.id.verifyPin_btn, 5);
        viewIdMap.put(R.id.cancelBtn, 6);
        viewIdMap.put(R.id.user_icon, 7);
        viewIdMap.put(R.id.pin_cancel_icon, 8);
        viewIdMap.put(R.id.text_pin_info_title, 9);
        viewIdMap.put(R.id.pin_description_text, 10);
        viewIdMap.put(R.id.text_pin_info, 11);
        viewIdMap.put(R.id.pin_layout, 12);
        viewIdMap.put(R.id.user_pin, 13);
    }

    public PinLayoutBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, viewIdMap));
    }

    public PinLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (Button) bindings[6], (ImageView) bindings[8], (TextView) bindings[10], (TextInputLayout) bindings[12], (RelativeLayout) bindings[4], (TextView) bindings[11], (TextView) bindings[9], (ImageView) bindings[3], (ImageView) bindings[7], (PinEditText) bindings[13], (Button) bindings[5]);
        this.dirtyFlags = -1;
        ((LinearLayout) bindings[0]).setTag(null);
        // Slots 1 and 2 hold the two loading bars kept by this class; their tags are cleared after
        // mapping, as the root's is.
        this.loadingBar = (ContentLoadingProgressBar) bindings[1];
        this.loadingBar.setTag(null);
        this.loadingBarSecondary = (ContentLoadingProgressBar) bindings[2];
        this.loadingBarSecondary.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // This overwrites any pending bits; value 4 alone still passes the check in
            // executeBindings.
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 7 is the binding key of the view model (BindingKeys).
        if (7 == variableId) {
            setPushViewModel((PinViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public final void setPushViewModel(PinViewModel PushViewModel) {
        this.mPushViewModel = PushViewModel;
        synchronized (this) {
            // ORed so that a pending invalidation or loading change is kept.
            this.dirtyFlags |= 2;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 is handled, which is the loading flag registered in executeBindings.
        if (localFieldId != 0) {
            return false;
        }
        return onFieldLoading((ObservableBoolean) object, fieldId);
    }

    private boolean onFieldLoading(ObservableBoolean loading, int fieldId) {
        // Only fieldId 0 marks the binding dirty; returning true asks data binding to schedule a
        // rebind.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        return true;
    }

    @Override
    public final void executeBindings() {
        long j;
        int visibility;
        int visibility2;
        synchronized (this) {
            j = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        PinViewModel PushViewModel = this.mPushViewModel;
        if ((j & 7) != 0) {
            ObservableBoolean loading = PushViewModel != null ? PushViewModel.loading : null;
            // Registers loading under local field 0 so that its changes reach onFieldChange. With
            // no view model this is null, which drops any earlier registration.
            updateRegistration(0, loading);
            // A missing view model or loading flag counts as not loading.
            boolean z = loading != null ? loading.get() : false;
            if (j != 0) {
                j |= z ? 16 : 8;
            }
            if (z) {
                visibility2 = View.VISIBLE;
            } else {
                visibility2 = View.GONE;
            }
            visibility = visibility2;
        } else {
            // This value is never applied, because the same check below skips the setVisibility
            // calls.
            visibility = 0;
        }
        // For example, loading true gives VISIBLE for both bars, while false or no view model
        // gives GONE.
        if ((j & 7) != 0) {
            this.loadingBar.setVisibility(visibility);
            this.loadingBarSecondary.setVisibility(visibility);
        }
    }
}
