package app.notification;

import com.velledex.utilities.SimpleCallbackAPI;

/**
 * The screen that shows the progress and prompts of a flow run elsewhere (setup wizard steps,
 * one-time-password requests, activation links): a loading indicator around background work,
 * prompts with an OK action, and messages.
 */
public interface StatusListener {

    /** Shows the loading indicator; once it is up, callback is called (with null). */
    void setOkCallback(SimpleCallbackAPI callback);

    /**
     * Hides the loading indicator; then callback is called (with null) on the UI thread. May be
     * called from a background thread.
     */
    void setCancelCallback(SimpleCallbackAPI callback);

    /** Shows a prompt; its OK button runs the prompt's callback. */
    void show(PromptInfo prompt);

    /** Shows a message with an OK button; the title may be null. */
    void showMessage(String title, String message);
}
