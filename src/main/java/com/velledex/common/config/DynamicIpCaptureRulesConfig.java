package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps a map of dynamic capture rules and exposes them as plain CaptureRuleConfig lists.
 */
public class DynamicIpCaptureRulesConfig implements MoboConfigBase {
    public static class DynamicIpCaptureRule implements MoboConfigBase {
        /**
         * While this is false, isExpired() always returns false and the stored expiration is
         * informational only.
         */
        private static final boolean DYNAMIC_IP_EXPIRES = false;
        private final CaptureRuleConfig _rule;
        private final long _expiration;

        /**
         * An expiration in milliseconds, added to the current wall-clock time. For example,
         * now=1000 and 500 gives an expiration of 1500.
         */
        public DynamicIpCaptureRule(CaptureRuleConfig rule, int dynamicIpExpirationMillis) {
            _rule = rule;
            _expiration = System.currentTimeMillis() + dynamicIpExpirationMillis;
        }

        public CaptureRuleConfig getRule() {
            return _rule;
        }

        @Override
        public String toString() {
            return "DynamicIpCaptureRule{rule=" + _rule + " expiration=" + _expiration + "}";
        }

        @Override
        public void validate() throws IllegalArgumentException {
            _rule.validate();
        }

        public boolean isExpired() {
            return DYNAMIC_IP_EXPIRES && (System.currentTimeMillis() > _expiration);
        }
    }

    private final Map<String, DynamicIpCaptureRule> rules;

    public DynamicIpCaptureRulesConfig(Map<String, DynamicIpCaptureRule> rules) {
        this.rules = rules;
    }

    /**
     * Order follows the map's value iteration order. An empty map gives an empty list.
     */
    public static List<CaptureRuleConfig> getCaptureRules(Map<String, DynamicIpCaptureRule> rules) {
        List<CaptureRuleConfig> captureRuleList = new ArrayList<>();
        for (DynamicIpCaptureRule dynamicRule: rules.values()) {
            captureRuleList.add(dynamicRule.getRule());
        }
        return captureRuleList;
    }

    public List<String> getCidrs(boolean ipv6Enabled) {
        return CaptureRuleConfig.getCidrs(getCaptureRules(), ipv6Enabled);
    }

    public Map<String, DynamicIpCaptureRule> getRules() {
        return rules;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        for (DynamicIpCaptureRule rule: rules.values())
            rule.validate();
    }

    public List<CaptureRuleConfig> getCaptureRules() {
        return getCaptureRules(rules);
    }
}
