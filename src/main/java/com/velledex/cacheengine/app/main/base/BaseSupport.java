/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.velledex.cacheengine.app.main.base;

public abstract class BaseSupport {

}
