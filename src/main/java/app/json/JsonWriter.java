/*
 * Builds JSON text for Java objects by appending to the StringBuilder held in a JsonStack. toJson
 * classifies its argument with JsonTypes.getFieldType and hands it to writeObjectValue,
 * writeListValues or writeValue. Objects are walked by reflection through collectFields and
 * writeTypedField, whose *Field methods write a name and then a value. writeValue writes bare
 * values inside arrays, lists and maps and recurses into nested containers. Object members get
 * their commas from the per-level counter that writeName checks and bumps, while array writers
 * place commas themselves from the element index; every begin call pushes a counter that its end
 * call pops, so the two must stay paired.
 */
package app.json;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.Preconditions2;

// Writes java objects to json
public class JsonWriter
{
    /**
     * Each writer owns one stack and one empty buffer; nothing clears the buffer afterwards, so
     * output from every call accumulates in it.
     */
    public JsonWriter()
    {
        writer = new JsonStack();

        // Buffer that will store the json
        StringBuilder buffer = new StringBuilder();

        writer.setBuffer(buffer);
    }

    /**
     * Shared by every write method, both for the output buffer and for the counters of the levels
     * currently open.
     */
    public JsonStack writer = null;

    // Writes the opening '[' when writing an array and properly sets TOS pointers so we're ready to write the first element
    public void beginArray()
    {
        // Start a new entry counter for this level
        writer.push();

        // Write the open '['
        writer.getBuffer().append("[");
    }

    // Writes the opening '{' when writing an object and properly sets TOS pointers so we're ready to write the first element
    public void beginObject()
    {
        // Start a new entry counter for this level
        writer.push();

        // Write the open '{'
        writer.getBuffer().append("{");
    }

    // Writes the closing ']' when writing an array and properly set TOS pointers
    public void endArray()
    {
        // Write the closing ']'
        writer.getBuffer().append("]");

        // Drop this level's entry counter
        writer.pop();
    }

    // Writes the closing '}' when writing an object and properly set TOS pointers
    public void endObject()
    {
        // Write the closing '}'
        writer.getBuffer().append("}");

        // Drop this level's entry counter
        writer.pop();
    }

    /**
     * Writes the name, then either null or the number's String.valueOf text quoted through
     * writeStringValue, so 1.50 comes out as "1.50" here, while writeBigDecimalValue writes it
     * bare.
     */
    public final void writeBigDecimalField(String fieldName, BigDecimal value)
    {
        writeName(fieldName);

        if (value == null)
        {
            writeNull();
        }
        else
        {
            writeStringValue(String.valueOf(value));
        }
    }

    /**
     * Appends the text bare, with no name or comma handling; a null argument becomes the text
     * null, because String.valueOf of a null Object returns "null".
     */
    public final void writeBigDecimalValue(BigDecimal fieldValue)
    {
        String valueString = String.valueOf(fieldValue);

        writer.getBuffer().append(valueString);
    }

    /**
     * Same shape as writeBigDecimalField: null stays null, otherwise the digits go out quoted,
     * e.g. 42 as "42".
     */
    public final void writeBigIntegerField(String fieldName, BigInteger value)
    {
        writeName(fieldName);

        if (value == null)
        {
            writeNull();
        }
        else
        {
            writeStringValue(String.valueOf(value));
        }
    }

    /**
     * Bare digits, e.g. 42; reached through writeValue for list, map and collection elements.
     */
    public final void writeBigIntegerValue(BigInteger fieldValue)
    {
        String valueString = String.valueOf(fieldValue);

        writer.getBuffer().append(valueString);
    }

    /**
     * The name is written before the null check, so a null array still produces "name":null.
     */
    public final void writeBooleanArrayField(String fieldName, Boolean[] values)
    {
        writeName(fieldName);

        if (values == null)
        {
            writeNull();
            return;
        }

        writeBooleanArrayValues(values);
    }

