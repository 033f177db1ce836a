/*
 * Transforms a ConnectionCallback into a filtered callback; parsing problems raise ParseException.
 */
package com.velledex.common.config;

import app.headers.ConnectionCallback;

import java.text.ParseException;

public interface CachedRequestFilterAPI
{
    public ConnectionCallback apply(ConnectionCallback callback) throws ParseException;

}
