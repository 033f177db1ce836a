package com.valsaro.pr.connectionsdk.sdk;

import com.google.gson.JsonObject;
import com.valsaro.pr.eventcollector.models.EventReference;

import java.util.concurrent.Callable;

/**
 * Records the end of an app session (the app went to the background) for a component, with the
 * end code and the session's length in milliseconds.
 */
public final class CreateEndEventCallable implements Callable<EventReference> {
    private final String componentName;
    private final int code;
    private final String sessionId;
    private final long durationMillis;

    public CreateEndEventCallable(String componentName, int code, String sessionId, long durationMillis) {
        this.componentName = componentName;
        this.code = code;
        this.sessionId = sessionId;
        this.durationMillis = durationMillis;
    }

    @Override
    public EventReference call() {
        JsonObject event = new JsonObject();
        event.addProperty("component", componentName);
        event.addProperty("code", code);
        event.addProperty("session_id", sessionId);
        event.addProperty("duration", durationMillis);
        return SessionEvents.store("session_end", event);
    }
}
