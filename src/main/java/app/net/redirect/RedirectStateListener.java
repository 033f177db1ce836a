/*
 * Callback for changes in traffic redirecting, given the flag, the full state and cache settings,
 * plus a reset.
 */
package app.net.redirect;

import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.cache3.CacheSettings;

public interface RedirectStateListener
{
  public void onRedirectState(boolean redirecting,NetworkTrafficRedirectingState redirectState,CacheSettings cacheSettings);
  public void reset();
}
