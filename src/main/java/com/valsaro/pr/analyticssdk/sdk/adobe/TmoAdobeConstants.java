package com.valsaro.pr.analyticssdk.sdk.adobe;

import androidx.annotation.IntDef;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.typeadapters.UtcDateTypeAdapter;
import com.valsaro.myaccount.events.pojos.collector.event.ClientSideEvent;
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk;
import com.valsaro.pr.analyticssdk.utils.AnalyticsSdkLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class containing Adobe Client SDK constants.
 */
@SuppressWarnings ( "deprecation" )
public class TmoAdobeConstants {

    public static final int OPT_IN = 0;
    public static final int OPT_OUT = 1;
    public static final int UNKNOWN = 2;

    /**
     * Mobile Privacy.
     */
    @IntDef ( {OPT_IN, OPT_OUT, UNKNOWN} )
    @Retention ( RetentionPolicy.SOURCE )
    public @interface TmoAdobeMobilePrivacy {

    }

    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int DEBUG = 2;
    public static final int VERBOSE = 3;

    /**
     * Values 0 - Error, 1 - Warning, 2 - Debugging, 3 - Verbose.
     */
    @IntDef ( {ERROR, WARNING, DEBUG, VERBOSE} )
    @Retention ( RetentionPolicy.SOURCE )
    public @interface TmoAdobeLoggingMode {

    }

    public static final String TMOID_PREFIX = "event_device_data.tmoid";

    public static final String EVENT_PREFIX = "adobe_app_event";

    // Adobe configuration ids per environment
    public static final String PRODUCTION_APP_ID =
        "YOUR_ADOBE_PRODUCTION_APP_ID";
    public static final String DEVELOPMENT_APP_ID =
        "YOUR_ADOBE_DEVELOPMENT_APP_ID";
    public static final String STAGING_APP_ID =
        "YOUR_ADOBE_STAGING_APP_ID";

    /**
     * Converts a json array to a flat map with String/String key/values. Note
     * this is recursive
     * Rules governing the use of this:
     * For objects, extend the name with a period after the end of the current name to create a new name. Objects delimit their elements
     * like so: "parent.child". For arrays, append the index in brackets to the end of the current name to create a
     * new name.  Arrays delimit their elements like so: "parent.array[0]"
     *
     * @param currentName The current name
     * @param arrayNode   The current array
     * @param map         The current map
     */
    private static void convertJsonArrayToMap(String currentName, JsonArray arrayNode, Map<String, String> map) {
        // The index counts only arrays, objects and primitives; a JSON null is skipped and takes
        // no index, so "a[0]" and "a[1]" can be non-adjacent items in the source.
        int index = 0;

        for (JsonElement tempNode : arrayNode) {

            if (tempNode instanceof JsonArray) {
                // Nested arrays give keys like "parent[0][1]".
                convertJsonArrayToMap(String.format("%s[%d]", currentName, index++), (JsonArray) tempNode, map);
            } else if (tempNode instanceof JsonObject) {
                convertJsonObjectToMap(String.format("%s[%d]", currentName, index++), (JsonObject) tempNode, map);
            } else if (tempNode instanceof JsonPrimitive) {
                map.put(String.format("%s[%d]", currentName, index++), tempNode.getAsString());
            }
        }
    }

