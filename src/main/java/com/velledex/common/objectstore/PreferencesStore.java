/*
 * Reads and writes four long-valued Preferences fields, the days-active count, last-posted and
 * update dates, and the MMC last post time, as separate PrefStore entries keyed by PrefKey values.
 */
package com.velledex.common.objectstore;

import app.core.PrefKey;
import app.core.PrefStore;

import app.model.Preferences;

public class PreferencesStore implements PreferencesStoreAPI {
    public static final String PREFERENCES_KEY_PREFIX = "preferences.";
    private PrefStore sharedPreferencesStore;

    public PreferencesStore(PrefStore sharedPreferencesStore) {
        this.sharedPreferencesStore = sharedPreferencesStore;
    }

    private String keyForPreferenceName(String name) {
        return PREFERENCES_KEY_PREFIX + name;
    }

    @Override
    public Preferences load() {
        Preferences p = new Preferences();
        // Each read falls back to the value a new Preferences already holds, so a missing key
        // keeps that default.
        p.setDaysActiveCount(sharedPreferencesStore.getLong(PrefKey.OLDPREF_DAYSACTIVE_COUNT.getKey(), p.getDaysActiveCount()));
        p.setDaysActiveLastPosted(sharedPreferencesStore.getLong(PrefKey.OLDPREF_DAYSACTIVE_LASTPOSTED.getKey(), p.getDaysActiveLastPosted()));
        p.setDaysActiveUpdateDate(sharedPreferencesStore.getLong(PrefKey.OLDPREF_DAYSACTIVE_UPDATEDATE.getKey(), p.getDaysActiveUpdateDate()));
        p.setMmcLastPostTime(sharedPreferencesStore.getLong(PrefKey.OLDPREF_MMC_LASTPOSTTIME.getKey(), p.getMmcLastPostTime()));
        return p;
    }

    @Override
    public void save(Preferences preferences) {
        // Writes the same four keys that load reads, so a field added here needs a matching line
        // in load.
        sharedPreferencesStore.putLong(PrefKey.OLDPREF_DAYSACTIVE_COUNT.getKey(), preferences.getDaysActiveCount(), true);
        sharedPreferencesStore.putLong(PrefKey.OLDPREF_DAYSACTIVE_LASTPOSTED.getKey(), preferences.getDaysActiveLastPosted(), true);
        sharedPreferencesStore.putLong(PrefKey.OLDPREF_DAYSACTIVE_UPDATEDATE.getKey(), preferences.getDaysActiveUpdateDate(), true);
        sharedPreferencesStore.putLong(PrefKey.OLDPREF_MMC_LASTPOSTTIME.getKey(), preferences.getMmcLastPostTime(), true);
    }

}
