package com.valsaro.pr.connectionsdk.sdk;

import android.content.Context;

import com.google.gson.JsonObject;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.history.EventCollectorHistory;
import com.valsaro.pr.eventcollector.models.EventReference;

/**
 * Stores the app session's start and end events (observability events) in the event collector,
 * on the SDK's I/O thread; nothing is stored while the SDK drops events or has no context.
 */
final class SessionEvents {
    static final String FILTER = "observability_session";

    private SessionEvents() {
    }

    static EventReference store(String eventName, JsonObject event) {
        event.addProperty("event_name", eventName);
        event.addProperty("launch_id", ConnectionSdk.traceId);
        event.addProperty("event_time", System.currentTimeMillis());
        final EventReference reference = new EventReference();
        reference.eventName = eventName;
        reference.filter = FILTER;
        reference.hasEnvelope = 0;
        reference.jsonStr = event.toString();
        final Context context = ConnectionSdk.getContext();
        if (context == null || ConnectionSdk.isDroppingEvents()) {
            return reference;
        }
        IOManager.getInstance().submit(() -> {
            long id = EventCollector.getEventCollector(context).getEventDao().insertEvent(reference);
            EventCollectorHistory.insert(reference, id);
        });
        return reference;
    }
}
