package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velledex.utilities.exceptions.MissingPermissionException;

import java.sql.SQLException;

import app.core.GpsCoordinates;
import app.core.LocationTracker;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.db.LocationDatabase;
import dataaccess.NetworkAccessPointStore;
import datasource.DataSourceFactory;

/**
 * The device's location from the fused location provider. A fix asked for a Wi-Fi access point
 * becomes the last known location and is stored in that access point's row together with the
 * BSSID of the access point (LocationTracker.saveLocation).
 */
public class GpsLocationProvider extends LocationTracker {
    private final Context context;
    private final PreferenceApi prefs;
    private final DataSourceFactory dataSourceFactory;

    public GpsLocationProvider(Context context, PreferenceApi prefs, DataSourceFactory dataSourceFactory) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = prefs;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void setStartTime(final long networkAccessPointId) throws MissingPermissionException {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new MissingPermissionException("No location permission", Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            logger.info("GPS: no fix for networkAccessPointId={}", networkAccessPointId);
                            return;
                        }
                        GpsCoordinates coordinates = new GpsCoordinates(location.getLatitude(), location.getLongitude());
                        lastLocation = coordinates;
                        saveLocation(coordinates, networkAccessPointId, prefs.getString(PrefKey.BSSID),
                                accessPointLocations());
                    }
                });
    }

    @Override
    public void refresh() {
        lastLocation = null;
    }

    /** The access point rows, as the LocationDatabase saveLocation writes to. */
    private LocationDatabase accessPointLocations() {
        final NetworkAccessPointStore store = dataSourceFactory.getNetworkAccessPointStore();
        return new LocationDatabase() {
            @Override
            public void open() throws SQLException {
                store.open();
            }

            @Override
            public void updateLocation(long networkAccessPointId, double latitude, double longitude, String bssid)
                    throws SQLException {
                store.updateGpsLocation(networkAccessPointId, latitude, longitude, bssid);
            }

            @Override
            public void close() {
                store.close();
            }
        };
    }
}
