package app.core;

/**
 * The partner's configuration source handed to the engine's parser and problem-report factories.
 * Callers pass an anonymous subclass ({@code new ConfigSource() {}}), which carries its generic
 * type information to the holder; the source itself declares nothing to implement.
 */
public abstract class ConfigSource {
}
