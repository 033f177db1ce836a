package app.dcp;

/**
 * A connection's use count: the first use sets its start time, resetUseCount starts the count again
 * (ConnectionBase keeps both for the proxy's connections).
 */
public interface PacketBuffer {

    /** Counts a use; when elapsedTime is given its first slot gets the milliseconds since the first use. */
    int recordUse(long[] elapsedTime);

    void resetUseCount();

    int getUseCount();
}
