package app.cache3;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Activates the app from its managed configuration: the MDM-provided activation value is used to
 * sign the device in without user input.
 */
public interface ManagedConfigActivationHelper {

    /** True once activation from the managed configuration has succeeded. */
    boolean isActivated();

    /**
     * Starts activation with the managed activation value; the callback gets the result.
     *
     * @return false when no activation is needed or possible
     * @throws NotFoundException when the managed configuration holds no activation value
     */
    boolean startActivation(SimpleCallbackAPI<Boolean> callback) throws NotFoundException;
}
