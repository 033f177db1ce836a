package app.core;

import com.velledex.common.config.DynamicIpCaptureRulesConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks and publishes changes to the currently active IpCaptureRules.
 */
public class IpCaptureRuleRegistry {

    // Current set of dynamic IP-capture rules in effect.
    public final DynamicIpCaptureRulesConfig rulesConfig =
            new DynamicIpCaptureRulesConfig(new HashMap<String, DynamicIpCaptureRulesConfig.DynamicIpCaptureRule>());

    /**
     * Always lock on this list before touching it; callers get copies from getListeners.
     */
    public final List<IpCaptureListener> listeners = new ArrayList<>();

    public void addListener(IpCaptureListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Returns a snapshot, so listeners can add or remove themselves during a notification without
     * a ConcurrentModificationException.
     */
    public final List<IpCaptureListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public void removeListener(IpCaptureListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Add rules that are contained in the new config.
     *
     * @return a map containing all the added keys with their associated Rules
     */
    public final Map addRules(List<String> newRuleKeys, DynamicIpCaptureRulesConfig newConfig) {
        Map addedRules = new HashMap<>();
        for (String ruleKey : newRuleKeys) {
            DynamicIpCaptureRulesConfig.DynamicIpCaptureRule rule = newConfig.getRules().get(ruleKey);
            // Every requested key has to exist in the new config.
            Preconditions2.checkWithMessage(null != rule, "Expected a non-null DynamicIpCaptureRule for key=" + ruleKey);
            addedRules.put(ruleKey, rule);
            // A key that is already present fails the check below, but only after its rule has
            // been replaced in the map.
            final boolean putResult = rulesConfig.getRules().put(ruleKey, rule) == null;
            Preconditions2.checkWithMessage(putResult, "Map contains a DynamicIpCaptureRule for key=" + ruleKey);
        }
        return addedRules;
    }

    /**
     * Remove rules that are not present in the new config.
     *
     * @return a map containing all the removed rule keys with their associated Rules
     */
    public final Map removeRules(List<String> removeRuleKeys, DynamicIpCaptureRulesConfig newConfig) {
        Map removedRules = new HashMap<>();
        for (String ruleKey : removeRuleKeys) {
            // A key that is not present fails the check; keys earlier in the list have already
            // been removed by then.
            DynamicIpCaptureRulesConfig.DynamicIpCaptureRule rule = rulesConfig.getRules().remove(ruleKey);
            Preconditions2.checkWithMessage(null != rule, "Expected a non-null DynamicIpCaptureRule for key=" + ruleKey);
            removedRules.put(ruleKey, rule);
        }
        return removedRules;
    }

    /**
     * Find any key in the new config that is not already in the old config.
     */
    public final List findNewKeys(DynamicIpCaptureRulesConfig newConfig) {
        Set currentRuleKeys = newConfig.getRules().keySet();
        Set oldRuleKeys = rulesConfig.getRules().keySet();
        List newRuleKeys = new ArrayList<>(currentRuleKeys);
        newRuleKeys.removeAll(oldRuleKeys);
        return newRuleKeys;
    }

    /**
     * Find any key in the old config that is not already in the new config.
     */
    public final List findRemovedKeys(DynamicIpCaptureRulesConfig newConfig) {
        Set currentRuleKeys = newConfig.getRules().keySet();
        Set oldRuleKeys = rulesConfig.getRules().keySet();
        List removedRuleKeys = new ArrayList<>(oldRuleKeys);
        removedRuleKeys.removeAll(currentRuleKeys);
        return removedRuleKeys;
    }

    /**
     * Brings the current rules in line with the given config and notifies listeners of any change.
     */
    public void applyConfig(DynamicIpCaptureRulesConfig currentConfig) {
        // Removal runs before addition. Both key lists come from the same pair of configs and do
        // not overlap, so the order only affects the maps handed to listeners.
        final Map removedRules = removeRules(findRemovedKeys(currentConfig), currentConfig);
        final Map addedRules = addRules(findNewKeys(currentConfig), currentConfig);

        // Listeners are notified only when something changed; a config identical to the current
        // one is a no-op.
        if (addedRules.size() > 0 || removedRules.size() > 0) {
            final List<IpCaptureListener> listenerList = getListeners();
            for (IpCaptureListener listener : listenerList) {
                if (null == listener) {
                    continue;
                }
                listener.onUpdate(removedRules, addedRules);
            }
        }
    }

    public void notifyListeners(Collection removed, Collection added) {
        // Callers must pass at least one change; two empty collections fail this check.
        Preconditions2.check(added.size() > 0 || removed.size() > 0);
        for (IpCaptureListener listener : getListeners()) {
            if (null == listener) {
                continue;
            }
            listener.onUpdate(removed, added);
        }
    }
}
