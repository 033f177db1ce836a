package app.cache3;

/**
 * The app's managed configuration: the key/value settings an MDM pushes to the device for this
 * app (Android app restrictions), such as the activation value.
 */
public interface ManagedConfiguration {

    /** The managed value of key, or defaultValue when the MDM did not set it. */
    String getString(String key, String defaultValue);
}
