package com.valsaro.pr.analyticssdk.sdk.event.schemabuilders;

import com.google.gson.JsonObject;
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk;

import java.util.UUID;

/**
 * Builders of the SDK's analytics events (logins, page views, clicks, alerts, app foreground and
 * background). Each factory names the event and fills its fields; the chained setters add
 * optional fields, and build() records the event through {@link TmoAnalyticsSdk}.
 */
public final class TmoAnalytics {

    private TmoAnalytics() {
    }

    public static EventBuilder userLoginAttempt(String loginMethod, String loginType) {
        return new EventBuilder("user_login_attempt")
                .put("login_method", loginMethod)
                .put("login_type", loginType);
    }

    public static EventBuilder userLoginOutcome(String loginMethod, String loginType, boolean success) {
        return new EventBuilder("user_login_outcome")
                .put("login_method", loginMethod)
                .put("login_type", loginType)
                .put("login_success", success);
    }

    /** duration: how long the login took, in milliseconds. */
    public static EventBuilder userLoginOutcome(String loginMethod, String loginType, boolean success, long duration) {
        return userLoginOutcome(loginMethod, loginType, success).put("login_duration", duration);
    }

    public static EventBuilder pageViewStart(String pageType, String pageName) {
        return pageEvent("page_view_start", pageType, pageName);
    }

    public static EventBuilder pageViewStop(String pageType, String pageName) {
        return pageEvent("page_view_stop", pageType, pageName);
    }

    /** The page view in the form the Adobe reporting expects. */
    public static EventBuilder pageViewAdobe(String pageType, String pageName) {
        return pageEvent("page_view_adobe", pageType, pageName);
    }

    public static EventBuilder activityLaunch(String activityName) {
        return new EventBuilder("activity_launch").put("activity_name", activityName);
    }

    public static EventBuilder activityDestroy(String activityName) {
        return new EventBuilder("activity_destroy").put("activity_name", activityName);
    }

    public static EventBuilder buttonClickEvent(String buttonName, String pageType, String pageName) {
        return pageEvent("button_click", pageType, pageName).put("button_name", buttonName);
    }

    public static EventBuilder iconClickEvent(String iconName, String pageType, String pageName) {
        return pageEvent("icon_click", pageType, pageName).put("icon_name", iconName);
    }

    public static EventBuilder switchClickEvent(String switchType, String switchName, String pageType, boolean isOn, String pageName) {
        return pageEvent("switch_click", pageType, pageName)
                .put("switch_type", switchType)
                .put("switch_name", switchName)
                .put("switch_on", isOn);
    }

    public static EventBuilder cardClickEvent(String pageType, String pageName) {
        return pageEvent("card_click", pageType, pageName);
    }

    public static EventBuilder alertView(String alertType) {
        return new EventBuilder("alert_view").put("alert_type", alertType);
    }

    public static EventBuilder alertClickEvent(String alertTitle, String buttonName, String pageType, String pageName) {
        return pageEvent("alert_click", pageType, pageName)
                .put("alert_title", alertTitle)
                .put("button_name", buttonName);
    }

    public static EventBuilder notificationClickEvent(String notificationTitle) {
        return new EventBuilder("notification_click").put("notification_title", notificationTitle);
    }

    /** firstLaunch: the first foreground start of this process. */
    public static EventBuilder foregroundStartEvent(UUID instanceId, boolean firstLaunch) {
        return new EventBuilder("foreground_start")
                .put("instance_id", String.valueOf(instanceId))
                .put("first_launch", firstLaunch);
    }

    public static EventBuilder foregroundStopEvent(UUID instanceId) {
        return new EventBuilder("foreground_stop").put("instance_id", String.valueOf(instanceId));
    }

    private static EventBuilder pageEvent(String eventName, String pageType, String pageName) {
        return new EventBuilder(eventName).put("page_type", pageType).put("page_name", pageName);
    }

    /** One analytics event being filled; build() records it. */
    public static final class EventBuilder {
        private final String eventName;
        private final JsonObject fields = new JsonObject();

        EventBuilder(String eventName) {
            this.eventName = eventName;
        }

        EventBuilder put(String key, String value) {
            if (value != null) {
                fields.addProperty(key, value);
            }
            return this;
        }

        EventBuilder put(String key, boolean value) {
            fields.addProperty(key, value);
            return this;
        }

        EventBuilder put(String key, long value) {
            fields.addProperty(key, value);
            return this;
        }

        public EventBuilder componentId(String componentId) {
            return put("component_id", componentId);
        }

        public EventBuilder setLoginFailReason(String reason) {
            return put("login_fail_reason", reason);
        }

        public EventBuilder pageDestination(String pageDestination) {
            return put("page_destination", pageDestination);
        }

        public EventBuilder urlDestination(String urlDestination) {
            return put("url_destination", urlDestination);
        }

        public EventBuilder iconId(String iconId) {
            return put("icon_id", iconId);
        }

        public EventBuilder action(String action) {
            return put("action", action);
        }

        public EventBuilder controlName(String controlName) {
            return put("control_name", controlName);
        }

        public EventBuilder alertMessage(String alertMessage) {
            return put("alert_message", alertMessage);
        }

        public EventBuilder setAlertTitle(String alertTitle) {
            return put("alert_title", alertTitle);
        }

        public EventBuilder setPageId(String pageId) {
            return put("page_id", pageId);
        }

        public EventBuilder cardId(String cardId) {
            return put("card_id", cardId);
        }

        public EventBuilder cardRenderUuid(String cardRenderUuid) {
            return put("card_render_uuid", cardRenderUuid);
        }

        public EventBuilder variantId(String variantId) {
            return put("variant_id", variantId);
        }

        public EventBuilder notificationBody(String notificationBody) {
            return put("notification_body", notificationBody);
        }

        public EventBuilder notificationDestination(String notificationDestination) {
            return put("notification_destination", notificationDestination);
        }

        /** Records the event; returns its fields as recorded. */
        public JsonObject build() {
            TmoAnalyticsSdk.recordEvent(eventName, fields);
            return fields;
        }
    }
}
