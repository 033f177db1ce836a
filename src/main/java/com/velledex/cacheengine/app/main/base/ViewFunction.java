package com.velledex.cacheengine.app.main.base;

/**
 * A question a presenter asks its view (BasePresenter.applyToView); the answer is returned to the
 * presenter.
 */
public interface ViewFunction {
    Object apply(BaseView view);
}
