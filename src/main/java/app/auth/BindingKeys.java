/*
 * Maps data-binding variable ids 0 to 7 to their names, with 0 used for "_all"; the initial
 * capacity of 8 matches the eight entries.
 */
package app.auth;

import android.util.SparseArray;

public abstract class BindingKeys {
    public static final SparseArray keys = new SparseArray<>(8);

    static {
        keys.put(0, "_all");
        keys.put(1, "authItem");
        keys.put(2, "bioViewModel");
        keys.put(3, "checked");
        keys.put(4, "clickListener");
        keys.put(5, "pushBioViewModel");
        keys.put(6, "selectedItem");
        keys.put(7, "viewModel");
    }
}
