package com.velledex.cacheengine.app.main.base;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.posture.PostureChecker;
import com.velledex.utilities.logging.MoboLogger;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;

/**
 * Presenter base that holds its view weakly, so a presenter that outlives its view does not keep
 * it in memory.
 */
public abstract class BasePresenter {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BasePresenter.class.getSimpleName());

    /**
     * Null until the first attachView; cleared, not nulled, by detachView, so every reader checks
     * both the reference and its target.
     */
    public WeakReference<BaseView> viewRef;

    public PostureChecker postureMonitor;  // must be injected

    public PreferenceApi flags;  // must be injected

    /**
     * Set false after the first ensureListeners call, so later attachView calls never add a second
     * posture listener.
     */
    public boolean listenersPending = true;

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {}

    /**
     * Quietly drops the action when no view is attached or the view has been collected; callers
     * get no signal either way.
     */
    public void sendToView(ViewAction<BaseView> consumer) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sendToView: {} {}", consumer, Preconditions2.isDebugLogging() ? Preconditions2.truncateLength(6) : "");
        }

        // Reads the target once into a local so it cannot be collected between the check and the
        // call.
        BaseView view = viewRef != null ? viewRef.get() : null;
        if (view == null) {
            return;
        }

        consumer.accept(view);
    }

    /**
     * Injects a new PostureChecker to this Object.
     *
     * @param postureMonitor PostureChecker to use.
     */
    public void setPostureMonitor(PostureChecker postureMonitor) {
        this.postureMonitor = postureMonitor;
    }

    /**
     * Injects the feature flags manager to be used.
     *
     * @param flags Feature flags to use.
     */
    public void setFlags(PreferenceApi flags) {
        this.flags = flags;
    }

    // ------------------------------------------------------------------------------

    public void attachView(BaseView view) {
        // Attaching the same view again changes nothing.
        if (viewRef != null && view == viewRef.get()) {
            return;  // already set up
        }

        LOGGER.debug("Attaching view: {}", view);
        // Replaces any earlier reference; the old view is not detached or notified.
        viewRef = new WeakReference<>(view);

        // Assure that listeners are only registered once
        ensureListeners();
    }

    public void detachView() {
        LOGGER.debug("Detaching view: {}", viewRef == null ? null : viewRef.get());
        if (viewRef != null) {
            // Clears the target but keeps the reference object, so isViewAttached turns false
            // while attachView still builds a new reference.
            viewRef.clear();
        }
    }

    /**
     * Applies a function to the view.
     *
     * @param fn the function
     * @return the result of the function invocation, or null if no view is attached
     */
    public Object applyToView(ViewFunction fn) {
        BaseView view = viewRef != null ? viewRef.get() : null;
        if (view == null) {
            // Null here can mean either no view or a function that returned null.
            return null;
        }

        return fn.apply(view);
    }

    /**
     * Returns the current view.
     *
     * @return the current view.
     * @throws ViewNotAttachedException if no view was attached
     */
    public BaseView getView() throws ViewNotAttachedException {
        if (viewRef == null || viewRef.get() == null) {
            throw new ViewNotAttachedException();
        }

        // Reads the reference a second time, so the result can still be null if the view is
        // collected between the check and this line.
        return viewRef.get();
    }

    public boolean isViewAttached() {
        return viewRef == null ? false : viewRef.get() != null;
    }

    public final MoboConfig getMoboConfig() {
        return MoboConfigInstance.get();
    }

    public GlobalConfig getGlobalConfig() {
        return getMoboConfig().getGlobal();
    }

    public BrandingConfig getBrandingConfig2() {
        return getGlobalConfig().getBrandingConfig();
    }

    /**
     * Errors are always logged; the view is finished only when the EXIT_ON_BAD_POSTURE flag is set
     * and a view is attached.
     */
    public final void handlePostureIssues(Set issues) {
        boolean isEnabled = flags.getBool(PrefKey.EXIT_ON_BAD_POSTURE);
        LOGGER.error("POSTURE: Device posture issues={}, exitOnBadPosture={}, class={}",
                issues, isEnabled, this.getClass().getSimpleName());

        if (isEnabled) {
            sendToView(v -> v.finishCompletely());
        }
    }

    public void registerPostureListener() {
        // With either dependency missing nothing is registered, and because ensureListeners clears
        // the pending flag anyway, a later attachView will not retry.
        if (postureMonitor != null && flags != null) {
            postureMonitor.addListener(this::handlePostureIssues);
        }
    }

    /**
     * Assures that listeners are registered only once, on the first call.
     */
    public void ensureListeners() {
        if (listenersPending) {
            registerPostureListener();

            listenersPending = false;
        }
    }
}
