package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;

import org.slf4j.Logger;

import app.core.GpsCoordinates;
import app.core.PreferenceApi;
import app.core.VpnController;
import dataaccess.NetworkAccessPointStore;
import datasource.DataSourceFactory;

/**
 * The device's location from the fused location provider. The last known location is kept as
 * it arrives; a fix asked for a Wi-Fi access point is written to that access point's row (its
 * latitude and longitude, and it is marked to be posted to the console again).
 */
public class GpsLocationProvider implements VpnController {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(GpsLocationProvider.class.getSimpleName());

    private final Context context;
    private final DataSourceFactory dataSourceFactory;
    private volatile GpsCoordinates lastLocation;

    public GpsLocationProvider(Context context, PreferenceApi prefs, DataSourceFactory dataSourceFactory) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    @SuppressLint("MissingPermission")
    public GpsCoordinates getLocation() throws NotFoundException {
        GpsCoordinates known = lastLocation;
        if (known == null) {
            // ask for the provider's last location, for the next call
            if (hasLocationPermission()) {
                client().getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null && lastLocation == null) {
                            lastLocation = new GpsCoordinates(location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            }
            throw new NotFoundException("No location known yet");
        }
        return known;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void setStartTime(final long networkAccessPointId) throws MissingPermissionException {
        if (!hasLocationPermission()) {
            throw new MissingPermissionException("No location permission", Manifest.permission.ACCESS_FINE_LOCATION);
        }
        client().getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            LOG.info("No location fix for access point {}", networkAccessPointId);
                            return;
                        }
                        lastLocation = new GpsCoordinates(location.getLatitude(), location.getLongitude());
                        storeForAccessPoint(networkAccessPointId, location);
                    }
                });
    }

    @Override
    public void refresh() {
        lastLocation = null;
    }

    private void storeForAccessPoint(long networkAccessPointId, Location location) {
        NetworkAccessPointStore store = dataSourceFactory.getNetworkAccessPointStore();
        try {
            store.open();
            store.updateGpsLocation(networkAccessPointId, location.getLatitude(), location.getLongitude(), null);
        } catch (SQLException e) {
            LOG.error("Location of access point {} not stored", networkAccessPointId, e);
        } finally {
            store.close();
        }
    }

    private boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private FusedLocationProviderClient client() {
        return LocationServices.getFusedLocationProviderClient(context);
    }
}
