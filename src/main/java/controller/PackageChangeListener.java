package controller;

import com.google.common.eventbus.Subscribe;

import prefs.PackageChangedEvent;

/**
 * Receives the install and removal of apps posted on the event bus as PackageChangedEvent.
 */
public abstract class PackageChangeListener {

    @Subscribe
    public void onPackageChangedEvent(PackageChangedEvent event) {
        onPackageChanged(event);
    }

    public abstract void onPackageChanged(PackageChangedEvent event);
}
