/*
 * Base activity for a presenter-driven screen. onCreate sets the layout from getLayoutId, runs
 * bindViews and then injectDependencies, and makes the status bar transparent. getPresenter builds
 * the presenter on first use and wires in the injected posture checker and preference API, so
 * injection must run before the first getPresenter call. onStart attaches this activity as the
 * presenter's view and onStop detaches it. Forward navigation methods play a slide-in transition
 * after starting the target, and the finishThisActivity overloads set a result, finish and play
 * the reverse slide.
 */
package com.velledex.cacheengine.app.main.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;
import app.core.PreferenceApi;
import app.resources3.AnimIds;
import app.resources3.ColorIds;

import com.velledex.common.posture.PostureChecker;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseActivity<V extends BaseView, P extends BasePresenter> extends AppCompatActivity implements BaseView {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseActivity.class.getSimpleName());

    /**
     * Returns false once finish has been called or the activity has been destroyed, and true
     * otherwise.
     */
    public static boolean canContinueActivity(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }


    /**
     * Filled by the static setters in BaseActivityMembersInjector, which share this package.
     */
    @Inject
    protected UiHelper uiHelper;
    /**
     * Package-private so BaseActivityMembersInjector can assign it; getPresenter reads this and
     * the preference API, so both must be set before the presenter is first requested.
     */
    @Inject
    PostureChecker devicePosture;
    @Inject
    PreferenceApi melvinorSharedPrefsApi;

    /**
     * Null until getPresenter first creates it, then reused for the life of the activity.
     */
    private P presenter;

    public final void applySlideInTransition() {
        overridePendingTransition(AnimIds.slide_right_in, AnimIds.slide_left_out);
    }

    public boolean canContinue() {
        return canContinueActivity(this);
    }

    @Override
    public void finishCompletely() {
        LOGGER.error("finishCompletely() class={}", this.getClass().getSimpleName());
        finishCompletely(this);
    }

    public void finishThisActivity(int resultCode, Intent resultData) {
        setResult(resultCode, resultData);
        finish();
        overridePendingTransition(AnimIds.slide_left_in, AnimIds.slide_right_out);
    }

    public String getAppName() {
        return uiHelper.getAppName();
    }

    /**
     * Lazily creates the presenter and hands it the posture monitor and the shared preferences.
     *
     * @return presenter instance
     */
    public P getPresenter() {
        if (presenter == null) {
            // Unchecked cast from the BasePresenter that createPresenter returns to P.
            presenter = (P) createPresenter();
            presenter.setPostureMonitor(devicePosture);
            presenter.setFlags(melvinorSharedPrefsApi);
        }

        return presenter;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews runs before injectDependencies, so a bindViews override can look up views but
        // must not rely on injected fields.
        setContentView(getLayoutId());
        bindViews();
        injectDependencies();

        Window window = getWindow();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ColorIds.transparent));
    }

    @Override
    public void onStart() {
        // Attach on each start and detach on each stop, so the presenter holds this view only
        // while the activity is started.
        getPresenter().attachView(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        getPresenter().detachView();
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        // A NullPointerException from the launch is logged and swallowed, and the slide transition
        // is then skipped because it follows the launch inside the try block.
        try {
            super.startActivity(intent);
            applySlideInTransition();
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }

    }

    /**
     * Unlike startActivity, this launch is not wrapped in a try block, so any exception reaches
     * the caller.
     */
    public void startAnotherActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        applySlideInTransition();
    }

    /**
     * Called only by getPresenter, once, when no presenter exists yet.
     */
    public abstract BasePresenter createPresenter();

    /**
     * finishAffinity finishes this activity and every activity below it in the current task that
     * shares its affinity.
     */
    public static void finishCompletely(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Builds an explicit intent for the given class and delegates to the Intent overload, which
     * also plays the slide-in transition.
     */
    public <A extends Activity> void startAnotherActivityForResult(Class<A> activity, int requestCode) {
        startAnotherActivityForResult(new Intent(this, activity), requestCode);
    }

    /**
     * Empty hook called from onCreate right after setContentView; subclasses override it to look
     * up their views.
     */
    public void bindViews() {
    }

    public abstract int getLayoutId();

    /**
     * Same as the two-argument overload but without result data.
     */
    public void finishThisActivity(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(AnimIds.slide_left_in, AnimIds.slide_right_out);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        try {
            super.startActivity(intent, options);
            applySlideInTransition();
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }

    }

    /**
     * With finish true this activity is finished after the launch, so the back key from the target
     * does not return here.
     */
    public void startActivity(Intent intent, boolean finish) {
        try {
            startActivity(intent);
            applySlideInTransition();
            if (finish) {
                finish();
            }
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }
    }

    public abstract void injectDependencies();
}
