package com.velledex.cacheengine;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import app.core.FeatureType;
import app.optimize.OptimizeFragment;
import app.settings.SecureSettingsFragment;
import app.settings.ZtnaSettingsFragment;
import app.resources3.DrawableIds;
import ui.usage.DataUsageFragment;

/**
 * The main screen's resources per feature: the bottom-bar tab icon and the feature's page
 * ({@link #featureTooltips}), its settings page ({@link #entries}, FeatureSettingsActivity), and the
 * tooltip naming the feature's keyboard shortcut ({@link #tooltips}: the strings shown while Alt is
 * held, one per tab, home first).
 *
 * A feature without a page of its own has an entry with its icon and no page
 * ({@link Entry#getFragment()} returns null); one without a settings page gives null from
 * {@link Entry#createFragment()}, and FeatureSettingsActivity then closes.
 */
public final class FeatureTooltipIds {

    /** Icon, page and settings page of a feature. */
    public static final class Entry {
        private final int iconRes;
        private final Supplier<? extends androidx.fragment.app.Fragment> pageFactory;
        private final Supplier<? extends android.app.Fragment> settingsFactory;
        private androidx.fragment.app.Fragment page;

        public Entry(int iconRes, Supplier<? extends androidx.fragment.app.Fragment> pageFactory,
                     Supplier<? extends android.app.Fragment> settingsFactory) {
            this.iconRes = iconRes;
            this.pageFactory = pageFactory;
            this.settingsFactory = settingsFactory;
        }

        public int getIconRes() {
            return iconRes;
        }

        /** The feature's page, made on first use and kept, so its state survives tab switches. */
        public synchronized androidx.fragment.app.Fragment getFragment() {
            if (page == null && pageFactory != null) {
                page = pageFactory.get();
            }
            return page;
        }

        /** A new settings page for the feature, or null if it has none. */
        public android.app.Fragment createFragment() {
            return settingsFactory == null ? null : settingsFactory.get();
        }
    }

    /** A string resource: the tooltip text of a tab. */
    public static final class TooltipId {
        private final int id;

        public TooltipId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static final Map<FeatureType, Entry> featureTooltips;
    public static final Map<FeatureType, Entry> entries;
    public static final Map<FeatureType, Object> tooltips;

    static {
        Map<FeatureType, Entry> e = new EnumMap<>(FeatureType.class);
        e.put(FeatureType.OPTIMIZE, new Entry(DrawableIds.ic_bottom_bar_optimize_black, OptimizeFragment::newInstance, null));
        e.put(FeatureType.ENCRYPT, new Entry(DrawableIds.ic_bottom_bar_secure_wifi_black, DataUsageFragment::newInstance, SecureSettingsFragment::newInstance));
        e.put(FeatureType.BLOCK, new Entry(DrawableIds.ic_bottom_bar_block_black, null, null));
        e.put(FeatureType.BOND, new Entry(DrawableIds.ic_bottom_bar_wifi_boost_black, null, null));
        e.put(FeatureType.ZTNA, new Entry(DrawableIds.ic_bottom_bar_ztna_black, null, ZtnaSettingsFragment::newInstance));
        featureTooltips = Collections.unmodifiableMap(e);
        entries = featureTooltips;

        Map<FeatureType, Object> t = new EnumMap<>(FeatureType.class);
        t.put(FeatureType.HOME, new TooltipId(R.string.tooltip_home));
        t.put(FeatureType.OPTIMIZE, new TooltipId(R.string.tooltip_optimize));
        t.put(FeatureType.BLOCK, new TooltipId(R.string.tooltip_block));
        t.put(FeatureType.ENCRYPT, new TooltipId(R.string.tooltip_encrypt));
        t.put(FeatureType.ZTNA, new TooltipId(R.string.tooltip_ztna));
        t.put(FeatureType.BOND, new TooltipId(R.string.tooltip_bond));
        tooltips = Collections.unmodifiableMap(t);
    }

    private FeatureTooltipIds() {
    }
}
