/*
 * Data binding for one radio-button row that shows an authentication choice. Each setter stores
 * its value and sets one dirty bit under the object's lock. l() later reads and clears all the
 * bits in one locked step and applies only the parts whose bits are set: the checked state, the
 * click listener, and the label built from the item.
 */
package app.auth;

import android.view.View;
import android.widget.RadioButton;

import androidx.databinding.ViewDataBinding;

import com.valsaro.actions.domain.model.AuthSelectionItem;

public final class AuthSelectionItemBinding extends BindingBase {
    /**
     * Starts with all bits set; the constructor's markDirty call then narrows it to 8, which still
     * matches every mask tested in l().
     */
    public long dirtyFlags = -1;
    public final RadioButton radioButton;

    public AuthSelectionItemBinding(androidx.databinding.f_2 f_2Var, View view) {
        this(f_2Var, view, ViewDataBinding.w(f_2Var, view, 1, null, null));
    }

    public AuthSelectionItemBinding(androidx.databinding.f_2 f_2Var, View view, Object[] objArr) {
        super(f_2Var, view);
        // Index 0 of the bound-view array must be a RadioButton, or this cast throws
        // ClassCastException.
        RadioButton radioButton2 = (RadioButton) objArr[0];
        this.radioButton = radioButton2;
        radioButton2.setTag((Object) null);
        F(view);
        // Marks every part dirty so the first binding pass sets the checked state, the listener
        // and the label.
        markDirty();
    }

    @Override
    public final void setClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        d(4);
        B();
    }

    @Override
    public final void setItem(AuthSelectionItem authSelectionItem) {
        this.item = authSelectionItem;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        d(1);
        B();
    }

    @Override
    public final void setChecked(Boolean bool) {
        this.checked = bool;
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        d(3);
        B();
    }

    public final void markDirty() {
        synchronized (this) {
            // Plain assignment, not OR, so any pending bits are replaced by the single bit 8,
            // which every mask in l() includes.
            this.dirtyFlags = 8;
        }
        B();
    }

    @Override
    public final void l() {
        long j;
        boolean z;
        synchronized (this) {
            j = this.dirtyFlags;
            // Reading and clearing under one lock means a setter that runs during this pass sets
            // its bit again for the next pass, so its change is not lost.
            this.dirtyFlags = 0;
        }
        AuthSelectionItem authSelectionItem = this.item;
        View.OnClickListener onClickListener = this.clickListener;
        Boolean bool = this.checked;
        // Dirty bits: 1 item, 2 click listener, 4 checked state, 8 everything
        long j2 = 9 & j;
        // Mask 10 is bits 2 and 8: a new click listener or a full rebind.
        long j3 = j & 10;
        // Mask 12 is bits 4 and 8. For example, after setChecked alone j is 4, so 4 & 12 = 4 and
        // only the checked state is applied, while 4 & 10 and 4 & 9 are 0.
        if ((j & 12) != 0) {
            z = ViewDataBinding.D(bool);
        } else {
            z = false;
        }
        if ((j & 12) != 0) {
            d1.a_2.a(this.radioButton, z);
        }
        if (j3 != 0) {
            this.radioButton.setOnClickListener(onClickListener);
        }
        if (j2 != 0) {
            AuthSelectionLabels.bindRadioLabel(this.radioButton, authSelectionItem);
        }
    }

    @Override
    public final boolean s() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean x(int i, Object obj, int i2) {
        return false;
    }
}
