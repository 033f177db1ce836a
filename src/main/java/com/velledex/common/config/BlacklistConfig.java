/*
 * Holds the blacklist settings: whether blacklisting is available and enabled, a bitmask of
 * categories, and, for each of malware, phishing and porn, the database category names that belong
 * to it. getBlacklistCategories turns the user's stored preference mask into the union of those
 * names. mapDbCategory goes the other way, from a database name to a category. BlacklistCategories
 * gives each category one bit, so a mask is the sum of the bits it holds.
 */
package com.velledex.common.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class BlacklistConfig implements MoboConfigBase {

	private static final long serialVersionUID = -1442209710872066543L;
	
	// Never make this 'true' when the feature is not available.
	private boolean enabled = false;
	// Whether blacklists are available.
	private boolean available = false;
	// Require a non-zero value to enable at least one category.
	private int blacklistCategory = 0x3;
	// Default values.
	private String[] malwareCategories = {"malware"};
	/**
	 * Phishing has no default names, so with the defaults mapDbCategory never returns
	 * CATEGORY_PHISHING and a phishing bit adds no names.
	 */
	private String[] phishingCategories = new String[]{};
	private String[] pornCategories = {"porn"};
	private long temporaryTTL = 60; // Default 60.
	private boolean enableRequestLevelBlacklist = true;

	/**
	 * A null list counts as empty, and matching is exact and case-sensitive.
	 */
	private boolean isInCategory(String category, String []categories) {
		if (categories != null) {
			for (String c : categories)
				if (category.equals(c))
					return true;
		}
		return false;
	}

	public String[] getBlacklistCategories(PreferenceApi pref) {
		Set<String> set = new HashSet<String>();
		// This reads the user's preferences, not this object's enabled or blacklistCategory
		// fields. For example, level 5 gives malware (1) and porn (4) but not phishing (2). When
		// the preference is off, the result is an empty array.
		if (pref.getBoolean(PrefKey.BLACKLIST_ENABLED)) {
			int c = pref.getInt(PrefKey.BLACKLIST_LEVEL);
			if (BlacklistCategories.CATEGORY_MALWARE.isCategoryEnabled(c))
				set.addAll(Arrays.asList(getMalwareCategories()));
			if (BlacklistCategories.CATEGORY_PHISHING.isCategoryEnabled(c))
				set.addAll(Arrays.asList(getPhishingCategories()));
			if (BlacklistCategories.CATEGORY_PORN.isCategoryEnabled(c))
				set.addAll(Arrays.asList(getPornCategories()));
		}
		// The set removes names listed under more than one category, and HashSet gives no fixed
		// order.
		return set.toArray(new String[0]);
	}

	public int getBlacklistCategory() {
		return blacklistCategory;
	}

	public String[] getMalwareCategories() {
		// Null lists read as empty arrays, so Arrays.asList above never receives null.
		return malwareCategories == null ? new String[] {} : malwareCategories;
	}

	public String[] getPhishingCategories() {
		return phishingCategories == null ? new String[] {} : phishingCategories;
	}

	public String[] getPornCategories() {
		return pornCategories == null ? new String[] {} : pornCategories;
	}

	public long getTemporaryTTL() {
		return temporaryTTL;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isEnableRequestLevelBlacklist() {
		return enableRequestLevelBlacklist;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public BlacklistCategories mapDbCategory(String dbCat) {
		// Porn is checked before phishing, so a name in both maps to porn. A name in neither falls
		// back to malware, even if it is absent from the malware list.
		if (isInCategory(dbCat, pornCategories))
			return BlacklistCategories.CATEGORY_PORN;
		if (isInCategory(dbCat, phishingCategories))
			return BlacklistCategories.CATEGORY_PHISHING;

		// Default return.
		return BlacklistCategories.CATEGORY_MALWARE;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setBlacklistCategory(int blacklistCategory) {
		this.blacklistCategory = blacklistCategory;
	}

	public void setEnableRequestLevelBlacklist(boolean enableRequestLevelBlacklist) {
		this.enableRequestLevelBlacklist = enableRequestLevelBlacklist;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setMalwareCategories(String[] malwareCategories) {
		this.malwareCategories = malwareCategories;
	}

	public void setPhishingCategories(String[] phishingCategories) {
		this.phishingCategories = phishingCategories;
	}

	public void setPornCategories(String[] pornCategories) {
		this.pornCategories = pornCategories;
	}

	public void setTemporaryTTL(long temporaryTTL) {
		this.temporaryTTL = temporaryTTL;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Only the enabled/available pair is checked; the category mask and name lists are
		// accepted as set.
		if (enabled && !available)
			throw new IllegalStateException("BlacklistConfig cannot be enabled but not available");
	}
	
	// Please make sure the values added below are powers of two.
	public enum BlacklistCategories {
		CATEGORY_NONE(0x0),
		CATEGORY_MALWARE(0x1),
		CATEGORY_PHISHING(0x2),
		CATEGORY_PORN(0x4);
		
		private final int value;
		
		private BlacklistCategories(int value) {
			this.value = value;
		}
		
		/**
		 * Each string is parsed as an integer and compared with one bit's value, so {"1","4"}
		 * gives 5. Strings that match no bit or are not numbers add nothing, and null or empty
		 * input gives 0.
		 */
		public static int getEnabledCategories(Set<String> categories) {
			int value = CATEGORY_NONE.getValue();
			if (categories != null && !categories.isEmpty()) {
				for (String s : categories) {
					if (CATEGORY_MALWARE.isEqual(s)) {
						value += CATEGORY_MALWARE.getValue();
					} else if (CATEGORY_PHISHING.isEqual(s)) {
						value += CATEGORY_PHISHING.getValue();
					} else if (CATEGORY_PORN.isEqual(s)) {
						value += CATEGORY_PORN.getValue();
					}
				}
			}
			
			return value;
		}
		
		public int getValue() {
			return value;
		}
		
		public boolean isCategoryEnabled(int enabledCategory) {
			// With mask 3, malware (1) and phishing (2) are enabled and porn (4) is not.
			// CATEGORY_NONE, with value 0, counts as enabled for any mask.
			return ((enabledCategory & value) == value);
		}

		public boolean isEqual(String sValue) {
			try {
				// Non-numeric input, including null, makes parseInt throw, which is caught so the
				// method returns false.
				if (Integer.parseInt(sValue) == value)
					return true;
			} catch (Exception e) {
			}

			return false;
		}
	}
}
