/*
 * Maps any input to Boolean false; used with onErrorReturn so a failed email send emits false
 * instead of an error.
 */
package app.auth;

import io.reactivex.functions.Function;

public final class ErrorToFalseMapper implements Function {
    @Override
    public final Object apply(Object obj) {
        return Boolean.valueOf(false);
    }
}
