/*
 * Base fragment that inflates getLayoutId in onCreateView, binds an optional background view and
 * forwards lifecycle calls to a lazily created FragmentPresenter. Dependencies are injected in
 * onCreate, before any view exists, and getPresenter reads them when it first builds the
 * presenter. The presenter is attached in both onViewCreated and onStart. It is told to start on
 * view creation and on resume, told to stop on pause, and detached on destroy. setColors walks the
 * whole view tree and colors text views and image drawables with the color that resolveTextColor
 * picks for each leaf.
 */
package com.velledex.cacheengine.app.main.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.core.PreferenceApi;
import app.resources3.IdRes;

import com.velledex.common.posture.PostureChecker;

import com.velledex.cacheengine.manager.UiHelper;

import graphics.ColorUtils;
import javax.inject.Inject;

public abstract class BaseMvpFragment<V extends FragmentView, P extends FragmentPresenter> extends BaseFragment implements FragmentView {
    @Inject
    public PostureChecker devicePosture;
    @Inject
    public UiHelper uiHelper;
    @Inject
    public PreferenceApi melvinorSharedPrefsApi;
    /**
     * Public and typed as FragmentPresenter; getPresenter casts it to P when returning it.
     */
    public FragmentPresenter presenter;
    /**
     * The view with id v_background in the inflated layout, or null if the layout has none, in
     * which case setBackgroundColor does nothing.
     */
    public View backgroundView;

    /**
     * Returns primary for every view; a subclass can override this to choose secondary or default_
     * per view, and returning null makes applyColorToView leave that view unchanged.
     */
    public String resolveTextColor(View view, String primary, String secondary, String default_) {
        return primary;
    }

    public void bindViews(View view) {
        backgroundView = view.findViewById(IdRes.v_background);
    }

    public abstract FragmentPresenter createPresenter();

    public P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            presenter.setPostureMonitor(devicePosture);
            presenter.setFlags(melvinorSharedPrefsApi);
        }
        return (P) presenter;
    }

    public abstract int getLayoutId();

    public abstract void injectDependencies();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectDependencies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayoutId();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = getLayoutInflater().inflate(layout, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (getPresenter() != null) {
            getPresenter().detachView();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause maps to the presenter's onStop and onResume to its onStart, so the presenter's
        // started state follows the fragment's foreground state.
        getPresenter().onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().onStart();
    }

    @Override
    public void onStart() {
        getPresenter().attachView(this);
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPresenter().attachView(this);
        getPresenter().onStart();
    }

    @Override
    public void setBackgroundColor(String hexColor) {
        // CardView gets setCardBackgroundColor so its card background drawable is kept;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading #.
        if (backgroundView instanceof CardView) {
            ((CardView) backgroundView).setCardBackgroundColor(Color.parseColor(hexColor));
        } else if (backgroundView != null) {
            backgroundView.setBackgroundColor(Color.parseColor(hexColor));
        }
    }

    @Override
    public void setColors(final String primaryColorHex, String secondaryColorHex, String defaultColorHex) {
        // getView is null before onCreateView returns a view and after the view is destroyed;
        // applyColorRecursively then returns at once.
        applyColorRecursively(getView(), primaryColorHex, secondaryColorHex, defaultColorHex);
    }

    public final void applyColorRecursively(View view, String primary, String secondary, String default_) {
        if (view == null) return;

        // Only leaf views are colored: a ViewGroup, even an empty one, is never passed to
        // applyColorToView itself, only its children are.
        if (!(view instanceof ViewGroup)) {
            applyColorToView(view, primary, secondary, default_);
            return;
        }

        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            applyColorRecursively(group.getChildAt(i), primary, secondary, default_);
        }
    }

    public final void applyColorToView(View view, String primary, String secondary, String default_) {
        String targetColorHex = resolveTextColor(view, primary, secondary, default_);

        if (targetColorHex == null) {
            return;
        }

        // Views that are neither TextView nor ImageView are left unchanged; a Button or EditText
        // is a TextView subclass, so its text gets the color.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(targetColorHex));
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                // mutate gives this drawable its own state, so tinting it does not change other
                // drawables loaded from the same resource.
                drawable.mutate();
                imageView.setImageDrawable(ColorUtils.tint(drawable, Color.parseColor(targetColorHex)));
            }
        }
    }
}
