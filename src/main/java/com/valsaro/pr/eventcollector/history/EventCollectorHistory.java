/*
 * Records a debug history of the event collector's inserts, removals, sends and scheduling. Each
 * entry is a JSON object written to a text file in the app's external cache directory.
 * setIsDebugEnabled switches the shared static state: turning it on builds the Gson instance with
 * the custom serializer, sets loggingEnabled and finds or creates the file, and turning it off
 * deletes the file. Each logging method returns at once while debugEnabled is false. Otherwise it
 * builds an EventCollectoryHistoryItem, serializes it and appends it under writeLock, and each
 * list variant calls its single-event variant once per element. gson stays null until the first
 * enabling call.
 */
package com.valsaro.pr.eventcollector.history;

import android.content.Context;

import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.models.EventReference;
import com.valsaro.pr.eventcollector.utils.CsdkLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Event collector debug and history class.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public final class EventCollectorHistory {

    // A boxed flag, compared with equals in setIsDebugEnabled. It is volatile so that logging
    // threads see a switch without taking writeLock.
    public static volatile Boolean debugEnabled = false;
    // Held by every logging method around building and appending one entry, so lines from
    // concurrent calls do not interleave. appendLine itself does not take it.
    public static final ReentrantLock writeLock = new ReentrantLock();

    public static Gson gson;
    public static File logFile;
    // Set to true when debugging turns on and never set back to false in this class. The logging
    // methods check it in addition to debugEnabled.
    public static boolean loggingEnabled;

    // Writes the line followed by a comma and a newline, so the file holds a comma-separated run
    // of JSON objects. It returns silently for a null file, a null or empty line, or a file that
    // cannot be written.
    public static void appendLine(File file, String line) {
        if (file == null) return;
        if (android.text.TextUtils.isEmpty(line)) return;
        try {
            if (!file.canWrite()) return;
            file.createNewFile();
            // FileWriter in append mode keeps earlier entries. Closing in finally flushes the
            // 8192-character buffer and releases the file even if a write throws.
            Writer fr = new BufferedWriter(new FileWriter(file, true), 8192);
            try {
                fr.write(line);
                fr.write(",\n");
            } finally {
                fr.close();
            }
        } catch (IOException e) {
            // Write failures of the history file are ignored.
        }
    }

    /**
     * Set debug state. When switched on, history entries are appended to a log file in the
     * external cache directory. When switched off, that log file is deleted.
     */
    public static void setIsDebugEnabled(Boolean isDebugEnabled) {

        // Only a change from false to true counts as rising. Only a call with false takes the
        // else branch and deletes the log file.
        boolean rising = (!debugEnabled.equals(isDebugEnabled))
            && isDebugEnabled;

        // Every call except a rising one stores the new value at once. When turning off, this
        // stops new entries before the file is deleted.
        if (!rising) debugEnabled = isDebugEnabled;

        if (rising) {
            // The adapter registered below fixes the JSON layout of history items.
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            builder.registerTypeAdapter(EventCollectoryHistoryItem.class, historyAdapter);
            gson = builder.create();
            loggingEnabled = true;
            // The volatile write comes after gson and loggingEnabled are set, so a logging thread
            // that reads true also sees the Gson instance.
            debugEnabled = isDebugEnabled;

            Context ctx = ConnectionSdk.getContext();
            if (ctx == null) {
                CsdkLog.e("Context not set!");
                // Without a context, debugging stays on but logFile keeps its earlier value. If
                // that value is null, appendLine drops every line.
                return;
            } else {
                logFile = new File(ctx.getExternalCacheDir(), "event_collector_history.txt");
                if (!(logFile.exists())) {
                    try {
                        boolean fileCreated = logFile.createNewFile();
                        CsdkLog.d("Event collector history log creation result: " + fileCreated);
                    } catch (IOException e) {
                        CsdkLog.e("Cannot create CSDK event collector history log file: " + e.getLocalizedMessage());
                        // If creation fails, debugging stays on with logFile set. appendLine's
                        // canWrite check then drops each line, because the file does not exist.
                        return;
                    }
                }
                if (!logFile.canWrite())
                    CsdkLog.e("Cannot write to CSDK event collector history log file");
            }
        } else if (!isDebugEnabled) {
            // Turning off resolves the same path as turning on. Deleting the file means the next
            // enable starts an empty history.
            Context ctx = ConnectionSdk.getContext();
            if (ctx == null) {
                CsdkLog.e("Context not set!");
            } else {
                logFile = new File(ctx.getExternalCacheDir(), "event_collector_history.txt");
                if (logFile.exists()) {
                    try {
                        // File.delete reports failure by returning false rather than by throwing,
                        // so the catch only handles runtime exceptions such as SecurityException.
                        logFile.delete();
                        CsdkLog.d("Deleted file: event_collector_history.txt");
                    } catch (Exception e) {
                        CsdkLog.e("Failed to delete file: event_collector_history.txt");
                    }
                }
            }
        }

    }

    /**
     * Insert log. This logs every time an event is inserted into the
     * internal database (one event at the time).
     */
    public static void insert (EventReference event, long newEventRefId) {

        // The flag is checked before locking, so disabled debugging costs no lock. The id comes
        // from newEventRefId rather than event.id, and the data field holds the event's JSON text.
        if (!debugEnabled) return;

        writeLock.lock();
        try {
            EventCollectoryHistoryItem item = new EventCollectoryHistoryItem();
            item.setAction("Insert");
            item.setName(event.eventName);
            item.setTimestamp(event.insertTime);
            item.setData(event.jsonStr);
            item.setId(newEventRefId);
            // Serialization happens inside the lock and uses the shared gson built by
            // setIsDebugEnabled.
            String line = gson.toJson(item);
            if (loggingEnabled)
                appendLine(logFile, line);
        } finally {
            writeLock.unlock();
        }
    }

    public static class SendResult {
        public SendResult (int code, String message) {

        }
    }

    // Writes the five fields under fixed keys in a fixed order, for example
    // {"id":7,"timestamp":...,"action":"Insert","name":...,"data":...}.
    public static final JsonSerializer<EventCollectoryHistoryItem> historyAdapter = new JsonSerializer<EventCollectoryHistoryItem>() {
        @Override
        public JsonElement serialize(EventCollectoryHistoryItem item, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("id", item.getId());
            result.addProperty("timestamp", item.getTimestamp());
            result.addProperty("action", item.getAction());
            result.addProperty("name", item.getName());
            result.addProperty("data", item.getData());
            return result;
        }
    };

    /**
     * Removed from the database log. This logs multiple events as they are removed from the database.
     */
    public static void remove (List<EventReference> event, long removeTime, String removeReason) {

        // The flag is checked once here, and then each element checks it again and takes the lock
        // separately. Entries from other threads can therefore fall between the elements of one
        // batch.
        if (!debugEnabled) return;

        for (EventReference e : event) {
            remove(e, removeTime, removeReason);
        }
    }

    /**
     * Removed from the database log. This logs one event which has been removed from the database.
     */
    public static void remove (EventReference event, long removeTime, String removeReason) {

        // For removals, the timestamp is the removal time, and the data field holds the reason
        // instead of the event JSON.
        if (!debugEnabled) return;

        writeLock.lock();
        try {
            EventCollectoryHistoryItem item = new EventCollectoryHistoryItem();
            item.setAction("Remove");
            item.setName(event.eventName);
            item.setTimestamp(removeTime);
            item.setData(removeReason);
            item.setId(event.id);
            String line = gson.toJson(item);
            if (loggingEnabled)
                appendLine(logFile, line);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sending start log. This marks the start of sending multiple events.
     */
    public static void sendStart(List<EventReference> events, long sendStartedAt, String requestId) {

        if (!debugEnabled) return;

        // All entries of one batch carry the same start time and request id, which lets them be
        // matched with each other.
        for (EventReference e : events) {
            sendStart(e, sendStartedAt, requestId);
        }
    }

    /**
     * Sending start log. This marks the start of sending the event.
     */
    public static void sendStart (EventReference event, long sendStartedAt, String requestId) {

        // The flag is checked before locking, so disabled debugging costs no lock.
        if (!debugEnabled) return;

        writeLock.lock();
        try {
            EventCollectoryHistoryItem item = new EventCollectoryHistoryItem();
            item.setAction("Send_Start");
            item.setName(event.eventName);
            item.setTimestamp(sendStartedAt);
            item.setData(requestId);
            item.setId(event.id);
            String line = gson.toJson(item);
            if (loggingEnabled)
                appendLine(logFile, line);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sending complete log. This marks the end of sending the events.
     */
    public static void sendComplete (List<EventReference> events, int statusCode, String message, long completedAt) {

        if (!debugEnabled) return;

        for (EventReference e : events) {
            sendComplete(e, statusCode, message, completedAt);
        }
    }

    /**
     * Sending complete log. This marks the end of sending the event.
     */
    public static void sendComplete(EventReference event, int statusCode, String message, long completedAt) {

        if (!debugEnabled) return;

        writeLock.lock();
        try {
            EventCollectoryHistoryItem item = new EventCollectoryHistoryItem();
            item.setAction("Send_Complete");
            item.setName(event.eventName);
            item.setTimestamp(completedAt);
            item.setId(event.id);
            SendResult recordData = new SendResult(statusCode, message);
            // The result is serialized to a JSON string first and stored as the data text, so it
            // appears escaped as a string inside the outer object.
            item.setData(gson.toJson(recordData));
            String line = gson.toJson(item);
            if (loggingEnabled)
                appendLine(logFile, line);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Logs the time the next send of events is scheduled for.
     */
    public static void schedule (long scheduledToTime) {

        if (!debugEnabled) return;

        writeLock.lock();
        try {
            EventCollectoryHistoryItem item = new EventCollectoryHistoryItem();
            item.setAction("Next_Send_Time");
            item.setName("Scheduler");
            // Scheduler entries use id -1 and the time at which the call was logged. The planned
            // time goes into data as a decimal string, so scheduledToTime 90000 becomes "90000".
            item.setTimestamp(System.currentTimeMillis());
            item.setId(-1L);
            item.setData(Long.toString(scheduledToTime));
            String line = gson.toJson(item);
            if (loggingEnabled)
                appendLine(logFile, line);
        } finally {
            writeLock.unlock();
        }
    }
}
