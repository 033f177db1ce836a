package com.velledex.common.config;

import com.velledex.utilities.Platform;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds one of three mutually exclusive fqdn rules (regex, suffix or exact). The matcher is built
 * lazily on first use or eagerly in validate().
 */
public class DomainMatcherConfig implements MoboConfigBase {
    /**
     * Generic interface to apply fqdn string against a generic matcher, 
     * such as regex (i.e. {@link Pattern}), a suffix or an exact domain,
     * and validate the user's input config.
     */
    public interface ConfigMatcher {
        public boolean matches(String fqdn);
        public void validate() throws IllegalArgumentException;
    }

    /**
     * Case-insensitive whole-string match. A null fqdn never matches.
     */
    public static class ExactMatcher implements ConfigMatcher {
        private String domain;

        public ExactMatcher(String domain) {
            this.domain = domain;
        }

        @Override
        public boolean matches(String fqdn) {
            return fqdn != null && fqdn.equalsIgnoreCase(domain);
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (domain == null || domain.length() == 0)
                throw new IllegalArgumentException("Exact domain is empty");
        }
    }

    /**
     * Case-sensitive test: the fqdn is the suffix itself or ends with it after a dot, so suffix
     * "example.com" matches "mail.example.com" but not "badexample.com".
     */
    public static class SuffixMatcher implements ConfigMatcher {
        private String suffix;

        public SuffixMatcher(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean matches(String fqdn) {
            // Unlike ExactMatcher, a null fqdn throws NullPointerException here.
            return suffix != null && (fqdn.equals(suffix) || fqdn.endsWith(suffix.startsWith(".") ? suffix : "." + suffix));
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (suffix == null || suffix.length() == 0)
                throw new IllegalArgumentException("Suffix is empty");
        }
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing DomainMatcherConfig.
     */
    public class RegexMatcher implements ConfigMatcher {
        private Pattern pattern;
        private String originalRegex;

        /**
         * A null or uncompilable regex leaves pattern null. matches() then returns false, and
         * validate() reports the error.
         */
        public RegexMatcher(String regex) {
            if (regex != null) {
                this.originalRegex = regex;
                try {
                    pattern = Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    // ignore, do nothing, only happens for bad regexes
                    // which will be caught in validate()
                }
            }
        }

        @Override
        public boolean matches(String fqdn) {
            // Pattern.matches needs the whole fqdn to match, not just a substring, and regex
            // matching here is case-sensitive.
            return pattern != null && pattern.matcher(fqdn).matches();
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (pattern == null) {
                throw new IllegalArgumentException("Bad regex: "
                        + (originalRegex == null ? "null" : originalRegex));
            }
        }
    }

    private String regex; // regex for fqdn
    private String suffix; // suffix for fqdn
    private String exact; // exact domain for fqdn

    private ConfigMatcher matcher; // configured matcher

    public DomainMatcherConfig() {

    }

    public DomainMatcherConfig(String regex) {
        this.regex = regex;
    }

    public String getExact() {
        return exact;
    }

    public String getRegex() {
        return regex;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Builds the matcher on first call if validate() was not run. Throws IllegalArgumentException
     * when zero or several fields are set. The matcher is cached, so later setter calls do not
     * change it.
     */
    public boolean matches(String fqdn) {
        if (matcher == null)
            createMatcher();

        return matcher.matches(fqdn);
    }

    public void setExact(String exact) {
        this.exact = exact;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Skipping here leaves matcher null, so in the packet tunnel the first matches() call
        // builds it without validating it.
        if (Platform.isPacketTunnel()) {
            // The matcher is not created or validated in the packet tunnel
            return;
        }
        createMatcher();
        matcher.validate();
    }

    /**
     * Every set field overwrites matcher, so the last one checked wins (exact over suffix over
     * regex). The count check then rejects anything but exactly one field. On that throw, matcher
     * is reset to null.
     */
    private void createMatcher() throws IllegalArgumentException {
        int fields = 0;
        boolean isRegex = regex != null;
        boolean isSuffix = suffix != null;
        boolean isExact = exact != null;

        if (isRegex) {
            matcher = new RegexMatcher(regex);
            fields++;
        }

        if (isSuffix) {
            matcher = new SuffixMatcher(suffix);
            fields++;
        }

        if (isExact) {
            matcher = new ExactMatcher(exact);
            fields++;
        }

        // The message says "equals", but the field is named exact.
        if (fields != 1) {
            matcher = null;
            throw new IllegalArgumentException("More than one or none matcher field is present. "
                    + "Possible fields: [regex, suffix, equals]");
        }
    }
}
