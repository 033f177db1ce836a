/*
 * Holds a set of int request counters, split by wifi and mobile and by outcome, together with a
 * sequence number, a label, a version and nullable start, end and timestamp values. Set methods
 * overwrite a counter with no check, while adjust methods add a signed delta and first require the
 * result to be non-negative through Preconditions2.check. getHitTotal and getFailureTotal each add
 * up three counters on every call.
 */
package app.netstats;

import app.core.Preconditions2;

public class RequestCounters {

    /**
     * Stored as a primitive long that defaults to 0, yet read and written as Long, so getSequence
     * boxes it and setSequence unboxes its argument.
     */
    public long sequence = 0L;

    public int wifiCount = 0;

    public int mobileCount = 0;

    public int cacheHitCount = 0;

    public int blockedCount = 0;

    public int throttledCount = 0;

    public int redirectCount = 0;

    public int compressedCount = 0;

    public int errorCount = 0;

    /**
     * Null until setStartTime runs; getStartTime then returns null, so a caller that unboxes it
     * must check first.
     */
    public Long startTime;

    public Long endTime;

    public Long timestamp;

    public String label;

    public int version = 0;

    public void setCacheHitCount(int count) {
        this.cacheHitCount = count;
    }

    public void setWifiCount(int count) {
        this.wifiCount = count;
    }

    public void setCompressedCount(int count) {
        this.compressedCount = count;
    }

    public void setThrottledCount(int count) {
        this.throttledCount = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBlockedCount(int count) {
        this.blockedCount = count;
    }

    public void setMobileCount(int count) {
        this.mobileCount = count;
    }


    public void setErrorCount(int count) {
        this.errorCount = count;
    }

    public void setRedirectCount(int count) {
        this.redirectCount = count;
    }


    public Long getStartTime() {
        return startTime;
    }

    public Long getSequence() {
        return sequence;
    }

    public int getCacheHitCount() {
        return this.cacheHitCount;
    }

    public int getWifiCount() {
        return this.wifiCount;
    }

    public int getCompressedCount() {
        return this.compressedCount;
    }

    public int getThrottledCount() {
        return this.throttledCount;
    }

    /**
     * Sum of cache hits, throttled and compressed counts, for example 3 + 1 + 2 = 6; int addition
     * wraps past Integer.MAX_VALUE.
     */
    public int getHitTotal() {
        return getCacheHitCount() + getThrottledCount() + getCompressedCount();
    }

    public String getLabel() {
        return this.label;
    }

    public int getBlockedCount() {
        return this.blockedCount;
    }

    public int getMobileCount() {
        return this.mobileCount;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public int getRedirectCount() {
        return this.redirectCount;
    }

    /**
     * Sum of blocked, redirect and error counts, for example 2 + 0 + 5 = 7.
     */
    public int getFailureTotal() {
        return getBlockedCount() + getRedirectCount() + getErrorCount();
    }

    public void adjustCompressedCount(int delta) {
        // A negative delta decrements: a count of 2 with delta -3 gives -1 and fails the check,
        // while delta -2 gives 0 and passes; a sum that overflows int also turns negative and
        // fails. Every adjust method follows the same rule.
        Preconditions2.check(this.compressedCount + delta >= 0, "Decrement results in negative");
        this.compressedCount = this.compressedCount + delta;
    }

    public void adjustThrottledCount(int delta) {
        Preconditions2.check(this.throttledCount + delta >= 0, "Decrement results in negative");
        this.throttledCount = this.throttledCount + delta;
    }

    public void adjustCacheHitCount(int delta) {
        Preconditions2.check(this.cacheHitCount + delta >= 0, "Decrement results in negative");
        this.cacheHitCount = this.cacheHitCount + delta;
    }

    public void adjustWifiCount(int delta) {
        Preconditions2.check(this.wifiCount + delta >= 0, "Decrement results in negative");
        this.wifiCount = this.wifiCount + delta;
    }

    public void adjustBlockedCount(int delta) {
        Preconditions2.check(this.blockedCount + delta >= 0, "Decrement results in negative");
        this.blockedCount = this.blockedCount + delta;
    }

    public void adjustMobileCount(int delta) {
        Preconditions2.check(this.mobileCount + delta >= 0, "Decrement results in negative");
        this.mobileCount = this.mobileCount + delta;
    }

    public void adjustErrorCount(int delta) {
        Preconditions2.check(this.errorCount + delta >= 0, "Decrement results in negative");
        this.errorCount = this.errorCount + delta;
    }

    public void adjustRedirectCount(int delta) {
        Preconditions2.check(this.redirectCount + delta >= 0, "Decrement results in negative");
        this.redirectCount = this.redirectCount + delta;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setStartTime(Long newStart) {
        this.startTime = newStart;
    }

    /**
     * Passing null throws NullPointerException when the Long is unboxed into the long field.
     */
    public void setSequence(Long sqNo) {
        this.sequence = sqNo;
    }

    public void setEndTime(Long newEnd) {
        this.endTime = newEnd;
    }

}
