/*
 * Returns the shared ActionsRepositoryImpl, creating it once under double-checked locking from the
 * default session service and the exception handler.
 */
package app.auth;

import com.valsaro.actions.data.ActionsRepositoryImpl;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;

public final class DataStoreProvider {
    public final AuthRepository get() {
        AuthRepository instance = ActionsRepositoryImpl.instance;

        if (instance == null) {
            synchronized (this) {
                // The field is read again under the lock so a thread that waited does not build a
                // second repository.
                instance = ActionsRepositoryImpl.instance;

                if (instance == null) {
                    instance = new ActionsRepositoryImpl(SessionHolder.defaults.getService(),
                            ExceptionHandler.Companion.getInstance());
                    ActionsRepositoryImpl.instance = instance;
                }
            }
        }

        return instance;
    }
}
