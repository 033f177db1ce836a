/*
 * Builds one JSON request body from a batch of events: envelope fields for client version, device
 * and timestamp, plus an "events" array of each event's payload. The static envelope is discarded
 * after every call.
 */
package com.valsaro.pr.eventcollector.utils;

import android.os.Build;

import com.valsaro.myaccount.events.pojos.collector.bundle.ClientSideRequestBundleEnvelope;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.models.EventReference;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

public class D3Signer {
    public static ClientSideRequestBundleEnvelope cachedEnvelope;

    public static String createEnvelopeForEvents(final Gson objectMapper, final ArrayList<EventReference> events) {
        if (cachedEnvelope == null) {
            cachedEnvelope = (ClientSideRequestBundleEnvelope) new ClientSideRequestBundleEnvelope()
                    .withClientVersion(ConnectionSdk.getApplicationVersionName());
        }
        cachedEnvelope.setDeviceId(Build.DEVICE);
        final JsonArray list = new JsonArray(events.size());
        for (EventReference event : events) {
            // Parsing rather than adding the raw string nests each payload as JSON instead of as
            // an escaped string.
            list.add(objectMapper.fromJson(event.jsonStr, JsonElement.class));
        }
        cachedEnvelope.withTimestamp(new Date());
        JsonObject jo = objectMapper.toJsonTree(cachedEnvelope).getAsJsonObject();
        // Added to the tree after serialization; JsonObject.add replaces any existing "events"
        // member.
        jo.add("events", list);
        final String s = objectMapper.toJson(jo);
        cachedEnvelope = null;
        return s;
    }
}
