package com.velledex.common.config;

/**
 * Configuration Item For Repeat Element.
 * Represents repeat configuration.
 */
public class RepeatConfig implements MoboConfigBase {

    /**
     * Both values start at zero, and validate accepts any value, including negative ones.
     */
    private int interval = 0;// Interval Of Repeats
    private int repeatCount = 0 ;// Repeat Count

    public int getInterval() {
        return interval;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }
}
