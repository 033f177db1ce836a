package com.velledex.utilities;

/**
 * A one-shot or repeated result callback: the result (or event) of an asynchronous operation is
 * handed to {@link #callback(Object)}.
 *
 * @param <T> the type of the result
 */
public interface SimpleCallbackAPI<T> {
    void callback(T result);
}
