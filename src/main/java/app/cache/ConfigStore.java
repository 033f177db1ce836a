package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * String key-value settings; numbers are kept as their decimal text.
 */
public class ConfigStore {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConfigStore.class.getName());

    public final Map<String, String> values = new HashMap<String, String>();

    /**
     * Throws NotFoundException for a missing key or a null value stored under it.
     */
    public String getString(String key) throws NotFoundException {
        String value = values.get(key);
        if (value == null) {
            throw new NotFoundException(key + " not found");
        }
        return value;
    }

    /**
     * An unparsable value is logged and reported as NotFoundException, so callers see the same
     * exception for missing and malformed values.
     */
    public int getInt(String key) throws NotFoundException {
        String val = getString(key);
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            String msg = "Invalid value, key=" + key + " value=" + val;
            logger.warn(msg, e);
            throw new NotFoundException(msg);
        }
    }

    public long getLong(String key) throws NotFoundException {
        String val = getString(key);
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            String msg = "Invalid value, key=" + key + " value=" + val;
            logger.warn(msg, e);
            throw new NotFoundException(msg);
        }
    }

    public void putInt(String key, int val) {
        values.put(key, Integer.toString(val));
    }

    public void putLong(String key, long val) {
        values.put(key, Long.toString(val));
    }

    public void putString(String key, String val) {
        values.put(key, val);
    }
}
