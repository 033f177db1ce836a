/*
 * Result codes for SDK operations. Each code's integer form is its ordinal, so getValue and
 * fromValue convert in both directions. fromException sorts an exception into a code by testing
 * its type in a fixed order.
 */
package com.velledex.common;

import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.OtherFileHandlingException;
import com.velledex.utilities.exceptions.RemoteException;

import java.io.IOException;
import java.sql.SQLException;

public enum MoboSdkResponse {
    SUCCESS,
    EWOULDBLOCK,
    EALREADY,
    EINVAL,     // generic error to cover nondescript errors
    EACCES,
    ENOTSUP,    // feature is not supported
    ECOMM,      // error in network communication
    ENOLICENSE,
    ESERV,
    EPERM,      // SDK did not have required permissions to perform operation
    EUNEXPECTED,// Unanticipated runtime exception
    ENOJVM;

    /**
     * Linear scan over the 12 constants; for example, 2 returns EALREADY, and any value outside 0
     * to 11, such as -1 or 12, throws. Because the codes are ordinals, reordering or inserting
     * constants changes every later code.
     */
    public static MoboSdkResponse fromValue(int value) {
        for (MoboSdkResponse r : MoboSdkResponse.values()) {
            if (r.ordinal() == value) {
                return r;
            }
        }
        throw new IllegalStateException("Invalid value=" + value);
    }

    public static MoboSdkResponse fromException(Exception e) {
        // The first matching branch wins, and the order matters. SecurityException and
        // UnsupportedOperationException are RuntimeExceptions, so testing them before the
        // RuntimeException branch keeps them from becoming EUNEXPECTED.
        if ((e instanceof IOException) || (e instanceof RemoteException)) {
            return ECOMM;
        } else if (e instanceof AlreadyExistsException) {
            return EALREADY;
        } else if ((e instanceof SecurityException) || (e instanceof MissingPermissionException)) {
            return EPERM;
        } else if ((e instanceof UnsupportedOperationException) || (e instanceof ClassNotFoundException)) {
            return ENOTSUP;
        } else if ((e instanceof RuntimeException) || (e instanceof SQLException) ||
                (e instanceof IllegalArgumentException) || (e instanceof OtherFileHandlingException)) {
            return EUNEXPECTED;
        }
        // Any exception not matched above, such as an InterruptedException, falls back to the
        // generic EINVAL.
        return EINVAL;
    }

    public int getValue() {
        // The inverse of fromValue; EPERM gives 9, and fromValue(9) gives EPERM again.
        return ordinal();
    }
}
