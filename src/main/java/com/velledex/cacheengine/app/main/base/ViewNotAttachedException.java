/*
 * Checked exception for a presenter that has no view; FragmentPresenter catches it and skips the
 * action.
 */
package com.velledex.cacheengine.app.main.base;

public class ViewNotAttachedException extends Exception {
    public ViewNotAttachedException() {
        super("View not attached to presenter.");
    }
}
