package androidlicense;

import android.app.Activity;

/** A licence manager whose billing method needs the screen it runs its purchase flow from. */
public interface ActivityAwareManager {

    void attachActivity(Activity activity);
}
