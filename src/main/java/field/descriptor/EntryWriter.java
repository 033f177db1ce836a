/*
 * Contract for writing one key with its associated value, possibly throwing IOException.
 */
package field.descriptor;

import java.io.IOException;

public interface EntryWriter {
    void write(Object key, Object valueWriter) throws IOException;
}
