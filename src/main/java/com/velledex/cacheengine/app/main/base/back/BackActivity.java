package com.velledex.cacheengine.app.main.base.back;

import androidx.fragment.app.Fragment;

import backnav.BackPresenter;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

import res.Ids;
import res.Layouts;

/**
 * Base Activity for screens that show a fragment in the activity_back layout.
 */
public abstract class BackActivity extends BaseToolbarActivity<Object, BackPresenter> implements ToolbarActivityView {

    @Override
    public int getLayoutId() {
        return Layouts.activity_back;
    }

    @Override
    public BackPresenter createPresenter() {
        return new BackPresenter();
    }

    public void showFragment(Fragment fragment, String tag) {
        // Puts the fragment into Ids.container under the given tag.
        getSupportFragmentManager().l()
                .c(Ids.container, fragment, tag)
                .h();
    }
}
