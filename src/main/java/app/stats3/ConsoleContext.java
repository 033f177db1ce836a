package app.stats3;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.json.JsonParser;
import app.core.ControlMessageFactory;
import app.core.PrefsStore;

public class ConsoleContext {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConsoleContext.class.getSimpleName());

    public ControlMessageFactory config;
    public PrefsStore sharedPreferences;
    public JsonParser taskHandler;

    public ConsoleContext(ControlMessageFactory controlMessageFactory, PrefsStore sharedPreferences, JsonParser taskHandler) {
        this.config = controlMessageFactory;
        this.sharedPreferences = sharedPreferences;
        this.taskHandler = taskHandler; 
    }
}
