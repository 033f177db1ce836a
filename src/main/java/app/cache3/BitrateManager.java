package app.cache3;

import java.util.List;

import com.velledex.common.config.GlobalConfig;

/**
 * Throttles proxied responses to the configured bitrates: the effective bitrate configurations
 * (per app uid and domain) and, per connection, the pacing of writes. Connections are known by
 * their id; a write stream's timing by its key.
 */
public interface BitrateManager {

    /** The effective bitrate configurations ({@link EffectiveBitrateConfig}) in the order they apply. */
    List getConfigs();

    /** Builds the configurations again from the current configuration and installed apps. */
    void reloadConfigs();

    /** Builds the configurations from the given global configuration. */
    void applyGlobalConfig(GlobalConfig global);

    /** When (System.nanoTime) the current send of the stream with this key started. */
    long getStart(int key);

    /** Records a send of the stream with this key that started at nanoStart. */
    void recordSend(int key, long nanoStart);

    /** Whether the connection may write now or must wait for its rate. */
    boolean isAllowed(int id);

    /** Holds the connection's writes back until its rate allows more. */
    void pause(int id);

    /** Forgets the connection's throttle state once its request is drained. */
    void clear(int id);

    /** Starts the connection's throttle state afresh, as for a new request on it. */
    void resetFor(int id);
}
