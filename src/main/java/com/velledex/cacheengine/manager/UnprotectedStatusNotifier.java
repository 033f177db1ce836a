/*
 * Static helpers that push the unprotected-status notification through a UiHelper. Updates are
 * deduplicated against the last text seen by any caller, so repeating the same text does nothing.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.LocalizedTextConfig;

public abstract class UnprotectedStatusNotifier {
    public static String lastStatusText;
    public static final Object lock = new Object();
    public static void notifyUnprotected(UiHelper supportBean) {
        notifyUnprotectedStatus(supportBean);
    }
    

    public static void notifyUnprotectedStatus(UiHelper supportBean) {  
        supportBean.notifyStatusChange(UiHelper.NotificationType.STATUS_CHANGE_UNPROTECTED);
    }

    public static void updateUnprotectedStatus(final UiHelper supportBean, String text, boolean updateOnly) {
        synchronized(lock) {
            // Checked under the shared lock so concurrent callers agree on the last text. A null
            // text never matches, and the stored text changes even if notifyStatus then drops an
            // update-only call.
            if (lastStatusText != null && lastStatusText.equals(text)) return;

            lastStatusText = text;
        }
        String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUnprotectedTitle.name());

        supportBean.notifyStatus(UiHelper.NotificationType.STATUS_CHANGE_UNPROTECTED, supportBean.expandPlaceholders(title), supportBean.expandPlaceholders(text), true, true, updateOnly);
    }
    
}
