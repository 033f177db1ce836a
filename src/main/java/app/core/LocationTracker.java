/*
 * Keeps the last known location in memory and writes new locations to a location database, keyed
 * by network access point. saveLocation does not update lastLocation, so that field is set
 * separately before getLocation can return it.
 */
package app.core;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;

import org.slf4j.Logger;

import app.db.LocationDatabase;

/**
 * Base implementation of location tracking functionality for VPN controllers.
 * 
 */
public abstract class LocationTracker implements VpnController {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(LocationTracker.class.getName());

	/** Last known location. */
	public GpsCoordinates lastLocation;

	public void saveLocation(GpsCoordinates location, long networkAccessPointId, String bssid, LocationDatabase locationDatabase) {
		logger.warn("GPS: new location, networkAccessPointId={} coordinates={} wifiInfo={}", networkAccessPointId,
				InputFormatter.formatCoordinates(location), bssid);

		// An SQLException from open or update is logged, not rethrown, and the finally block
		// closes the database either way.
		try {
			locationDatabase.open();
			locationDatabase.updateLocation(networkAccessPointId, location.getLatitude(), location.getLongitude(), bssid);
		} catch (SQLException e) {
			logger.error("GPS: error updating networkAccessPointId={}", networkAccessPointId, e);
		} finally {
			locationDatabase.close();
		}
	}

	@Override
	public GpsCoordinates getLocation() throws NotFoundException {
		// Null means no location has been recorded yet, so callers get NotFoundException rather
		// than null.
		if (null == lastLocation) {
			throw new NotFoundException("No current location available");
		}
		logger.debug("GPS: {}", lastLocation);
		return lastLocation;
	}
}
