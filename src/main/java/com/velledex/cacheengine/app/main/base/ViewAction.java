package com.velledex.cacheengine.app.main.base;

/**
 * Something a presenter does to its view (BasePresenter.sendToView); run only while a view is
 * attached.
 */
public interface ViewAction<T> {
    void accept(T view);
}
