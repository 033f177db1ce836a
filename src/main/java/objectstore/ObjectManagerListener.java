package objectstore;

/**
 * Told when the object store adds, updates or removes an object.
 */
public interface ObjectManagerListener {

    void onAdded(Object obj);

    void onUpdated(Object obj);

    void onRemoved(Object obj);
}
