package com.valsaro.pushhandlersdk.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The push payload's authentication type string mapped to NotificationType. */
public class NotificationTypeTest {

    @Test
    public void knownTypesMapAndOthersFallBackTo1FA() {
        assertEquals(NotificationType.TYPE_2FA, NotificationTypeKt.toNotificationType("2FA"));
        assertEquals(NotificationType.TYPE_ANY, NotificationTypeKt.toNotificationType("ANY"));
        assertEquals(NotificationType.TYPE_1FA, NotificationTypeKt.toNotificationType("2fa"));
    }
}
