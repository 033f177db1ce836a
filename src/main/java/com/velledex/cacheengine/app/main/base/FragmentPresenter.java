/*
 * Presenter base for fragments that pushes branding colors to a FragmentView. ensureListeners runs
 * the superclass step and then sends the background color, followed by the foreground, main and
 * secondary text colors, to the view through sendToView. runActionIfAttached is a second route: it
 * runs a ViewAction through the view's runOnUiThreadIfValid, but only while a view is attached.
 */
package com.velledex.cacheengine.app.main.base;

public abstract class FragmentPresenter extends BasePresenter {
    /**
     * Apply the background color to the view.
     */
    public static void applyBackground(String backgroundColor, FragmentView view) {
        view.setBackgroundColor(backgroundColor);
    }

    public static void runAction(ViewAction action, FragmentView fragmentView) {
        action.execute(fragmentView);
    }

    public final void updateView(FragmentView view) {
        // Foreground maps to primary, the main color to secondary and the secondary text color to
        // defaultColor of setColors.
        view.setColors(getBrandingConfig2().getForegroundColorHex(), getBrandingConfig2().getMainColorHex(), getBrandingConfig2().getSecondaryTextColorHex());
    }

    public void runActionIfAttached(ViewAction action) {
        if (!isViewAttached()) {
            return;
        }

        try {
            FragmentView fragmentView = (FragmentView) getView();
            // The view captured here is the one handed to the action, even if the presenter's view
            // changes before the runnable executes.
            fragmentView.runOnUiThreadIfValid(() -> runAction(action, fragmentView));
        } catch (ViewNotAttachedException e) {
            //no view attached to presenter now
        }
    }

    public void updateBackground() {
        setBackgroundColorOnView(getBrandingConfig2().getBackgroundColorHex());
    }

    public void setBackgroundColorOnView(String backgroundColor) {
        sendToView(view -> applyBackground(backgroundColor, (FragmentView) view));
    }

    /**
     * Reapplies the branding colors to the view.
     */
    public void refreshView() {
        sendToView(view -> updateView((FragmentView) view));
    }

    @Override
    public void ensureListeners() {
        super.ensureListeners();
        updateBackground();
        refreshView();
    }

    public abstract class ViewAction {
        public abstract void execute(FragmentView fragmentView);
    }
}
