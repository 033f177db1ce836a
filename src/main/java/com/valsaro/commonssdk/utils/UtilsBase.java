/*
 * Empty abstract base with only a public no-argument constructor.
 */
package com.valsaro.commonssdk.utils;

public abstract class UtilsBase {

    public UtilsBase() {
    }
}
