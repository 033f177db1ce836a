/*
 * Holds one YAML reference string read from a JSON primitive. It stays null when the value is
 * absent.
 */
package fcm.push;

import app.json.JsonPrimitive;
import app.json.JsonValue;

public class YamlTask {
	public YamlTask(JsonValue jsonValue) {
		if(jsonValue.isPresent()){
			setYaml(((JsonPrimitive)jsonValue).getString());
		}
	}
	public String yaml;
	public String getYaml() {
		return yaml;
	}
	public void setYaml(String yaml) {
		this.yaml = yaml;
	}
}
