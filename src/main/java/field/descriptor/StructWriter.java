/*
 * Chainable contract for writing string and boolean values, each possibly throwing IOException.
 */
package field.descriptor;

import java.io.IOException;

public interface StructWriter {
    StructWriter writeString(String value) throws IOException;

    StructWriter writeBoolean(boolean b) throws IOException;
}
