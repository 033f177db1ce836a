package app.auth;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.valsaro.pushhandlersdk.viewmodel.PushBioConfirmationViewModel;
import com.velledex.cacheengine.R;

/**
 * Binding of fragment_push_bio_confirmation, in the form the data-binding generator writes it.
 * Slots: 0 the root (tag layout/fragment_push_bio_confirmation_0), 1 the timestamp text (binding_1),
 * 2 the progress bar (binding_2), then the views bound by id. Dirty bits: 1 timestamp, 2 inProgress,
 * 4 the view model, 8 a full rebind.
 */
public class PushBioConfirmationBindingImpl extends PushBioConfirmationBinding {

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.map, 3);
        sViewsWithIds.put(R.id.nope_not_me_button, 4);
        sViewsWithIds.put(R.id.yes_its_me_button, 5);
    }

    private long mDirtyFlags = -1;

    public PushBioConfirmationBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private PushBioConfirmationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2, (TextView) bindings[1], (ProgressBar) bindings[2], (Button) bindings[4],
                (Button) bindings[5]);
        ((LinearLayout) bindings[0]).setTag(null);
        timestampText.setTag(null);
        progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 7 is the binding key of the view model (BindingKeys).
        if (7 == variableId) {
            setViewModel((PushBioConfirmationViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable PushBioConfirmationViewModel viewModel) {
        mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 4;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the timestamp LiveData, field 1 the inProgress LiveData.
        if (fieldId != 0 || localFieldId < 0 || localFieldId > 1) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= localFieldId == 0 ? 1 : 2;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PushBioConfirmationViewModel viewModel = mViewModel;
        String timestamp = null;
        int progressVisibility = View.GONE;
        if ((dirtyFlags & 0xd) != 0) {
            MutableLiveData<String> timestampLive = viewModel != null ? viewModel.getTimestamp() : null;
            updateLiveDataRegistration(0, timestampLive);
            timestamp = timestampLive != null ? timestampLive.getValue() : null;
        }
        if ((dirtyFlags & 0xe) != 0) {
            MutableLiveData<Boolean> inProgressLive = viewModel != null ? viewModel.getInProgress() : null;
            updateLiveDataRegistration(1, inProgressLive);
            boolean inProgress = ViewDataBinding.safeUnbox(inProgressLive != null ? inProgressLive.getValue() : null);
            progressVisibility = inProgress ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0xd) != 0) {
            timestampText.setText(timestamp);
        }
        if ((dirtyFlags & 0xe) != 0) {
            progressBar.setVisibility(progressVisibility);
        }
    }
}
