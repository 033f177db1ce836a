/*
 * Contract for writing object, long and int values against a field descriptor; each method returns
 * a writer, so calls can be chained.
 */
package field.descriptor;

import java.io.IOException;

public interface FieldValueWriter {
    FieldValueWriter writeObject(FieldDescriptor field, Object value) throws IOException;

    FieldValueWriter writeLong(FieldDescriptor field, long value) throws IOException;

    FieldValueWriter writeInt(FieldDescriptor fieldDescriptor, int value) throws IOException;
}
