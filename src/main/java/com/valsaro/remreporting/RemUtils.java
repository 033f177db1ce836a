/*
 * Keeps one persisted flag under the key is_dat_rem_failed in REMPrefs that holds back REM
 * reports: markHoldOnRemReports sets it, clearHoldOnRemReports resets it, and the two readers
 * return it or its negation.
 */
package com.valsaro.remreporting;

import androidx.annotation.Keep;

import com.valsaro.remmodule.REMPrefs;

@Keep
public final class RemUtils {

    public static final com.valsaro.remreporting.RemUtils INSTANCE = new RemUtils();

    public final void markHoldOnRemReports() {
        REMPrefs.Companion.getInstance().writeBoolean("is_dat_rem_failed", true);
    }

    public final boolean holdRemReports() {
        return REMPrefs.Companion.getInstance().readBoolean("is_dat_rem_failed", false);
    }

    public final void clearHoldOnRemReports() {
        REMPrefs.Companion.getInstance().writeBoolean("is_dat_rem_failed", false);
    }

    /**
     * An unset flag reads as false, so reports are sent until a hold is marked.
     */
    public final boolean sendRemReports() {
        return !REMPrefs.Companion.getInstance().readBoolean("is_dat_rem_failed", false);
    }

    private RemUtils() {
        super();
    }
}
