/*
 * Data binding for the auth confirmation layout; its only bound expression is the footer text,
 * filled from an AuthSelectionItem. Views are looked up once into a 14-slot array through
 * viewIdMap and handed to AuthConfirmationBinding. setItem and invalidateAll set bits in
 * dirtyFlags and request a rebind. executeBindings takes and clears the flags under the lock and
 * refreshes footerText when either bit is set.
 */
package app.auth;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.valsaro.actions.domain.model.AuthSelectionItem;
import com.velledex.cacheengine.R;

public final class AuthSelectionBinding extends AuthConfirmationBinding {
    /**
     * Maps each layout view id to its slot in the bindings array; slots 0 and 1 have no entry
     * here.
     */
    public static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Value 1 marks a new item and value 2 marks a full invalidation; reads and writes are guarded
     * by this.
     */
    public long dirtyFlags;

    static {
        viewIdMap.put(
                R.id.authConfirmation, 2);
        viewIdMap.put(R.id.title, 3);
        viewIdMap.put(R.id.layoutSixDigitCode, 4);
        viewIdMap.put(R.id.textInputSixDigitCode, 5);
        viewIdMap.put(R.id.rememberThisDevice, 6);
        viewIdMap.put(R.id.whyRemember, 7);
        viewIdMap.put(R.id.buttonContinue, 8);
        viewIdMap.put(R.id.needAnotherCode, 9);
        viewIdMap.put(R.id.sendCode, 10);
        viewIdMap.put(R.id.verifyOtherWay, 11);
        viewIdMap.put(R.id.seeOptions, 12);
        viewIdMap.put(R.id.note, 13);
    }

    public AuthSelectionBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, viewIdMap));
    }

    public AuthSelectionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (MaterialButton) bindings[8], (CheckBox) bindings[6], (TextView) bindings[12], (TextView) bindings[10], (TextView) bindings[1], (TextInputEditText) bindings[5]);
        this.dirtyFlags = -1;
        ((ScrollView) bindings[0]).setTag(null);
        this.footerText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public final void invalidateAll() {
        synchronized (this) {
            // This overwrites rather than ORs, so a pending item bit is dropped; value 2 alone
            // still passes the check in executeBindings.
            this.dirtyFlags = 2;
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
    public final void setItem(AuthSelectionItem item) {
        this.mItem = item;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never mark this binding dirty.
        return false;
    }

    @Override
    public final void executeBindings() {
        long j;
        synchronized (this) {
            j = this.dirtyFlags;
            // The flags are read and zeroed in one locked step, so a change made during binding
            // sets fresh bits for the next pass.
            this.dirtyFlags = 0;
        }
        AuthSelectionItem item2 = this.mItem;
        // For example, after setItem alone j is 1 and 1 & 3 is nonzero, so the footer is rebound.
        // The item passed on may be null.
        if ((j & 3) != 0) {
            AuthSelectionLabels.bindSentCodeText(this.footerText, item2);
        }
    }
}
