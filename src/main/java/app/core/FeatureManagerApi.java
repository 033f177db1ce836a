package app.core;

import java.util.List;

/**
 * Interface for common methods across feature managers
 * 
 */
public interface FeatureManagerApi {
    /**
     * @return list of items
     */
    public List getItems();
}
