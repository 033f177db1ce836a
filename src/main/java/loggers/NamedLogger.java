package loggers;

import com.velledex.logger.LoggerWrapper;

/**
 * A logger by name on java.util.logging, with nothing configured: what MoboLogger hands
 * out until the platform (and so the configured loggers) exists. On Android its records reach
 * logcat through the platform's own root handler.
 */
public class NamedLogger extends LoggerWrapper {

    public NamedLogger(String name) {
        super(java.util.logging.Logger.getLogger(name), name);
    }
}