    /**
     * Expects a non-null array; commas follow every element but the last, so {true, false} gives
     * [true,false] and an empty array gives []. The counter pushed by beginArray is not consulted.
     */
    public final void writeBooleanArrayValues(Boolean[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            Boolean value = values[i];
            writeBooleanValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Requires a non-null value, which is unboxed to pick the literal true or false;
     * writeTypedField handles null before calling this.
     */
    public void writeBooleanField(String fieldName, Boolean fieldValue)
    {
        writeName(fieldName);

        writer.getBuffer().append(fieldValue ? "true" : "false");
    }

    /**
     * Also receives primitive booleans, autoboxed, from writePrimitiveBooleanArrayValues.
     */
    public void writeBooleanValue(Boolean fieldValue)
    {
        writer.getBuffer().append(fieldValue ? "true" : "false");
    }

    public final void writeByteArrayField(String fieldName, byte[] fieldValue)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public final void writeByteArrayValue(byte[] fieldValue)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Writes the name and then the elements as an array; writeTypedField has already turned a null
     * collection into null before this runs.
     */
    public final void writeCollectionField(String fieldName, Collection elements)
    {
        writeName(fieldName);
        writeCollectionValues(elements);

    }

    /**
     * Elements come in the collection's own iteration order, and each non-null one is classified
     * by its runtime class, so a mixed collection writes every element with the writer for its own
     * type.
     */
    public final void writeCollectionValues(Collection elements)
    {
        beginArray();

        // A Collection has no positional access, so a flag marks the first element instead of
        // comparing an index with the size.
        boolean first = true;

        for (Object element : elements)
        {
            // Write comma before every value but the first
            if (!first)
            {
                writeComma();
            }
            first = false;

            // A null element is written as JSON null, as in writeListValues.
            if (element == null)
            {
                writeNull();
            }
            else
            {
                writeValue(element, JsonTypes.getFieldType(element.getClass()));
            }
        }

        endArray();
    }

    // Writes a ',' between object items (fields or array elements)
    public void writeComma()
    {
        // Appends unconditionally; callers decide when a comma is due, either from the level
        // counter in writeName or from an element's position.
        writer.getBuffer().append(",");
    }

    /**
     * Writes the name and then the time as a bare millisecond count.
     */
    public final void writeDateField(String fieldName, Date fieldValue)
    {
        writeName(fieldName);
        writeDateValue(fieldValue);
    }

    /**
     * Date.getTime gives milliseconds since the Unix epoch as a long, boxed for writeLongValue, so
     * dates come out as plain JSON numbers.
     */
    public final void writeDateValue(Date fieldValue)
    {
        writeLongValue(fieldValue.getTime());
    }

    /**
     * Expects a non-null array, which writeTypedField ensures by handling null first.
     */
    public final void writeDoubleArrayField(String fieldName, Double[] values)
    {
        writeName(fieldName);
        writeDoubleArrayValues(values);
    }

    /**
     * Elements are written bare by writeDoubleValue, e.g. {1.0, 2.5} becomes [1.0,2.5].
     */
    public final void writeDoubleArrayValues(Double[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            Double value = values[i];
            writeDoubleValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Quotes the number: 2.5 is written as "2.5" through writeStringValue. Float fields routed
     * here by writeTypedField are widened to double first, so 0.1f appears as
     * "0.10000000149011612".
     */
    public final void writeDoubleField(String fieldName, Double fieldValue)
    {
        writeName(fieldName);

        if (fieldValue == null)
        {
            writeNull();
        }
        else
        {
            writeStringValue(String.valueOf(fieldValue));
        }
    }

    /**
     * Appends Java's Double text form bare, e.g. 3.0 for three and 1.0E10 for ten billion.
     */
    public final void writeDoubleValue(Double fieldValue)
    {
        String valueString = String.valueOf(fieldValue);

        writer.getBuffer().append(valueString);
    }

    public final void writeEnumField(String fieldName, Enum fieldValue)
    {
        writeName(fieldName);
        writeEnumValue(fieldValue);
    }

    /**
     * Uses toString rather than name, so an enum that overrides toString is written with that
     * text; the result is quoted and escaped, and text that is exactly null becomes JSON null.
     */
    public final void writeEnumValue(Enum fieldValue)
    {
        if (fieldValue == null)
        {
            writeNull();
        }
        else
        {
            writeStringValue(fieldValue.toString());
        }
    }

    public final void writeIntegerArrayField(String fieldName, Integer[] values)
    {
        writeName(fieldName);
        writeIntegerArrayValues(values);
    }

    /**
     * Each element is unboxed by writeIntegerValue, so elements must be non-null; commas follow
     * every element except the last.
     */
    public final void writeIntegerArrayValues(Integer[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            Integer value = values[i];
            writeIntegerValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Writes the number bare after the name, e.g. 42; byte and short values arrive here widened to
     * int by writeTypedField.
     */
    public void writeIntegerField(String fieldName, Integer fieldValue)
    {
        writeName(fieldName);

        String valueString = Integer.toString(fieldValue.intValue());

        writer.getBuffer().append(valueString);
    }

    /**
     * Also receives ints from writePrimitiveIntArrayValues by autoboxing.
     */
    public void writeIntegerValue(Integer fieldValue)
    {
        String valueString = Integer.toString(fieldValue.intValue());

        writer.getBuffer().append(valueString);
    }

    public final void writeLongArrayField(String fieldName, Long[] values)
    {
        writeName(fieldName);
        writeLongArrayValues(values);
    }

    /**
     * Same position-based comma rule as the other array writers; each Long is unboxed, so elements
     * must be non-null.
     */
    public final void writeLongArrayValues(Long[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            Long value = values[i];
            writeLongValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Writes the long bare after the name, e.g. 9000000000.
     */
    public void writeLongField(String fieldName, Long fieldValue)
    {
        writeName(fieldName);

        String valueString = Long.toString(fieldValue.longValue());

        writer.getBuffer().append(valueString);
    }

    /**
     * Also the sink for Date and Calendar values and for autoboxed elements of primitive long
     * arrays.
     */
    public void writeLongValue(Long fieldValue)
    {
        String valueString = Long.toString(fieldValue.longValue());

        writer.getBuffer().append(valueString);
    }

    public final void writeStringArrayField(String fieldName, String[] values)
    {
        writeName(fieldName);
        writeStringArrayValues(values);
    }

    /**
     * Null elements are allowed because writeStringValue turns them into null, e.g. {"a", null}
     * becomes ["a",null].
     */
    public final void writeStringArrayValues(String[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            String value = values[i];
            writeStringValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Entry point for every null field value via writeTypedField, and for text-like types such as
     * CharSequence, char arrays, Class names, File paths, characters, URIs and URLs.
     */
    public void writeStringField(String fieldName, String fieldValue)
    {
        writeName(fieldName);

        // The comparison is case-sensitive: a null reference and the exact text null both produce
        // a bare null, while Null stays a quoted string.
        if (fieldValue == null || fieldValue.equals("null"))
        {
            writer.getBuffer().append("null");
            return;
        }

        // The value is escaped here. writeName escapes the field name.
        String valueString = JsonTypes.escape(fieldValue);

        writer.getBuffer().append("\"").append(valueString).append("\"");
    }

    /**
     * Same output rules as writeStringField but without a name; used for array, list and map
     * elements and by the quoted number fields.
     */
    public void writeStringValue(String fieldValue)
    {
        if (fieldValue == null || fieldValue.equals("null"))
        {
            writer.getBuffer().append("null");
            return;
        }

        String valueString = JsonTypes.escape(fieldValue);

        writer.getBuffer().append("\"").append(valueString).append("\"");
    }

    // Main JSON file building logic which assumes there will be a comma required if we are beyond the first entry if an array or object.  We can know if an element is beyond the first by knowing if (TOS > sentinelValue).
    public void writeName(String name)
    {
        // The current level's counter starts at -1 from push. The first name sees -1, writes no
        // comma and raises it to 0; every later name sees 0 or more, so a comma goes first. With
        // no level open the lookup throws, so names must sit between a begin call and its matching
        // end call.
        if (writer.topAboveSentinel())
        {
            writeComma();
        }

        // Incremented after the check, so the check sees only the entries written before this one.
        writer.incrementTop();
        // The name is escaped like a string value.
        writer.getBuffer().append("\"").append(JsonTypes.escape(name)).append("\"").append(":");
    }

    /**
     * Appends the literal only; any comma or name before it is the caller's job.
     */
    public void writeNull()
    {
        writer.getBuffer().append("null");
    }

    /**
     * writeTypedField has already handled a null array before this is reached.
     */
    public final void writeObjectArrayField(String fieldName, Object[] values)
    {
        writeName(fieldName);
        writeObjectArrayValues(values);
    }

    /**
     * Every element goes to writeObjectValue, which reflects over its fields whatever its runtime
     * type; null elements become null.
     */
    public final void writeObjectArrayValues(Object[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            Object value = values[i];
            writeObjectValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * The nested object opens its own counter level, so its members' commas are independent of the
     * outer object's.
     */
    public void writeObjectField(String fieldName, Object fieldValue)
    {
        writeName(fieldName);

        writeObjectValue(fieldValue);
    }

    /**
     * Reached only from the default branches of the two dispatch switches; the value must be
     * non-null because its class name goes into the message.
     */
    public void throwUnsupportedType(FieldType type, Object fieldValue)
    {
        throw new IllegalStateException(String.format("Unsupported type: %s (%s)", type, fieldValue.getClass().getName()));
    }

    /**
     * Walks every declared field, including inherited ones, by reflection and writes them as one
     * JSON object. A null value is written as a bare JSON null.
     */
    public final void writeObjectValue(Object fieldValue)
    {
        try
        {
            if (fieldValue == null)
            {
                writeNull();
                return;
            }

            // Pushes a fresh counter so that the first field written by writeTypedField gets no
            // leading comma.
            beginObject();

            if (fieldValue == null)
            {
                writeNull();
            }
            else
            {
                // Fields of the runtime class come before those of each superclass, in the order
                // collectFields returns them.
                List<Field> fields = collectFields(fieldValue);

                for (Field field : fields)
                {
                    // Needed for private fields, which Field.get otherwise refuses with
                    // IllegalAccessException.
                    field.setAccessible(true);

                    // A skipped field writes nothing, so it takes no comma slot and does not
                    // advance the counter.
                    if (JsonTypes.shouldSkip(field))
                    {
                        continue;
                    }

                    Class type = field.getType();

                    FieldType unknown = FieldType.UNKNOWN;
                    // Classification uses the field's declared type, not the value's runtime
                    // class, unlike list, map and collection elements, which are classified by
                    // runtime class.
                    FieldType detectedType = JsonTypes.getFieldType(type);

                    FieldType typeToWrite = detectedType;

                    String fieldName = field.getName();
                    // Field.get boxes primitive fields, e.g. an int field yields an Integer, which
                    // is what lets writeTypedField cast primitive kinds to Number or Boolean.
                    Object rawValue = field.get(fieldValue);

                    writeTypedField(fieldName, rawValue, typeToWrite);
                }
            }

            // Pops the counter pushed above; reached only when every field was written without an
            // exception.
            endObject();
        }
        catch (Throwable e)
        {
            // Any exception or error raised while walking fields, including those from nested
            // writes and reflective access, is caught here and reported through
            // Preconditions2.check with a false condition; the caught exception itself is not
            // passed on.
            Preconditions2.check(false, "Unexpected error, likely code bug");
        }

    }

    /**
     * Walks from the runtime class up through its superclasses, stopping before Object, and
     * appends each class's getDeclaredFields in turn. Static and private fields are included, and
     * the order within one class is whatever the JDK returns, which it does not promise to keep.
     */
    public final List collectFields(Object fieldValue)
    {
        List<Field> result = new ArrayList<Field>();

        Class type = fieldValue.getClass();

        // An argument whose class is exactly Object yields an empty list, and so an empty {}
        // object.
        while (type != Object.class)
        {
            // Get all fields declared by this class
            Field[] fields = type.getDeclaredFields();

            // Arrays.asList wraps the array as a fixed-size view, and addAll copies its elements
            // into the growing result.
            List<Field> fieldsList = Arrays.asList(fields);
            result.addAll(fieldsList);

            type = type.getSuperclass();
        }

        return result;
    }

    /**
     * Falls back to toString, written as a quoted, escaped string; a toString that returns exactly
     * null is written as JSON null.
     */
    public void writeUnknownField(String fieldName, Object fieldValue)
    {
        writeName(fieldName);

        String valueString = fieldValue.toString();

        writeStringValue(valueString);
    }

    /**
     * Element form of the same fallback; the value must be non-null, which every caller checks
     * first.
     */
    public void writeUnknownValue(Object fieldValue)
    {
        String valueString = fieldValue.toString();

        writeStringValue(valueString);
    }

    public void writeListField(String fieldName, List values)
    {
        writeName(fieldName);
        writeListValues(values);
    }

    /**
     * Uses index access and size, writing a comma after every element but the last; null elements
     * become null.
     */
    public void writeListValues(List values)
    {
        beginArray();

        int valueCount = values.size();

        for (int i = 0; i < valueCount; i++)
        {
            Object value = values.get(i);

            if (value == null)
            {
                writeNull();
            }
            else
            {
                // The runtime class is used because a raw List carries no element type.
                FieldType type = JsonTypes.getFieldType(value.getClass());

                writeValue(value, type);
            }

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Turns a map key into a name: strings pass through and anything else uses String.valueOf, so
     * a key of 7 becomes "7" and a null key becomes the text null, which writeName then quotes.
     */
    public final String toStringValue(Object value)
    {
        if (value instanceof String)
        {
            return (String) value;
        }

        return String.valueOf(value);
    }

    public void writeMapField(String fieldName, Map map)
    {
        writeName(fieldName);

        writeMapValues(map);
    }

    /**
     * Each key becomes a name through writeName, which draws its commas from the counter that
     * beginObject pushed, so keys a and b with string values x and y give {"a":"x","b":"y"}.
     */
    public void writeMapValues(Map map)
    {
        beginObject();

        // If the map isn't empty...
        if (!map.isEmpty())
        {
            int valueCount = map.size();
            // Entries come in the map's own iteration order, so a HashMap gives no fixed member
            // order.
            for (Object entry : map.entrySet())
            {
                Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) entry;

                Object key = mapEntry.getKey();
                String name = toStringValue(key);

                writeName(name);

                Object value = mapEntry.getValue();

                if (value == null)
                {
                    writeNull();
                }
                else
                {
                    FieldType type = JsonTypes.getFieldType(value.getClass());
                    writeValue(value, type);
                }
            }
        }

        endObject();
    }

    /**
     * Dispatch for one object member: each branch writes the name once through a *Field method, so
     * the member's comma and counter step happen there. A null value of any type is written as
     * "name":null before the switch is reached.
     */
    public void writeTypedField(String fieldName, Object fieldValue, FieldType fieldType)
    {
        if (fieldValue == null)
        {
            writeStringField(fieldName, null);
            return;
        }

        // The numeric cases convert through Number, so byte and short reuse the int writer and
        // float reuses the double writer.
        switch (fieldType)
        {
            case BYTE_ARRAY:
                writeByteArrayField(fieldName, (byte[]) fieldValue);
                break;
            case BOOLEAN_PRIMITIVE_ARRAY:
                writePrimitiveBooleanArrayField(fieldName, (boolean[]) fieldValue);
                break;
            case BOOLEAN_ARRAY:
                writeBooleanArrayField(fieldName, (Boolean[]) fieldValue);
                break;
            case DOUBLE_PRIMITIVE_ARRAY:
                writePrimitiveDoubleArrayField(fieldName, (double[]) fieldValue);
                break;
            case DOUBLE_ARRAY:
                writeDoubleArrayField(fieldName, (Double[]) fieldValue);
                break;
            case INT_PRIMITIVE_ARRAY:
                writePrimitiveIntArrayField(fieldName, (int[]) fieldValue);
                break;
            case INT_ARRAY:
                writeIntegerArrayField(fieldName, (Integer[]) fieldValue);
                break;
            case LONG_PRIMITIVE_ARRAY:
                writePrimitiveLongArrayField(fieldName, (long[]) fieldValue);
                break;
            case LONG_ARRAY:
                writeLongArrayField(fieldName, (Long[]) fieldValue);
                break;
            case OBJECT_ARRAY:
                writeObjectArrayField(fieldName, (Object[]) fieldValue);
                break;
            case STRING_ARRAY:
                writeStringArrayField(fieldName, (String[]) fieldValue);
                break;
            case OBJECT:
                writeObjectField(fieldName, fieldValue);
                break;
            case MAP:
                writeMapField(fieldName, (Map) fieldValue);
                break;
            case LIST:
                writeListField(fieldName, (List) fieldValue);
                break;
            case COLLECTION:
                writeCollectionField(fieldName, (Collection) fieldValue);
                break;
            case NUMBER_BIG_DECIMAL:
                writeBigDecimalField(fieldName, (BigDecimal) fieldValue);
                break;
            case NUMBER_BIG_INTEGER:
                writeBigIntegerField(fieldName, (BigInteger) fieldValue);
                break;
            case BOOLEAN:
                writeBooleanField(fieldName, (Boolean) fieldValue);
                break;
            case BOOLEAN_PRIMITIVE:
                writeBooleanField(fieldName, (Boolean) fieldValue);
                break;
            case CALENDAR:
                // A Calendar is reduced to its Date and written as epoch milliseconds, the same as
                // DATE.
                writeDateField(fieldName, ((Calendar) fieldValue).getTime());
                break;
            case CHARACTER_SEQUENCE:
                writeStringField(fieldName, fieldValue.toString());
                break;
            case CHAR_ARRAY:
                // A char array becomes one string rather than a JSON array of characters.
                writeStringField(fieldName, new String((char[]) fieldValue));
                break;
            case CLASS:
                writeStringField(fieldName, ((Class) fieldValue).getName());
                break;
            case DATE:
                writeDateField(fieldName, (Date) fieldValue);
                break;
            case ENUM:
                writeEnumField(fieldName, (Enum) fieldValue);
                break;
            case FILE:
                writeStringField(fieldName, ((File) fieldValue).getAbsolutePath());
                break;
            case NUMBER_BYTE:
            case NUMBER_SHORT:
            case NUMBER_INTEGER:
            case NUMBER_PRIMITIVE_INTEGER:
                // intValue is exact for byte and short; the resulting int is autoboxed for
                // writeIntegerField.
                writeIntegerField(fieldName, ((Number) fieldValue).intValue());
                break;
            case NUMBER_LONG:
            case NUMBER_PRIMITIVE_LONG:
                writeLongField(fieldName, ((Number) fieldValue).longValue());
                break;
            case NUMBER_DOUBLE:
            case NUMBER_PRIMITIVE_DOUBLE:
            case NUMBER_FLOAT:
            case NUMBER_PRIMITIVE_FLOAT:
                writeDoubleField(fieldName, ((Number) fieldValue).doubleValue());
                break;
            case STRING:
                writeStringField(fieldName, (String) fieldValue);
                break;
            case UNKNOWN:
                writeUnknownField(fieldName, fieldValue);
                break;
            case CHAR:
                writeStringField(fieldName, String.valueOf(fieldValue));
                break;
            case URI: /* Fall through as URI has a string repr too */
            case URL:
                writeStringField(fieldName, fieldValue.toString());
                break;
            default:
                throwUnsupportedType(fieldType, fieldValue);
                break;
        }
    }

    /**
     * Element counterpart of writeTypedField: writes a bare value with no name and no comma for
     * list, map and collection elements and for top-level values; the caller has already handled
     * null and commas.
     */
    public void writeValue(Object fieldValue, FieldType fieldType)
    {
        switch (fieldType)
        {
            case BYTE_ARRAY:
                writeByteArrayValue((byte[]) fieldValue);
                break;
            case BOOLEAN_ARRAY:
                writeBooleanArrayValues((Boolean[]) fieldValue);
                break;
            case BOOLEAN_PRIMITIVE_ARRAY:
                writePrimitiveBooleanArrayValues((boolean[]) fieldValue);
                break;
            case DOUBLE_PRIMITIVE_ARRAY:
                writePrimitiveDoubleArrayValues((double[]) fieldValue);
                break;
            case DOUBLE_ARRAY:
                writeDoubleArrayValues((Double[]) fieldValue);
                break;
            case INT_PRIMITIVE_ARRAY:
                writePrimitiveIntArrayValues((int[]) fieldValue);
                break;
            case LONG_PRIMITIVE_ARRAY:
                writePrimitiveLongArrayValues((long[]) fieldValue);
                break;
            case INT_ARRAY:
                writeIntegerArrayValues((Integer[]) fieldValue);
                break;
            case LONG_ARRAY:
                writeLongArrayValues((Long[]) fieldValue);
                break;
            case OBJECT_ARRAY:
                writeObjectArrayValues((Object[]) fieldValue);
                break;
            case STRING_ARRAY:
                writeStringArrayValues((String[]) fieldValue);
                break;
            case OBJECT:
                // A nested object pushes its own counter, so an object inside an array or map
                // starts its members without a comma.
                writeObjectValue(fieldValue);
                break;
            case MAP:
                writeMapValues((Map) fieldValue);
                break;
            case LIST:
                writeListValues((List) fieldValue);
                break;
            case COLLECTION:
                writeCollectionValues((Collection) fieldValue);
                break;
            case NUMBER_BIG_DECIMAL:
                writeBigDecimalValue((BigDecimal) fieldValue);
                break;
            case NUMBER_BIG_INTEGER:
                writeBigIntegerValue((BigInteger) fieldValue);
                break;
            case BOOLEAN:
                writeBooleanValue((Boolean) fieldValue);
                break;
            case BOOLEAN_PRIMITIVE:
                writeBooleanValue((Boolean) fieldValue);
                break;
            case CALENDAR:
                writeDateValue(((Calendar) fieldValue).getTime());
                break;
            case CHARACTER_SEQUENCE:
                writeStringValue(fieldValue.toString());
                break;
            case CHAR_ARRAY:
                writeStringValue(new String((char[]) fieldValue));
                break;
            case CHAR:
                writeStringValue(String.valueOf(fieldValue));
                break;
            case CLASS:
                writeStringValue(((Class) fieldValue).getName());
                break;
            case DATE:
                writeDateValue((Date) fieldValue);
                break;
            case ENUM:
                writeEnumValue((Enum) fieldValue);
                break;
            case FILE:
                writeStringValue(((File) fieldValue).getAbsolutePath());
                break;
            case NUMBER_BYTE:
            case NUMBER_SHORT:
            case NUMBER_INTEGER:
            case NUMBER_PRIMITIVE_INTEGER:
                writeIntegerValue(((Number) fieldValue).intValue());
                break;
            case NUMBER_LONG:
            case NUMBER_PRIMITIVE_LONG:
                writeLongValue(((Number) fieldValue).longValue());
                break;
            case NUMBER_DOUBLE:
            case NUMBER_PRIMITIVE_DOUBLE:
            case NUMBER_FLOAT:
            case NUMBER_PRIMITIVE_FLOAT:
                writeDoubleValue(((Number) fieldValue).doubleValue());
                break;
            case STRING:
                writeStringValue((String) fieldValue);
                break;
            case UNKNOWN:
                writeUnknownValue(fieldValue);
                break;
            case URI: /* Fall through as URI has a string representation too */
            case URL:
                writeStringValue(fieldValue.toString());
                break;
            default:
                throwUnsupportedType(fieldType, fieldValue);
                break;
        }

    }

    /**
     * The name comes first, so a null array gives "name":null.
     */
    public final void writePrimitiveBooleanArrayField(String fieldName, boolean[] values)
    {
        writeName(fieldName);

        if (values == null)
        {
            writeNull();
            return;
        }

        writePrimitiveBooleanArrayValues(values);
    }

    /**
     * OBJECT and LIST types at the top level are written directly. Any other type is written by
     * writeValue for its detected type.
     */
    public String toJson(Object object) throws IOException
    {
        // A null argument appends null and returns the buffer.
        if (object == null)
        {
            writeNull();
            return writer.getBuffer().toString();
        }

        // Classification uses the runtime class; top-level values get no name or surrounding
        // object, so a List is written as a bare array.
        FieldType type = JsonTypes.getFieldType(object.getClass());

        switch (type)
        {
            case OBJECT:
				writeObjectValue(object);
				break;

            case LIST:
				writeListValues((List) object);
				break;

            default:
				writeValue(object, type);
				break;
        }

        // Returns the whole buffer, including anything earlier calls on this writer appended, so
        // each separate document needs a fresh JsonWriter.
        return writer.getBuffer().toString();
    }

    /**
     * Each primitive is autoboxed into writeBooleanValue, and commas are placed by position.
     */
    public final void writePrimitiveBooleanArrayValues(boolean[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            boolean value = values[i];
            writeBooleanValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Expects a non-null array, as writeTypedField guarantees.
     */
    public final void writePrimitiveIntArrayField(String fieldName, int[] values)
    {
        writeName(fieldName);
        writePrimitiveIntArrayValues(values);
    }

    /**
     * For example {3, 4, 5} becomes [3,4,5]: commas follow indexes 0 and 1 only, since the last
     * index is 2.
     */
    public final void writePrimitiveIntArrayValues(int[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            int value = values[i];
            writeIntegerValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Expects a non-null array, as writeTypedField guarantees.
     */
    public final void writePrimitiveLongArrayField(String fieldName, long[] values)
    {
        writeName(fieldName);
        writePrimitiveLongArrayValues(values);
    }

    /**
     * Each long is autoboxed into writeLongValue and written bare.
     */
    public final void writePrimitiveLongArrayValues(long[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            long value = values[i];
            writeLongValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

    /**
     * Expects a non-null array, as writeTypedField guarantees.
     */
    public final void writePrimitiveDoubleArrayField(String fieldName, double[] values)
    {
        writeName(fieldName);
        writePrimitiveDoubleArrayValues(values);
    }

    /**
     * Each double goes to writeDoubleValue bare, so {0.5} gives [0.5], while the double field form
     * quotes its value.
     */
    public final void writePrimitiveDoubleArrayValues(double[] values)
    {
        beginArray();

        int valueCount = values.length;

        for (int i = 0; i < valueCount; i++)
        {
            double value = values[i];
            writeDoubleValue(value);

            // Write comma if we are not at last value
            if (i < valueCount - 1)
            {
                writeComma();
            }
        }

        endArray();
    }

}
