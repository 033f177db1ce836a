/*
 * Holds a problem report description read from a JSON object. GUID placeholders in it can be
 * filled in later.
 */
package fcm.push;

import app.json.JsonPrimitive;
import app.json.JsonValue;
import app.json.Settings;

public class PrTask {
	public String description;
	public PrTask(final JsonValue jv) {
		if(jv.isObject()){
			Settings mset=(Settings) jv;

			JsonValue value=mset.get("description");
			if(value.isPresent()){setDescription(((JsonPrimitive)value).getString());}
		}
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * String.replace swaps every occurrence, so a text holding %AGENT_GUID% twice gets the agent
	 * GUID in both places. Returns true if either placeholder was present, and the stored
	 * description itself is changed.
	 */
	public boolean replaceGuids(String agentGuid, String globalGuid) {
		boolean success=false;
		if(description.contains("%AGENT_GUID%")){
			description = description.replace("%AGENT_GUID%", agentGuid);
			success=true;
		}
		if(description.contains("%OWNER_GUID%")){
			description = description.replace("%OWNER_GUID%", globalGuid);
			success=true;
		}
		return success;
	}
	@Override
	public String toString() {
		return "description: "+description;
	}
}
