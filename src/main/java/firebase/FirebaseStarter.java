package firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Starts the default FirebaseApp (push messages, installations) while the application starts.
 * Without Firebase options in the resources (google_app_id) the app runs without Firebase:
 * initializeApp returns null and nothing else is done.
 */
public final class FirebaseStarter {
    private static final String TAG = "FirebaseStarter";

    private FirebaseStarter() {
    }

    public static FirebaseApp initialize(Context context) {
        try {
            FirebaseApp app = FirebaseApp.initializeApp(context);
            if (app == null) {
                Log.w(TAG, "FirebaseApp not initialized: no Firebase options in the resources");
            }
            return app;
        } catch (IllegalStateException e) {
            Log.w(TAG, "FirebaseApp not initialized: " + e.getMessage());
            return null;
        }
    }
}
