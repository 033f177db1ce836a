/*
 * Abstract base for SharedStateApi implementations that supplies a class logger and one static
 * lock object shared by all instances.
 */
package app.dns2;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class SharedProxyState implements SharedStateApi {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(SharedProxyState.class.getSimpleName());
	public static final Object lock = new Object();

}
