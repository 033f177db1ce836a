/*
 * Holds a static default ServiceHolder, built when the class loads, and a volatile RasMarker
 * instance that starts as null.
 */
package app.auth;

public final class SessionHolder implements RasMarker {

    public static final ServiceHolder defaults = new ServiceHolder();

    public static volatile RasMarker instance;
}
