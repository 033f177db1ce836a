package packages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.velledex.manager.EventBus;

import app.cache3.ActivityMonitor;
import controller.PackageChangeListener;
import prefs.PackageChangedEvent;

/**
 * Tracks the apps installed and removed while the engine runs (package name to uid), from the
 * package change events on the bus; it registers itself on the bus when built.
 */
public class PackageChangeListenerSet extends PackageChangeListener {
    private final ActivityMonitor activityMonitor;
    private final Map<String, Integer> installed = new HashMap<>();
    private final Map<String, Integer> removed = new HashMap<>();

    public PackageChangeListenerSet(ActivityMonitor activityMonitor, EventBus eventBus) {
        this.activityMonitor = activityMonitor;
        eventBus.register(this);
    }

    @Override
    public synchronized void onPackageChanged(PackageChangedEvent event) {
        String packageName = event.getPackageName();
        if (packageName == null) {
            return;
        }
        if (Boolean.TRUE.equals(event.isInstalled())) {
            removed.remove(packageName);
            installed.put(packageName, event.getUid());
        } else {
            installed.remove(packageName);
            removed.put(packageName, event.getUid());
        }
    }
}
