/*
 * Empty abstract class with no members or behaviour of its own.
 */
package com.valsaro.security.taap.poptoken.common.utils;

public abstract class TaapLibUtilsBase {
}
