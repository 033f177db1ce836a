/*
 * Receives pub/sub licensing broadcasts and passes them on to PubSubLicenseRefreshService as
 * service intents. Each broadcast injects dependencies first and is then dropped if the device is
 * already licensed. Device, account and plan changes are forwarded unchanged. A SOC change is
 * forwarded only when its actionType is added and its JSON data yields at least one SOC code, and
 * those codes travel with the request as a string list. Unknown actions are only logged.
 */
package com.melvinor.cachefront.preload.smf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import lib.di.graph.app.AppComponent;
import lib.engine.billing.session.SessionStore;
import lib.engine.billing.util.LicenseUtils;
import lib.engine.prefs.PreferenceStore;
import lib.engine.service.ServiceStarter;
import lib.engine.ui.setup.AppSettings;
import lib.engine.ui.setup.SetupState;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class PubSubNotificationReceiver extends BroadcastReceiver
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PubSubNotificationReceiver.class.getSimpleName());

    @Inject
    public SetupState setupState;

    @Inject
    public PreferenceStore preferences;

    @Inject
    public AppSettings scheduler;

    @Inject
    public SessionStore sessionStore;

    /**
     * Puts the action under refresh_extra, the key the service switches on, and attaches the SOC
     * list only for SOC changes carrying a List; the cast assumes an ArrayList of strings, which
     * onReceive supplies.
     */
    public final void sendLicenseChange(Context context, String action, Object extraData)
    {
        LOG.warn("Pubsub: Licensing change: {}", action);
        Intent serviceRequest = new Intent(context, PubSubLicenseRefreshService.class);
        serviceRequest.putExtra("refresh_extra", action);
        if (action.equals("com.evdaro.ms.services.action.SOC_CHANGE") && extraData != null && extraData instanceof List)
        {
            serviceRequest.putStringArrayListExtra("addedSOCList", (ArrayList<String>)extraData);
        }
        ServiceStarter.start(context, serviceRequest, scheduler, sessionStore, false);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        LOG.warn("PubSub: receiving intent: {} data: {}",
                action, intent.getStringExtra("data"));

        // Injection runs on every broadcast because a receiver instance may be new for each
        // delivery, and preferences must be set before the license check below.
        AppComponent appGraph = (AppComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getComponent();
        appGraph.inject(this);

        // While licensed, no broadcast reaches the service, so SOC, device, account and plan
        // notices are all ignored.
        if (LicenseUtils.isLicensed(preferences, null))
        {
            LOG.warn("PubSub: already licensed, ignore pubsub msg");
            return;
        }

        switch (action) {
            case "com.evdaro.ms.services.action.DEVICE_CHANGE":
                LOG.warn("PubSub: Device change");
                sendLicenseChange(context, action, null);
                break;
            case "com.evdaro.ms.services.action.SOC_CHANGE":
                LOG.warn("pubsub: handleSocNotfiication");
                // TODO Determine if "deleted" is possible and adjust code accordingly
                String actionType = intent.getStringExtra("actionType");
                if (actionType != null && actionType.equals("added"))
                {
                    LOG.warn("pubsub: SOC action added");
                    String data = intent.getStringExtra("data");

                    ArrayList<String> socActions = new ArrayList<>();
                    try
                    {
                        // Expected shape: {"addedSOCList":[{"soc":"X"},{"soc":"Y"}]} yields the
                        // list [X, Y].
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray socArray = jsonObject.getJSONArray("addedSOCList");
                        for (int i = 0; i < socArray.length(); i++)
                        {
                            JSONObject actionObject = socArray.getJSONObject(i);
                            String socCode = actionObject.getString("soc");
                            if (socCode != null)
                            {
                                LOG.warn("pubsub: soc code in list: {}", socCode);
                                socActions.add(socCode);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // Codes parsed before the error are kept; for example, if the second entry
                        // has no soc field, getString throws and only the first code is forwarded.
                        LOG.warn("pubsub: unable to parse soc msg: {}", data);
                    }
                    // An empty list, from an empty array or a failure on the first entry, sends
                    // nothing to the service.
                    if (!socActions.isEmpty())
                    {
                        sendLicenseChange(context, "com.evdaro.ms.services.action.SOC_CHANGE", socActions);
                    }
                }
                else
                {
                    LOG.warn("pubsub: SOC action not needed: {}", actionType);
                }
                break;
            // Account and plan changes are forwarded the same way, with no extra data.
            case "com.evdaro.ms.services.action.ACCOUNT_CHANGE":
                LOG.warn("PubSub: Plan change");
                sendLicenseChange(context, action, null);
                break;
            case "com.evdaro.ms.services.action.PLAN_CHANGE":
                LOG.warn("PubSub: Plan change");
                sendLicenseChange(context, action, null);
                break;
            default:
                LOG.warn("pubsub: action unknown: {}", action);
        }
    }
}
