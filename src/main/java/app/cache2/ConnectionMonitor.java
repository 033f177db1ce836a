package app.cache2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.SimpleCallbackAPI;

import app.core.ConnectionInfo;

/**
 * Connection state and the listeners for changes to it.
 */
public interface ConnectionMonitor {
	
	public ConnectionInfo getCurrentConnection();
	
	public boolean isConnected();
	
	public ConnectionType getConnectionType();
	
	public boolean isMetered();
	
	public long getLastCheckedTime();

	/** When the connection last changed (the monitors stamp it as their last checked time). */
	public default long getConnChangeTime() {
		return getLastCheckedTime();
	}
	
	public void addListener(SimpleCallbackAPI l);
	
	public void removeListener(SimpleCallbackAPI l);

}
