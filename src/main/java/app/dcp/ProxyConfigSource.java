/*
 * Supplies raw lists of proxy configs: the active or all configs for one ConnectionType, or every
 * config.
 */
package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.List;

public interface ProxyConfigSource {
    List getActiveConfigs(ConnectionType type);

    List getAllConfigs();

    List getConfigsFor(ConnectionType type);
}
