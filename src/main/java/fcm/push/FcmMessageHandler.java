/*
 * Handles FCM data messages whose keys and values arrive as strings. A map with a TASK_LIST entry
 * is parsed as a JSON array, and processTasks runs the elements in order: a problem report, a YAML
 * fetch or a notification, chosen by the first task key found. A true IS_TRANSACTIONAL value stops
 * the run at the first failed task, and tasks that already ran stay done. Without TASK_LIST, a
 * SEND_YAML entry calls handleYaml directly. Preferences supply the GUIDs put into report
 * descriptions and the configuration handed to the YAML sync task.
 */
package fcm.push;

import com.velledex.agent.messaging.model.FcmMessageType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import objectstore.ObjectStoreManager2;

import java.util.Map;

import app.problemreport.ProblemReporterSubmitter;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.cache3.HttpResponse;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;

import app.json.JsonArray;
import app.json.JsonParser;
import app.json.Settings;

import app.settings3.ConfigSyncTask;
import app.settings3.TaskRegistry;

public class FcmMessageHandler {
	
	public static final Logger log = MoboLogger.INSTANCE.getLogger(FcmMessageHandler.class.getName());
	
	public JsonParser parser;
	public PreferenceApi prefs;
	public ObjectStoreManager2 objectStoreManager;
	public ProblemReportService problemReportService;
	public UiHelper messageSender;
	public ProblemReporterSubmitter problemReporterSubmitter;
	
	public FcmMessageHandler(JsonParser parser, PreferenceApi prefs, 
			ObjectStoreManager2 objectStoreManager, ProblemReportService problemReportService,
			UiHelper messageSender){
		this.parser=parser;
		this.prefs=prefs;
		this.objectStoreManager=objectStoreManager;
		this.problemReportService = problemReportService;
		this.messageSender = messageSender;
	}

	/**
	 * Returns null for a null task. replaceGuids changes the task's own description, so the GUID
	 * substitution stays on the task after this call.
	 */
	public final String resolveDescription(PrTask prTask) {
		String desc=null;
		if(prTask!=null){
			prTask.replaceGuids(prefs.getStringPref(PrefKey.MMC_AGENT_GUID), prefs.getStringPref(PrefKey.MMC_OWNER_GUID));
			desc=prTask.getDescription();
		}
		return desc;
	}

	public final boolean sendPrTask(PrTask prTask) {
		HttpResponse response=ProblemReports.sendReportWithDefaults(resolveDescription(prTask), null, prefs, objectStoreManager, problemReportService, null, problemReporterSubmitter, false);
		// Any response other than HttpResponse.SUCCESS counts as a failure.
		return response==HttpResponse.SUCCESS;
	}

	/**
	 * FCM format uses String keys and String values, so we'll copy that way here and convert back
	 * to the appropriate type on receipt.
	 */
	public void handleFcmMessage(Map map){
		if(map!=null && map.containsKey(FcmTaskType.TASK_LIST.getKey())){
			// Boolean.parseBoolean gives false for a missing entry and for any text other than
			// true in any case, so transactions are opt-in.
			boolean transaction=Boolean.parseBoolean((String)map.get(FcmTaskType.IS_TRANSACTIONAL.getKey()));
			String taskString=(String)(map.get(FcmTaskType.TASK_LIST.getKey()));
			// This parse only feeds the count log; processTasks parses the string again itself.
			JsonArray taskArray=parser.parse(taskString);
			log.warn("FCM: taskArray count: {}", taskArray.size());
			processTasks(transaction,taskString);
		}
		else { // SEND_YAML = quick retrieve of new YAML from S3
			// Checked only when TASK_LIST is absent, so a map that holds both keys takes the task
			// path.
			if(map!=null && map.containsKey(FcmMessageType.SEND_YAML.toString())){
				log.warn("Received FCM to get the YAML from S3");
				String yamlPath=(String)map.get(FcmMessageType.SEND_YAML.toString());
				log.info("yamlPath="+yamlPath);
				handleYaml(yamlPath);}
		}
	}

	public final boolean handleYaml(String yaml){
		log.warn("handleNewYaml="+yaml);
		// The task is looked up in the shared TaskRegistry under OVERRIDE_ODB. It gets the
		// preferences before updateYamlFromS3 runs, and that call's boolean becomes this method's
		// result.
		ConfigSyncTask odbTask=(ConfigSyncTask)((TaskRegistry)TaskRegistry.tasks.get("OVERRIDE_ODB")).getTask();
		odbTask.setTaskConfig(prefs);
		return odbTask.updateYamlFromS3(yaml);
	}

	public final void processTasks(boolean transaction, final String taskString) {
		JsonArray taskArray=parser.parse(taskString);
		log.warn("FCM: taskArray count: {}", taskArray.size());
		// Keys are tested in the order SEND_PR, UPDATE_YAML, DISPLAY_NOTIFICATION, so an object
		// holding several keys runs only the first. An object with none of them, such as
		// DISPLAY_INTERSTITIAL_UI, is skipped and does not count as a failure.
		for(int q=0;q<taskArray.size();q++){
			boolean success=false;
			Settings mset=(Settings)taskArray.get(q);
			if(mset.has(FcmTaskType.SEND_PR.getKey())){
				log.warn("FCM:PR task");
				success=sendPrTask(new PrTask(mset.get(FcmTaskType.SEND_PR.getKey())));
				if(!success){
					log.warn("FCM: failed to send PR from FCM");
					// A transactional run returns at the first failure and leaves later tasks
					// unrun; a non-transactional run logs the failure and goes on.
					if(transaction){return;}
				}
			}
			else{
				if(mset.has(FcmTaskType.UPDATE_YML.getKey())){
					log.warn("FCM:YML task");
					success=handleYamlTask(new YamlTask(mset.get(FcmTaskType.UPDATE_YML.getKey())));
					if(!success){
						log.warn("FCM: failed to retrieve new YML");
						if(transaction){return;}
					}
				}
				else{
					if(mset.has(FcmTaskType.DISPLAY_NOTIFICATION.getKey())){
						log.warn("FCM:MSG task");
						success=sendUserMessage(new FcmUserMessage(mset.get(FcmTaskType.DISPLAY_NOTIFICATION.getKey())));
						if(!success){
							log.warn("FCM: failed to send user message");
							if(transaction){return;}
						}
					}
				}
			}
		}
	}

	public final boolean sendUserMessage(FcmUserMessage fcmUserMessage) {
		int flags = 0;
		int icon = 0;
		
		// Example: on an Apple platform the iOS icon and flags are sent and the Android values are
		// ignored.
		if(Platform.isApple()) {
			icon = fcmUserMessage.getIconIos();
			flags = fcmUserMessage.flagsIos;
		} else {
			icon = fcmUserMessage.getIconAndroid();
			flags = fcmUserMessage.getFlagsAndroid();
		}
		
		messageSender.showNotification(UiHelper.NotificationType.FCM_MSG, fcmUserMessage.getTitle(), fcmUserMessage.getDescription(), 
				icon, flags, fcmUserMessage.isPlaySound());
		
		// Returns true whatever showNotification does, so a notification task never stops a
		// transactional run.
		return true;
	}

	public final boolean handleYamlTask(YamlTask task){
		// The yaml value is null when the task's JSON value was absent.
		return handleYaml(task.getYaml());
	}

}
