package com.valsaro.pr.connectionsdk.sdk;

import com.google.gson.JsonObject;
import com.valsaro.pr.eventcollector.models.EventReference;

import java.util.concurrent.Callable;

/**
 * Records the start of an app session (the app came to the foreground) for a component.
 */
public final class CreateStartEventCallable implements Callable<EventReference> {
    private final String componentName;
    private final String sessionId;

    public CreateStartEventCallable(String componentName, String sessionId) {
        this.componentName = componentName;
        this.sessionId = sessionId;
    }

    @Override
    public EventReference call() {
        JsonObject event = new JsonObject();
        event.addProperty("component", componentName);
        event.addProperty("session_id", sessionId);
        return SessionEvents.store("session_start", event);
    }
}
