/*
 * Keys for FCM map entries and task fields. UPDATE_YML maps to UPDATE_YAML, so lookups must use
 * getKey rather than name().
 */
package fcm.push;

public enum FcmTaskType {
	IS_TRANSACTIONAL("IS_TRANSACTIONAL"),
	TASK_LIST("TASK_LIST"),
	DISPLAY_INTERSTITIAL_UI("DISPLAY_INTERSTITIAL_UI"),
	SEND_PR("SEND_PR"),
	UPDATE_YML("UPDATE_YAML"),
	DISPLAY_NOTIFICATION("DISPLAY_NOTIFICATION");

	public String key;

	private FcmTaskType(String key){
		this.key=key;
	}

	public static FcmTaskType[] allTypes(){
		// Builds a new array on each call, listed in declaration order.
		return new FcmTaskType[]{IS_TRANSACTIONAL,TASK_LIST,DISPLAY_INTERSTITIAL_UI,SEND_PR,UPDATE_YML,DISPLAY_NOTIFICATION};
	}

	public String getKey() {
		return key;
	}
}
