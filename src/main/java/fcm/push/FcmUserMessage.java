package fcm.push;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.json.JsonPrimitive;
import app.json.JsonValue;
import app.json.Settings;

/**
 * A notification parsed from an FCM task entry. Non-object input leaves every field at its
 * default: null strings, zero ints and false.
 */
public class FcmUserMessage {
	public static final Logger log=MoboLogger.INSTANCE.getLogger(FcmUserMessage.class.getName());

	public String title;
	public String description;
	public int iconIos;
	public int iconAndroid = 0;
	public int flagsAndroid;
	public int flagsIos;
	public boolean playSound;
	
	public FcmUserMessage(final JsonValue jv) {
		if(jv.isObject()){
			Settings mset=(Settings)jv;
			// Title and description are read outside the try block, so a bad value here propagates
			// out of the constructor.
			JsonValue jser2=mset.get("description");
			if(jser2.isPresent()){setDescription(((JsonPrimitive)jser2).getString());}
			jser2=mset.get("title");
			if(jser2.isPresent()){setTitle(((JsonPrimitive)jser2).getString());}
			
			// If one numeric or boolean field fails, the fields after it are skipped. The ones
			// already read are kept, in the order flagsAndroid, flagsIos, iconAndroid, iconIos,
			// playSound.
			try{

				jser2=mset.get("flagsAndroid");
				if(jser2.isPresent()){setFlagsAndroid(((JsonPrimitive)jser2).getInt());}
				jser2=mset.get("flagsIos");
				if(jser2.isPresent()){setFlagsIos(((JsonPrimitive)jser2).getInt());}
				jser2=mset.get("iconAndroid");
				if(jser2.isPresent()){setIconAndroid(((JsonPrimitive)jser2).getInt());}
				jser2=mset.get("iconIos");
				if(jser2.isPresent()){setIconIos(((JsonPrimitive)jser2).getInt());}
				jser2=mset.get("playSound");
				if(jser2.isPresent()){setPlaySound(((JsonPrimitive)jser2).getBoolean());}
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
