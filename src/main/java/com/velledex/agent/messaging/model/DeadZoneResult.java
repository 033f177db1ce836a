/*
 * Wraps a batch of dead-zone reports, together with an agent GUID and a server timestamp, as a
 * Message whose type string comes from MoboPostLogType.DEAD_ZONE and which is never real-time.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("DeadZoneResult")
@JsonDeserialize(as = DeadZoneResult.class)
public class DeadZoneResult implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    public DeadZoneResult() {};

    public String agentGuid;
    
    public Long serverDateTimeMillis;
    
    /**
     * This field is public and stays null until set; read it through getDeadZoneList to avoid
     * getting null.
     */
    public List<DeadZoneFromClient> deadZoneList = null;
    
    public String getAgentGuid() {
        return agentGuid;
    }

    public List<DeadZoneFromClient> getDeadZoneList() {
        // When the list is unset this returns Collections.emptyList(), which is immutable, so
        // callers must not add to the result in that case.
        if (deadZoneList == null) {
            return Collections.emptyList();
        }

        return deadZoneList;
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.DEAD_ZONE.getMessageTypeString();
    }
    

    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public void setDeadZoneList(List<DeadZoneFromClient> deadZoneList) {
        this.deadZoneList = deadZoneList;
    }


    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

}
