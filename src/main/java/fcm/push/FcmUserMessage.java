/*
 * Builds a user notification from a JSON object. A non-object leaves the defaults in place: null
 * strings, zero numbers and false. Title and description are read first, outside the try block.
 * The numbers and the sound flag are read in a fixed order inside it, so one failed read keeps
 * that field and every later one at its default.
 */
package fcm.push;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.json.JsonPrimitive;
import app.json.JsonValue;
import app.json.Settings;

public class FcmUserMessage {
	public static final Logger log=MoboLogger.INSTANCE.getLogger(FcmUserMessage.class.getName());

	public String title;
	public String description;
	public int iconIos;
	public int iconAndroid = 0;
	public int flagsAndroid;
	/**
	 * No getter exists for this field, so FcmMessageHandler reads it directly.
	 */
	public int flagsIos;
	public boolean playSound;
	
	public FcmUserMessage(final JsonValue jv) {
		if(jv.isObject()){
			Settings mset=(Settings)jv;
			JsonValue value=mset.get("description");
			if(value.isPresent()){setDescription(((JsonPrimitive)value).getString());}
			value=mset.get("title");
			if(value.isPresent()){setTitle(((JsonPrimitive)value).getString());}
			
			// Example: if reading flagsIos throws, flagsAndroid keeps its parsed value while
			// flagsIos, iconAndroid, iconIos and playSound stay at zero or false.
			try{

				value=mset.get("flagsAndroid");
				if(value.isPresent()){setFlagsAndroid(((JsonPrimitive)value).getInt());}
				value=mset.get("flagsIos");
				if(value.isPresent()){setFlagsIos(((JsonPrimitive)value).getInt());}
				value=mset.get("iconAndroid");
				if(value.isPresent()){setIconAndroid(((JsonPrimitive)value).getInt());}
				value=mset.get("iconIos");
				if(value.isPresent()){setIconIos(((JsonPrimitive)value).getInt());}
				value=mset.get("playSound");
				if(value.isPresent()){setPlaySound(((JsonPrimitive)value).getBoolean());}
				}
			catch (Exception e){
				log.warn("FCM: usrmsg parsing failed: {}",e);
			}
		}
	}
	public String getDescription() {
		return description;
	}
	public int getFlagsAndroid() {
		return flagsAndroid;
	}
	public int getIconAndroid() {
		return iconAndroid;
	}
	public int getIconIos() {
		return iconIos;
	}
	public String getTitle() {
		return title;
	}
	public boolean isPlaySound() {
		return playSound;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setFlagsAndroid(int flagsAndroid) {
		this.flagsAndroid = flagsAndroid;
	}
	public void setFlagsIos(int flagsIos) {
		this.flagsIos = flagsIos;
	}
	public void setIconAndroid(int iconAndroid) {
		this.iconAndroid = iconAndroid;
	}
	public void setIconIos(int iconIos) {
		this.iconIos = iconIos;
	}
	public void setPlaySound(boolean playSound) {
		this.playSound = playSound;
	}
	public void setTitle(String title) {
		this.title = title;
	}

}
