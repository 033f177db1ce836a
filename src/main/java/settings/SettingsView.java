package settings;

import com.velledex.cacheengine.app.main.base.ToolbarActivityView;
import com.velledex.utilities.SimpleCallbackAPI;

/** The settings screen (app/main/settings/SettingsActivity) as its presenter sees it. */
public interface SettingsView extends ToolbarActivityView {

    /** The rows changed: show them again. */
    void refreshList();

    /** Wi-Fi bonding needs a newer Android than the device has; {@code onClick} runs when the user closes the notice. */
    void showBondUnsupportedDialog(Runnable onClick);

    /** A feature or the global switch changed: the ongoing notification shows the new status. */
    void notifySettingsChanged();

    /** Asks before a feature is turned off; {@code onCompleted} gets true to go ahead, false to keep it on. */
    void showTurnOffConfirmation(String appName, SimpleCallbackAPI<Boolean> onCompleted);

    /** The management console disabled the client: the settings cannot be changed. */
    void showClientDisabledDialog();

    /** The user asked for the settings while on this screen. */
    void onSettingsRequested();
}
