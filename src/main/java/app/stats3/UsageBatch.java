/*
 * Mutable holder whose map and list are handed out directly, so callers fill them in place;
 * AccountUsageCollector.flush puts account-to-usage entries into the map.
 */
package app.stats3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds data for a data usage count batch
 */
public class UsageBatch {

    public UsageBatch() {
    }

    public final Map usageMap = new HashMap();
    public final List statList = new ArrayList();

    public Map getUsageMap() {
        return usageMap;
    }

    public List getStatList() {
        return statList;
    }

}
