package app.core;

import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * The device's location as the program tracks it (GPS): the last known location, and location
 * fixes requested for Wi-Fi access points.
 */
public interface VpnController {

    /**
     * @return the last known location
     * @throws NotFoundException when no location is known yet
     */
    GpsCoordinates getLocation() throws NotFoundException;

    /**
     * Asks for a location fix, to be stored for the access point with the given id.
     *
     * @throws MissingPermissionException when the app may not read the location
     */
    void setStartTime(long networkAccessPointId) throws MissingPermissionException;

    /** Drops what is known, so the next request fetches afresh. */
    void refresh();
}
