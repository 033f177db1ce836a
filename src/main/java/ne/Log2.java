package ne;

import org.slf4j.Logger;

/**
 * Error log of a class for problems worth reporting (failed writes, failed config updates); the
 * messages go to the class's log at error level.
 */
public class Log2 {
    public final Logger logger;

    public Log2(Logger logger) {
        this.logger = logger;
    }

    public void report(String message) {
        logger.error(message);
    }

    public void logMessage(String message) {
        logger.error(message);
    }

    public void logError(String message, Throwable error) {
        logger.error(message, error);
    }

    public void error(String message, Throwable error) {
        logger.error(message, error);
    }
}
