package controller;

/**
 * The device the app runs on, as the reports and the console messages name it.
 */
public interface DevicePlatform {

    String getManufacturer();

    String getModel();

    /** The Android API level. */
    int getSdkLevel();

    /** The OS version as the user sees it (e.g. "14"). */
    String getOsVersion();
}
