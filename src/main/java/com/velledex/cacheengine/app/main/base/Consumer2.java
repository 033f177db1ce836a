/*
 * Single-method callback that takes one Object and returns nothing.
 */
package com.velledex.cacheengine.app.main.base;

public interface Consumer2 {
    void accept(Object t);
}
