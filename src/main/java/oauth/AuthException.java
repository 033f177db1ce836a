package oauth;

/** The token service refused the client or gave no usable token. */
public class AuthException extends Exception {
    public final int statusCode;

    public AuthException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
