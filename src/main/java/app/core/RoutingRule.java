package app.core;

/**
 * Callback given each new location as it arrives.
 */
public interface RoutingRule {

	/**
	 * Called with a new location.
	 * 
	 * @param location
	 *            the new location
	 * 
	 */
	void onLocation(GpsCoordinates location);
}
