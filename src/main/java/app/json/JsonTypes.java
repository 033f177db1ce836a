package app.json;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Type rules shared by JsonWriter and ReflectiveJsonMapper: the FieldType of a class, which fields
 * are left out, and string escaping.
 */
public final class JsonTypes {

    private JsonTypes() {
    }

    /**
     * The most specific kind first: primitives and their boxes, arrays by element type, then
     * strings, numbers, dates, enums and collections. Any other class is an OBJECT (a bean that is
     * walked field by field); a null class is UNKNOWN.
     */
    public static FieldType getFieldType(Class type) {
        if (type == null) {
            return FieldType.UNKNOWN;
        }
        if (type.isArray()) {
            Class component = type.getComponentType();
            if (component == byte.class) return FieldType.BYTE_ARRAY;
            if (component == char.class) return FieldType.CHAR_ARRAY;
            if (component == boolean.class) return FieldType.BOOLEAN_PRIMITIVE_ARRAY;
            if (component == Boolean.class) return FieldType.BOOLEAN_ARRAY;
            if (component == double.class) return FieldType.DOUBLE_PRIMITIVE_ARRAY;
            if (component == Double.class) return FieldType.DOUBLE_ARRAY;
            if (component == int.class) return FieldType.INT_PRIMITIVE_ARRAY;
            if (component == Integer.class) return FieldType.INT_ARRAY;
            if (component == long.class) return FieldType.LONG_PRIMITIVE_ARRAY;
            if (component == Long.class) return FieldType.LONG_ARRAY;
            if (component == String.class) return FieldType.STRING_ARRAY;
            if (component.isArray()) return FieldType.OBJECT_ARRAY_ARRAY;
            return FieldType.OBJECT_ARRAY;
        }
        if (type == String.class) return FieldType.STRING;
        if (type == int.class) return FieldType.NUMBER_PRIMITIVE_INTEGER;
        if (type == Integer.class) return FieldType.NUMBER_INTEGER;
        if (type == long.class) return FieldType.NUMBER_PRIMITIVE_LONG;
        if (type == Long.class) return FieldType.NUMBER_LONG;
        if (type == double.class) return FieldType.NUMBER_PRIMITIVE_DOUBLE;
        if (type == Double.class) return FieldType.NUMBER_DOUBLE;
        if (type == float.class) return FieldType.NUMBER_PRIMITIVE_FLOAT;
        if (type == Float.class) return FieldType.NUMBER_FLOAT;
        if (type == boolean.class) return FieldType.BOOLEAN_PRIMITIVE;
        if (type == Boolean.class) return FieldType.BOOLEAN;
        if (type == byte.class || type == Byte.class) return FieldType.NUMBER_BYTE;
        if (type == short.class || type == Short.class) return FieldType.NUMBER_SHORT;
        if (type == char.class || type == Character.class) return FieldType.CHAR;
        if (BigDecimal.class.isAssignableFrom(type)) return FieldType.NUMBER_BIG_DECIMAL;
        if (BigInteger.class.isAssignableFrom(type)) return FieldType.NUMBER_BIG_INTEGER;
        if (Calendar.class.isAssignableFrom(type)) return FieldType.CALENDAR;
        if (Date.class.isAssignableFrom(type)) return FieldType.DATE;
        if (type.isEnum() || (type.getSuperclass() != null && type.getSuperclass().isEnum())) return FieldType.ENUM;
        if (type == Class.class) return FieldType.CLASS;
        if (File.class.isAssignableFrom(type)) return FieldType.FILE;
        if (java.net.URI.class.isAssignableFrom(type)) return FieldType.URI;
        if (java.net.URL.class.isAssignableFrom(type)) return FieldType.URL;
        if (CharSequence.class.isAssignableFrom(type)) return FieldType.CHARACTER_SEQUENCE;
        if (Map.class.isAssignableFrom(type)) return FieldType.MAP;
        if (List.class.isAssignableFrom(type) || ItemList.class.isAssignableFrom(type)) return FieldType.LIST;
        if (Collection.class.isAssignableFrom(type)) return FieldType.COLLECTION;
        if (type == Object.class || type.isInterface() || Number.class.isAssignableFrom(type)) return FieldType.UNKNOWN;
        return FieldType.OBJECT;
    }

    /**
     * Static, transient and synthetic fields (constants, loggers, the outer-instance reference of
     * inner classes) are not part of a message.
     */
    public static boolean shouldSkip(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic();
    }

    /**
     * Escapes a string for use between double quotes in JSON text.
     */
    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
