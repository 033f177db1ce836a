package com.velledex.cacheengine.app.main.base.back;

import androidx.fragment.app.Fragment;

import backnav.BackPresenter;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

/**
 * Base Activity for screens that show a fragment in the activity_back layout.
 */
public abstract class BackActivity extends BaseToolbarActivity<ToolbarActivityView, BackPresenter> implements ToolbarActivityView {

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_back;
    }

    @Override
    public BackPresenter createPresenter() {
        return new BackPresenter();
    }

    public void showFragment(Fragment fragment, String tag) {
        // Puts the fragment into IdRes.container under the given tag.
        getSupportFragmentManager().beginTransaction()
                .add(IdRes.container, fragment, tag)
                .commit();
    }
}
