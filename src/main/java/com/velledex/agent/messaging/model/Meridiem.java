package com.velledex.agent.messaging.model;

/**
 * Morning or afternoon half of a 12-hour clock (TimeOfDay).
 */
public enum Meridiem {
    AM, PM
}
