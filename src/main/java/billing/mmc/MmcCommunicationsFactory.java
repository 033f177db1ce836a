/*
 * Builds MmcCommunications instances that share one client id, preference store, transport and
 * cache manager. Each create call gets its own new RequestParameterBuilder, made from the client
 * id, device info and preferences.
 */
package billing.mmc;

import com.velledex.cacheengine.manager.UiHelper;

import app.core.ControlMessageFactory;
import app.core.PreferenceApi;

import app.cache3.DeviceInfo;

public class MmcCommunicationsFactory implements CommunicationsFactory {

	public final String clientId;
	public final PreferenceApi config;
	public final DeviceInfo deviceInfo;
	public final ControlMessageFactory transport;
	public final UiHelper cacheManager;
	
	public MmcCommunicationsFactory(String clientId, DeviceInfo deviceInfo, PreferenceApi config,
			ControlMessageFactory transport, UiHelper cacheManager) {
		this.clientId = clientId;
		this.config = config;
		this.deviceInfo = deviceInfo;
		this.transport = transport;
		this.cacheManager = cacheManager;
	}

	@Override
	public MmcCommunications create(boolean enabled) {
		// enabled is fixed per instance and passed to every parameter map the new object builds.
		return new MmcCommunications(clientId, createParameterBuilder(), config, enabled, transport, cacheManager);
	}
	
	public RequestParameterBuilder createParameterBuilder() {
		return new RequestParameterBuilder(clientId, deviceInfo, config);
	}
}
