package app.auth;

/**
 * Listener a PinEditText holds for key events that reach it before the keyboard (IME) handles
 * them; PinEditText itself acts on the back key for its PinKeyImeListener.
 */
public interface KeyImeChangeListener {
}
