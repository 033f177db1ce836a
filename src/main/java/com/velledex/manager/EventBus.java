/*
 * Declares registering and unregistering subscribers, plus two ways to post a value object.
 */
package com.velledex.manager;

import app.cache3.ValueObject;

public interface EventBus {
    void register(Object subscriber);
    void post(ValueObject object);
    void postIfChanged(ValueObject object);
    void unregister(Object subscriber);

}
