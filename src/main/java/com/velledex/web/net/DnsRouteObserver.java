/*
 * Declares an empty interface; implementing it requires no methods at all.
 */
package com.velledex.web.net;

public interface DnsRouteObserver
{
}
