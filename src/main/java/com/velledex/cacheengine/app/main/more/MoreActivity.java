/*
 * Hosts the More screen. It uses the shared title-and-fragment layout and injects through the app
 * component. It takes its title from the localized "more" string and puts a MoreFragment into the
 * container. Its presenter is built with no injected arguments.
 */
package com.velledex.cacheengine.app.main.more;

import android.os.Bundle;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.base.ToolbarActivityView;
import com.velledex.common.config.LocalizedTextConfig;

import more.MoreFragment;
import more.MorePresenter;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

public class MoreActivity extends BaseToolbarActivity<ToolbarActivityView, MorePresenter> {

  @Override
  public int getLayoutId() {
    return LayoutRes.activity_title_and_fragment;
  }

  /**
   * Sets up the DI component.
   */
  @Override
  public void injectDependencies() {
    ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(MoreActivity.this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title text is looked up by the enum constant's name in the localized text config, so it
    // can be customized.
    setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.more.name()));
    // replace swaps out any fragment already in the container, including one restored after
    // recreation.
    getFragmentManager().beginTransaction().replace(IdRes.container, new MoreFragment()).commit();
  }

  @Override
  public MorePresenter createPresenter() {
    return new MorePresenter();
  }
}
