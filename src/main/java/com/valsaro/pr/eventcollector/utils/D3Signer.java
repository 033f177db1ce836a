package com.valsaro.pr.eventcollector.utils;

import android.os.Build;

import com.valsaro.myaccount.events.pojos.collector.bundle.ClientSideRequestBundleEnvelope;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.models.EventReference;

import f.c.d.i_2;
import f.c.d.l_2;
import f.c.d.o_2;
import f.c.d.q_2;

import java.util.ArrayList;
import java.util.Date;

public class D3Signer {
    public static ClientSideRequestBundleEnvelope cachedEnvelope;

    /**
     * Each event's jsonStr is parsed and attached under "events"; an empty list still yields an
     * envelope with an empty events entry.
     */
    public static String createEnvelopeForEvents(final i_2 objectMapper, final ArrayList<EventReference> events) {
        if (cachedEnvelope == null) {
            cachedEnvelope = (ClientSideRequestBundleEnvelope) new ClientSideRequestBundleEnvelope()
                    .withClientVersion(ConnectionSdk.getApplicationVersionName());
        }
        cachedEnvelope.setDeviceId(Build.DEVICE);
        final l_2 list = new l_2(events.size());
        for (EventReference event : events) {
            list.n(objectMapper.d(event.jsonStr, o_2.class));
        }
        // Timestamped at serialization time, not at the events' insert times.
        cachedEnvelope.withTimestamp(new Date());
        q_2 jo = objectMapper.m(cachedEnvelope).i();
        jo.a.put("events", list);
        final String s = objectMapper.i(jo);
        // Cleared so the next call builds a fresh envelope instead of reusing this one.
        cachedEnvelope = null;
        return s;
    }
}
