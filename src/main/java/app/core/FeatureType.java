package app.core;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Enum for all possible provisioned features.
 * 
 */
public enum FeatureType {
    /** Encrypt feature. */
    ENCRYPT("securewifi"),
    /** Optimize feature. */
    OPTIMIZE("optimize"),
    /** Safeweb feature. */
    BLOCK("safeweb"),
    /** Bonding feature. */
    BOND("bonding"),
    /** Ztna feature. */
    ZTNA("ztna"),
    /** Home feature. */
    HOME("home");

    public final String wireName;

    private FeatureType(String wireName) {
        this.wireName = wireName;
    }

    /** @return All enumerated values */
    public static FeatureType[] allFeatures() {
        // Kept by hand in declaration order; a new feature must be added here too.
        return new FeatureType[] { ENCRYPT, OPTIMIZE, BLOCK, BOND, ZTNA, HOME };
    }

    public static FeatureType fromWireName(String wireName) throws NotFoundException {
        for (FeatureType feature : FeatureType.values()) {
            // Compares with toString, which is the wire name. The match ignores case, so "SafeWeb"
            // finds BLOCK but "BLOCK" does not. A null argument throws NullPointerException.
            if (wireName.equalsIgnoreCase(feature.toString())) {
                return feature;
            }
        }
        throw new NotFoundException("Can't find feature " + wireName);
    }

    /**
     * The feature named by its wire name ("securewifi", as in the config's display order) or by
     * its constant name ("ENCRYPT"), ignoring case.
     */
    public static FeatureType fromString(String name) throws NotFoundException {
        for (FeatureType feature : FeatureType.values()) {
            if (feature.wireName.equalsIgnoreCase(name) || feature.name().equalsIgnoreCase(name)) {
                return feature;
            }
        }
        throw new NotFoundException("Can't find feature " + name);
    }

    /** @return The {@code String} representation of the type */
    @Override
    public String toString() {
        return wireName;
    }
}
