/*
 * Root view contract; BaseActivity implements finishCompletely with finishAffinity.
 */
package com.velledex.cacheengine.app.main.base;

public interface BaseView {
    void finishCompletely();
}
