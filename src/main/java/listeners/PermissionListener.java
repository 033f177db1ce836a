package listeners;

import java.util.List;

import billing2.BillingResponseCode;

/** Told how restoring the user's purchases from the billing methods ended. */
public interface PermissionListener {

    void onRestoreFinished(BillingResponseCode resultCode, List licenses);

    void onRestoreFailed();
}
