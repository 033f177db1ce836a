/*
 * Holds one collected event's JSON payload with its name, filter and bookkeeping fields, stamped
 * at creation and printable in readable form.
 */
package com.valsaro.pr.eventcollector.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventReference {
    public int id;
    public int hasEnvelope;
    public long insertTime;
    public String eventName;
    public String filter;
    public String jsonStr;

    public EventReference() {
        // Epoch milliseconds at construction; the public field can be overwritten afterwards.
        insertTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Uses the default time zone; Locale.US fixes formatting symbols whatever the device
        // locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return "EventReference{" +
                "id=" + id +
                ", hasEnvelope=" + hasEnvelope +
                ", insertTime=" + format.format(new Date(insertTime)) +
                ", eventName='" + eventName + '\'' +
                ", filter='" + filter + '\'' +
                ", jsonStr='" + jsonStr + '\'' +
                '}';
    }
}
