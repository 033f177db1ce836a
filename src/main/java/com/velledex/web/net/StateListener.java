/*
 * Receives state-change strings and reports whether the listener is active.
 */
package com.velledex.web.net;

public interface StateListener {
	void onStateChanged(String state);

	public boolean isActive();
}