    /**
     * Converts a json object to a flat map with String/String key/values. Note
     * this is recursive.
     * Rules governing the use of this:
     * For objects, extend the name with a period after the end of the current name to create a new name. Objects delimit their elements
     * like so: "parent.child". For arrays, append the index in brackets to the end of the current name to create a
     * new name.  Arrays delimit their elements like so: "parent.array[0]"
     * Primitive members whose name contains "page_name" are left out.
     *
     * @param currentName The current name
     * @param jsonObject  The current object
     * @param map         The current map
     */
    private static void convertJsonObjectToMap(String currentName, JsonObject jsonObject, Map<String, String> map) {
        for (String memberName : jsonObject.keySet()) {

            JsonElement tempNode = jsonObject.get(memberName);

            if (tempNode instanceof JsonArray) {
                convertJsonArrayToMap(String.format("%s.%s", currentName, memberName), (JsonArray) tempNode, map);
            } else if (tempNode instanceof JsonObject) {
                convertJsonObjectToMap(String.format("%s.%s", currentName, memberName), (JsonObject) tempNode, map);
            } else if (tempNode instanceof JsonPrimitive) {
                String value = tempNode.getAsString();
                // The filter applies only to primitive members; a nested object or array named
                // "page_name" is still flattened.
                if (!memberName.contains("page_name")) {
                    // Keys are never checked for clashes, so a later member with the same
                    // flattened key overwrites an earlier one.
                    map.put(String.format("%s.%s", currentName, memberName), value);
                }
            }
        }
    }

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new UtcDateTypeAdapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create();

    public static Map<String, String> flattenEventToAdobeFormat(ClientSideEvent event) {

        Map<String, String> map = new HashMap<>();
        if (event != null) {
            JsonElement jsonNode = gson.toJsonTree(event);

            if (jsonNode != null && (jsonNode instanceof JsonObject || jsonNode instanceof JsonArray)) {
                // The id is added only when both the id and an access token are present; an array
                // root never gets it.
                if (TmoAnalyticsSdk.getTmoidString() != null && TmoAnalyticsSdk.getAccessToken() != null) {
                    if (jsonNode instanceof JsonObject) {
                        JsonObject jsonObject = (JsonObject) jsonNode;
                        // The property name holds a period, so it flattens to
                        // "adobe_app_event.event_device_data.tmoid", the same key a nested object
                        // would give.
                        jsonObject.add(TmoAdobeConstants.TMOID_PREFIX, new JsonPrimitive(TmoAnalyticsSdk.getTmoidString()));
                    }
                }

                if (jsonNode instanceof JsonObject) {
                    convertJsonObjectToMap(TmoAdobeConstants.EVENT_PREFIX, (JsonObject) jsonNode, map);
                } else if (jsonNode instanceof JsonArray) {
                    convertJsonArrayToMap(TmoAdobeConstants.EVENT_PREFIX, (JsonArray) jsonNode, map);
                }
            }
        }

        return map;
    }
    
    public static Map<String, String> flattenJsonStringEventToAdobeFormat(String event_string) {

        Map<String, String> map = new HashMap<>();
        if (event_string != null) {
            // Malformed JSON makes Gson throw instead of returning an empty map; a JSON null or a
            // bare primitive gives an empty map.
            JsonElement jsonNode = gson.fromJson(event_string, JsonElement.class);

            if (jsonNode != null && (jsonNode instanceof JsonObject || jsonNode instanceof JsonArray)) {
                if (TmoAnalyticsSdk.getTmoidString() != null && TmoAnalyticsSdk.getAccessToken() != null) {
                    if (jsonNode instanceof JsonObject) {
                        JsonObject jsonObject = (JsonObject) jsonNode;
                        jsonObject.add(TmoAdobeConstants.TMOID_PREFIX, new JsonPrimitive(TmoAnalyticsSdk.getTmoidString()));
                    }
                }

                if (jsonNode instanceof JsonObject) {
                    convertJsonObjectToMap(TmoAdobeConstants.EVENT_PREFIX, (JsonObject) jsonNode, map);
                } else if (jsonNode instanceof JsonArray) {
                    convertJsonArrayToMap(TmoAdobeConstants.EVENT_PREFIX, (JsonArray) jsonNode, map);
                }
            }
        }

        return map;
    }

    public static void printAdobeEvent(String eventName, Map<String, String> map) {
        if (map != null) {
            AnalyticsSdkLog.d(String.format("AdobeLog: Sending event: %s to Adobe. {", eventName));
            for (String key : map.keySet()) {
                // the access token is not written to the log
                AnalyticsSdkLog.d(String.format("AdobeLog: %s - %s", key, key.endsWith("accessToken") ? "****" : map.get(key)));
            }
            AnalyticsSdkLog.d("\nAdobeLog: }");
        }
    }
}
