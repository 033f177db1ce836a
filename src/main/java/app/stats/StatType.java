/*
 * Statistic kinds; all() returns a fresh array in declaration order.
 */
package app.stats;

public enum StatType {
    BYTES, SESSIONS, REQUESTS, BLOCKS, SAVINGS;

    public static StatType[] all() {
        return new StatType[] { BYTES, SESSIONS, REQUESTS, BLOCKS, SAVINGS };
    }
}
