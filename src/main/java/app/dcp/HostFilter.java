/*
 * Decides, per host name, whether that host's traffic is bypassed.
 */
package app.dcp;

public interface HostFilter {

  boolean isBypassed(final String hostname);
}
