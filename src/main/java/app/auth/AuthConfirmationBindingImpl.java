package app.auth;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.valsaro.actions.domain.model.AuthSelectionItem;
import com.velledex.cacheengine.R;

/**
 * Binding of auth_confirmation_fragment, in the form the data-binding generator writes it. Slots: 0 the root
 * (tag layout/auth_confirmation_fragment_0), then the views bound by id. The bound item sets the title to where
 * the code was sent (AuthSelectionBinder.bindSentCodeText). Dirty bits: 1 the item, 2 a full rebind.
 */
public class AuthConfirmationBindingImpl extends AuthConfirmationBinding {

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.title_text, 1);
        sViewsWithIds.put(R.id.body_text, 2);
        sViewsWithIds.put(R.id.text_input_six_digit_code, 3);
        sViewsWithIds.put(R.id.agree_check, 4);
        sViewsWithIds.put(R.id.confirm_button, 5);
        sViewsWithIds.put(R.id.footer_text, 6);
    }

    private long mDirtyFlags = -1;

    public AuthConfirmationBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private AuthConfirmationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (MaterialButton) bindings[5], (CheckBox) bindings[4], (TextView) bindings[1],
                (TextView) bindings[2], (TextView) bindings[6], (TextInputEditText) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2;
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
        // 6 is the binding key of the selected item (BindingKeys).
        if (6 == variableId) {
            setItem((AuthSelectionItem) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable AuthSelectionItem item) {
        mItem = item;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AuthSelectionItem item = mItem;
        if ((dirtyFlags & 3) != 0 && item != null) {
            AuthSelectionBinder.INSTANCE.bindSentCodeText(titleText, item);
        }
    }
}
