package app.auth;

public abstract class ErrorMessages {

    /**
     * Appends the throwable's message to the given builder; a null message appends the text
     * "null".
     */
    public static String appendErrorMessage(Throwable th, StringBuilder sb) {
        sb.append(th.getMessage());
        return sb.toString();
    }
}
