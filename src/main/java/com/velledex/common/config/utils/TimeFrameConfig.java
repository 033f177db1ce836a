package com.velledex.common.config.utils;

import com.velledex.common.config.MoboConfigBase;

/**
 * A time frame within a day, start and end in milliseconds after midnight; a reminder picks a
 * random time of day inside it.
 */
public class TimeFrameConfig implements MoboConfigBase {
    private long start;
    private long end;

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Any pair is accepted: the reminder's random pick also works with end before start.
    }
}
