package listeners;

/** Told when a licence's settings change (an unsubscribe, the licence details). */
public interface SettingsChangeListener {
}
