package com.velledex.agent.messaging.model;

/**
 * A day of the week of a sync schedule; stored and read by name (Day.valueOf).
 */
public enum Day {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
