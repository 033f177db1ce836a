package objectstore;

/**
 * A failure of the object store (accounts, preferences): the underlying database or storage error
 * is the cause.
 */
public class ObjectStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectStoreException(Throwable cause) {
        super(cause);
    }

    public ObjectStoreException(String message) {
        super(message);
    }

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
