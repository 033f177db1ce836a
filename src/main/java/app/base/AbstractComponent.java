package app.base;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import component.Component;
import app.json.JsonParser;

/**
 * Base for components that keep a parsed config; the logger is shared by every subclass.
 */
public abstract class AbstractComponent implements Component {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(AbstractComponent.class.getSimpleName());
    /**
     * Held as given: whatever config the caller passed, including null, is what subclasses see.
     */
    public final JsonParser config;

    public AbstractComponent(JsonParser config) {
        this.config = config;
    }
}
