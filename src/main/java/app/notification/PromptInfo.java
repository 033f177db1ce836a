package app.notification;

import com.velledex.utilities.SimpleCallbackAPI;

/** A prompt to show (StatusListener.show): title, message, and what OK does. */
public class PromptInfo {
    private final String title;
    private final String message;
    private final SimpleCallbackAPI<Void> okCallback;

    public PromptInfo(String title, String message, SimpleCallbackAPI<Void> okCallback) {
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public SimpleCallbackAPI<Void> getOkCallback() {
        return okCallback;
    }
}
