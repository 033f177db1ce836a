package ne;

import org.slf4j.LoggerFactory;

/** Hands out the {@link Log2} of a class. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log2 getLog(Class<?> type) {
        return new Log2(LoggerFactory.getLogger(type.getName()));
    }

    public static Log2 getLogger(Class<?> type) {
        return getLog(type);
    }
}
