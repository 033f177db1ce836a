package managed;

/**
 * A handle on the storage behind an object store, as handed out by
 * objectstore.ObjectStoreManager2#getHandle; stores without a separate storage handle give none.
 */
public interface ObjectStoreHandle {
}
