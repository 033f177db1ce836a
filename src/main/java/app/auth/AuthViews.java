/*
 * Plain holder of a screen's root ConstraintLayout, its button and its RecyclerView, all fixed at
 * construction.
 */
package app.auth;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

public final class AuthViews {
    public final RecyclerView list;
    public final ConstraintLayout root;
    public final MaterialButton button;

    /**
     * The parameter order (root, button, list) differs from the field order, so callers must
     * follow this signature.
     */
    public AuthViews(ConstraintLayout constraintLayout, MaterialButton materialButton, RecyclerView recyclerView) {
        this.root = constraintLayout;
        this.button = materialButton;
        this.list = recyclerView;
    }
}
