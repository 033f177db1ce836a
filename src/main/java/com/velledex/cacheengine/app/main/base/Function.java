/*
 * Single-method function from one Object to another, with no generic types.
 */
package com.velledex.cacheengine.app.main.base;

public interface Function {
    Object apply(Object obj);
}
