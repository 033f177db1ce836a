/*
 * Callback for rule changes, given removed and added keys or rules.
 */
package app.core;

import java.util.Collection;
import java.util.Map;

public interface IpCaptureListener {
    void onUpdate(Collection removeKeys, Collection addedKeys);
    void onUpdate(Map removeRules, Map addedRules);
}
