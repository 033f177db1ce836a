package app.auth;

/**
 * Static helper for building error log lines.
 */
public abstract class ErrorMessages {

    /**
     * Appends the message to the caller's builder; a null message is appended as the text "null".
     */
    public static String appendErrorMessage(Throwable error, StringBuilder sb) {
        sb.append(error.getMessage());
        return sb.toString();
    }
}
