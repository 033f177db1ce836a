package controller;

import android.os.Build;

import javax.inject.Inject;

/**
 * The running Android device, from android.os.Build.
 */
public class DevicePlatformProvider implements DevicePlatform {

    @Inject
    public DevicePlatformProvider() {
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String toString() {
        return getManufacturer() + " " + getModel() + " (Android " + getOsVersion() + ", API " + getSdkLevel() + ")";
    }
}
