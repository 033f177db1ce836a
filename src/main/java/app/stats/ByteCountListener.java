/*
 * Callback that receives a byte count as a long.
 */
package app.stats;

public interface ByteCountListener {
    public void onBytes(long bytes);
}
