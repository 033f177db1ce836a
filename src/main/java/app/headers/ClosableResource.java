package app.headers;

/** A resource that can be closed. */
public interface ClosableResource {
   /**
    * Declares no checked exception, so implementations must handle their own I/O failures.
    */
   public abstract void close();
}
