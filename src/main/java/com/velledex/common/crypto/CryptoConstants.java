/*
 * Shared holder for a null default text value and a logger named after this class.
 */
package com.velledex.common.crypto;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class CryptoConstants {
    public final static String defaultText = null;

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CryptoConstants.class.getSimpleName());
}
