package app.dns;

/**
 * A UDP flow of the tunnel, relayed by the engine on an outside port.
 */
public interface UdpReader {

    int getOutsidePort();

    /** When the flow last carried a packet (ms). */
    long getLastUsed();

    void stop();
}
