package com.velledex.utilities;

import com.velledex.common.config.MmcConfig;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Developer switch of the management console (MMC) cluster the app talks to: the "devops" deep link
 * moves the app to the QA cluster. The cluster is the MMC_CLUSTER preference (the same one the
 * developer settings list), and its hosts come from the configuration's cluster table.
 */
public final class MmcEnvironmentSwitcher {

    private MmcEnvironmentSwitcher() {
    }

    public static void switchToQaMmc(PreferenceApi prefs) {
        prefs.putString(PrefKey.MMC_CLUSTER, MmcConfig.MMC_CLUSTER.QA.name());
    }
}
