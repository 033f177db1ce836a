package com.valsaro.pr.analyticssdk.sdk.event;

import android.content.Context;

import com.google.gson.JsonObject;
import com.valsaro.pr.analyticssdk.sdk.activationid.ActivationId;
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId;
import com.valsaro.pr.analyticssdk.utils.AnalyticsSdkLog;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.connectionsdk.sdk.IOManager;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.history.EventCollectorHistory;
import com.valsaro.pr.eventcollector.models.EventReference;

/**
 * Entry of the analytics SDK: initialize binds it to the connection SDK, whose event collector
 * database keeps every recorded event until it is sent. Events recorded before initialize, or
 * while the connection SDK drops events, are only logged.
 */
public final class TmoAnalyticsSdk {
    /** Filter under which analytics events are stored in the event collector. */
    public static final String EVENT_FILTER = "analytics";

    private static volatile boolean initialized = false;

    private TmoAnalyticsSdk() {
    }

    public static synchronized void initialize(Context context) {
        ConnectionSdk.initializeSdk(context);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Stamps the event with the current trace id, activation id and time, and stores it in the
     * event collector on the SDK's I/O thread.
     */
    public static void recordEvent(String eventName, JsonObject event) {
        event.addProperty("event_name", eventName);
        event.addProperty("trace_id", String.valueOf(TraceId.getInstance().getTraceId()));
        event.addProperty("activation_id", String.valueOf(ActivationId.getInstance().getActivationUuid()));
        event.addProperty("event_time", System.currentTimeMillis());
        AnalyticsSdkLog.d("event " + eventName + ": " + event);
        if (!initialized || ConnectionSdk.isDroppingEvents()) {
            return;
        }
        final EventReference reference = new EventReference();
        reference.eventName = eventName;
        reference.filter = EVENT_FILTER;
        reference.hasEnvelope = 0;
        reference.jsonStr = event.toString();
        final Context context = ConnectionSdk.getContext();
        IOManager.getInstance().submit(() -> {
            long id = EventCollector.getEventCollector(context).getEventDao().insertEvent(reference);
            EventCollectorHistory.insert(reference, id);
        });
    }
}
