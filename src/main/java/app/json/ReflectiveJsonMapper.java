/*
 * Builds bean instances from JSON text by reflection, reading each field's value from the JSON key
 * of the same name. fromJson is the entry point. It instantiates the target class, then either
 * walks every field in the class hierarchy and hands each to readFieldValue, or, for a list type,
 * fills the new list through parseList. readFieldValue switches on the FieldType that
 * FieldClassifier assigns to a field and delegates to typed helpers. Nested beans recurse through
 * parseObject, and lists, maps and arrays go through their own parsers, which call back into
 * parseObject for JSON objects. Exceptions raised while mapping reach fromJson's caller wrapped in
 * a RuntimeException.
 */
package app.json;

import com.velledex.agent.messaging.model.Account;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;

/**
 * A class which parses JSON to generate POJO (bean) instances.  This implementation's approach is to
 * _not_ require annotations or other mechanisms.
 * <p>
 * There is one hard constraint.
 * Every 'complex' type that appears as a bean field must have a concrete parameterless constructor.
 */
public class ReflectiveJsonMapper {
    /**
     * Shared logger for conversion failures and default-value warnings. It is public and static,
     * so every instance and any outside caller log through it under the class's simple name.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ReflectiveJsonMapper.class.getSimpleName());

    /**
     * Collect all fields of a class and its superclasses.
     *
     * @param collectedFields list the fields are added to
     * @param clazz           class object
     * @return the list with the collected fields
     */
    public static List collectFields(List collectedFields, Class clazz) {
        // Fields of clazz are added before those of its superclasses. The recursion stops at a
        // class whose superclass is null, such as Object or an interface. A field hidden by a
        // same-named subclass field appears twice, once per declaring class.
        collectedFields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        if (clazz.getSuperclass() != null) {
            collectFields(collectedFields, clazz.getSuperclass());
        }
        return collectedFields;
    }

    /**
     * Copies a JSON array into a boxed or object array whose element type matches fieldType;
     * readFieldValue reaches it only for STRING_ARRAY and OBJECT_ARRAY. The array is allocated on
     * the first element, so an empty JSON array returns null rather than an empty array.
     * Primitive-array kinds still yield wrapper arrays here: [1,2] as INT_PRIMITIVE_ARRAY gives
     * Integer[]{1,2}, not int[].
     */
    public final Object[] getObjectArray(Object object, JSONArray jsonValues, Field field, FieldType fieldType) throws JSONException {
        Object[] targets = null;
        for (int i = 0; i < jsonValues.length(); i++) {
            switch (fieldType) {
                case INT_PRIMITIVE_ARRAY:
                case INT_ARRAY:
                    if (targets == null) {
                        targets = new Integer[jsonValues.length()];
                    }
                    targets[i] = jsonValues.getInt(i);
                    break;
                case LONG_PRIMITIVE_ARRAY:
                case LONG_ARRAY:
                    if (targets == null) {
                        targets = new Long[jsonValues.length()];
                    }
                    targets[i] = jsonValues.getLong(i);
                    break;
                case BOOLEAN_PRIMITIVE_ARRAY:
                case BOOLEAN_ARRAY:
                    if (targets == null) {
                        targets = new Boolean[jsonValues.length()];
                    }
                    targets[i] = jsonValues.getBoolean(i);
                    break;
                case DOUBLE_PRIMITIVE_ARRAY:
                case DOUBLE_ARRAY:
                    if (targets == null) {
                        targets = new Double[jsonValues.length()];
                    }
                    targets[i] = jsonValues.getDouble(i);
                    break;
                case STRING_ARRAY:
                    if (targets == null) {
                        targets = new String[jsonValues.length()];
                    }
                    targets[i] = jsonValues.getString(i);
                    break;
                case OBJECT_ARRAY:
                    if (targets == null) {
                        // The array's runtime type is the field's component type, so a Foo[] field
                        // receives a Foo[] of the JSON array's length that can be assigned to it
                        // directly.
                        targets = (Object[]) Array.newInstance(field.getType().getComponentType(), jsonValues.length());
                    }
                    targets[i] = toArrayItem(jsonValues.get(i), field);
                    break;
                default:
                    throw new IllegalStateException("Unhandled type " + fieldType);
            }
        }
        return targets;
    }

    /**
     * JSON null becomes null, and values other than JSON objects are returned as org.json produced
     * them. JSON objects are parsed into a new instance of the field's array component type.
     * Checked exceptions from parseObject are rethrown inside IllegalStateException, since this
     * method declares none.
     */
    private Object toArrayItem(Object value, Field field) {
        if (JSONObject.NULL.equals(value)) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        try {
            return parseObject((JSONObject) value, null, field, field.getType().getComponentType());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the named class through this class's loader without initializing it, so its static
     * initializers do not run here. An unknown name becomes an IllegalArgumentException wrapping
     * ClassNotFoundException.
     */
    private static Class toClass(String name) {
        try {
            return Class.forName(name, false, ReflectiveJsonMapper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Wraps MalformedURLException in IllegalArgumentException so the URL case of readFieldValue
     * needs no checked handler.
     */
    private static java.net.URL toUrl(String spec) {
        try {
            return new java.net.URL(spec);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a fresh instance of clazz through its no-arg constructor and fills each field from
     * values, recursing for nested beans. Missing keys for non-bean fields fall back to the values
     * the constructor left.
     */
    public final Object parseObject(JSONObject values, Object target, Field field, Class clazz) throws IllegalAccessException, InstantiationException, JSONException {
        Object result = clazz.newInstance();
        // Fields are gathered from the runtime class up through its superclasses. Static and final
        // fields are skipped, so constants and final values keep whatever the constructor set.
        for (Field theField : (List<Field>) collectFields(new LinkedList<Field>(), result.getClass())) {
            theField.setAccessible(true);
            int modifiers = theField.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }

            FieldType primitive = FieldType.UNKNOWN;
            Class type = theField.getType();
            primitive = FieldClassifier.classify(type);

            Object value = null;
            theField.setAccessible(true);
            if (primitive.equals(FieldType.OBJECT)) {
                // isNull is true for a missing key as well as an explicit JSON null, so a nested
                // bean field with no key is set to null, replacing any initializer value. Unlike
                // readFieldValue, this path neither tries the alternate key nor keeps the current
                // value.
                if (values.isNull(theField.getName())) {
                    theField.set(result, null);
                    continue;
                }
                value = type.newInstance();
                // The recursive call builds its own instance of the field type. A key whose value
                // is not a JSON object makes the cast throw ClassCastException.
                value = parseObject((JSONObject) values.get(theField.getName()), value, theField, theField.getType());
            } else {
                // All other kinds, including lists, maps and arrays, go through readFieldValue
                // with result as the bean being filled, so missing keys fall back to result's
                // current field values.
                value = readFieldValue(values, result, theField, primitive);
            }
            theField.set(result, value);
        }
        return result;
    }

    /**
     * The JSON text must be an object when clazz classifies as OBJECT and an array when it
     * classifies as LIST. For any other classification the new instance is returned unfilled. For
     * the object case, an exception reaches the caller as a RuntimeException wrapping an
     * IOException that wraps the original.
     */
    public Object fromJson(String jsonAsString, Class clazz) {
        Object result = null;
        try {
            // The instance is created before classification because both branches fill it, so
            // clazz needs a no-arg constructor even when it is a list type such as ArrayList.
            result = clazz.newInstance();
            FieldType fieldType = FieldClassifier.classify(clazz);
            switch (fieldType) {
                case OBJECT:
                    try {
                        Object value = new JSONTokener(jsonAsString).nextValue();
                        // A top-level JSON array or scalar fails this cast, which the catch below
                        // turns into an IOException.
                        JSONObject jsonObject = (JSONObject) value;
                        for (Field field : (List<Field>) collectFields(new LinkedList<Field>(), clazz)) {
                            field.setAccessible(true);
                            // Unlike parseObject, which skips static and final fields, top-level
                            // fields are filtered by FieldClassifier.shouldSkip.
                            if (FieldClassifier.shouldSkip(field)) {
                                continue;
                            }

                            FieldType itemFieldType = FieldType.UNKNOWN;
                            Class type = field.getType();
                            itemFieldType = FieldClassifier.classify(type);

                            field.setAccessible(true);
                            // Every kind, nested beans included, is read through readFieldValue,
                            // so an absent key leaves a top-level field at its constructed value.
                            field.set(result, readFieldValue(jsonObject, result, field, itemFieldType));
                        }
                    } catch (Throwable thrown) {
                        throw new IOException(thrown);
                    }
                    break;
                case LIST:
                    try {
                        // Only IllegalAccessException is wrapped here; NoSuchFieldException, a
                        // failed cast and JSON errors go straight to the outer catch.
                        JSONArray value = (JSONArray) new JSONTokener(jsonAsString).nextValue();
                        Field field = ItemList.class.getDeclaredField("items");
                        // The items go into the new list instance; their element type comes from
                        // the raw items field, so JSON objects are not mapped to a bean type.
                        ((List) result).addAll(parseList(value, field, null));
                    } catch (IllegalAccessException e) {
                        throw new IOException(e);
                    }
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * If neither the field name nor jsonKeyFor(field) has a value, this returns
     * returnDefaultValue, which is normally the field's current value on result. Otherwise the
     * JSON value is converted according to fieldType, and primitive kinds come back boxed so the
     * caller can pass them to Field.set.
     */
    public Object readFieldValue(JSONObject values, Object result, Field field, FieldType fieldType) throws IllegalAccessException, InstantiationException, JSONException {
        Object value;
        String key = field.getName();
        try {
            // Fall back to the alternative JSON key when the field name is absent
            if (values.isNull(key)) {
                key = jsonKeyFor(field);
                // When jsonKeyFor yields the same name there is nothing else to try, so a field
                // named count with no count key keeps its current value without a second lookup.
                if (field.getName().equals(key) || values.isNull(key)) {
                    return returnDefaultValue(fieldType, result, field);
                }
            }
        } catch (Exception ex) {
            // Any exception while resolving the key also yields the default instead of
            // propagating.
            return returnDefaultValue(fieldType, result, field);
        }
        switch (fieldType) {
            case OBJECT:
                value = parseObject((JSONObject) values.get(key), result, field, field.getType());
                break;
            case LIST:
                // clazz is passed as null, so parseList takes the element type from the field's
                // generic type.
                value = parseList((JSONArray) values.get(key), field, null);
                break;
            case MAP:
                value = parseMap((JSONObject) values.get(key), field);
                break;
            case INT_PRIMITIVE_ARRAY:
                value = getPrimitiveIntArray(result, (JSONArray) values.get(key), field);
                break;
            case LONG_PRIMITIVE_ARRAY:
                value = getPrimitiveLongArray(result, (JSONArray) values.get(key), field);
                break;
            case BOOLEAN_PRIMITIVE_ARRAY:
                value = getPrimitiveBooleanArray(result, (JSONArray) values.get(key), field);
                break;
            case DOUBLE_PRIMITIVE_ARRAY:
                value = getPrimitiveDoubleArray(result, (JSONArray) values.get(key), field);
                break;
            case DOUBLE_ARRAY:
                value = getDoubleArray(result, (JSONArray) values.get(key), field);
                break;
            case INT_ARRAY:
                value = getIntegerArray(result, (JSONArray) values.get(key), field);
                break;
            case LONG_ARRAY:
                value = getLongArray(result, (JSONArray) values.get(key), field);
                break;
            case BOOLEAN_ARRAY:
                value = getBooleanArray(result, (JSONArray) values.get(key), field);
                break;
            case STRING_ARRAY:
            case OBJECT_ARRAY:
                value = getObjectArray(result, (JSONArray) values.get(key), field, fieldType);
                break;
            case OBJECT_ARRAY_ARRAY:
                // Nested arrays are copied without regard to the field's declared element type,
                // and inner values stay as org.json produced them.
                value = parseNestedArray((JSONArray) values.get(key));
                break;
            case STRING:
                value = values.getString(key);
                break;
            case NUMBER_FLOAT:
                // Float fields receive the value narrowed to a Float.
                value = getBoxedDouble(values, key);
                // A value that cannot be read as a number stays null; otherwise the double is
                // narrowed, so 2.5 becomes 2.5f.
                value = value == null ? null : ((Double) value).floatValue();
                break;
            case NUMBER_DOUBLE:
                value = getBoxedDouble(values, key);
                break;
            case NUMBER_PRIMITIVE_FLOAT:
                // Primitive kinds use the getters that return 0 on conversion failure, because a
                // primitive field cannot hold null.
                value = (float) getDouble(values, key);
                break;
            case NUMBER_PRIMITIVE_DOUBLE:
                value = getDouble(values, key);
                break;
            case NUMBER_BYTE:
                // Byte and Short fields receive the value narrowed to their own type.
                value = getBoxedInteger(values, key);
                // Narrowing keeps the low bits, so 300 becomes the Byte 44, and 70000 read as a
                // Short becomes 4464.
                value = value == null ? null : ((Integer) value).byteValue();
                break;
            case NUMBER_SHORT:
                value = getBoxedInteger(values, key);
                value = value == null ? null : ((Integer) value).shortValue();
                break;
            case NUMBER_INTEGER:
                value = getBoxedInteger(values, key);
                break;
            case NUMBER_PRIMITIVE_INTEGER:
                value = getInt(values, key);
                break;
            case NUMBER_LONG:
                value = getBoxedLong(values, key);
                break;
            case NUMBER_PRIMITIVE_LONG:
                value = getLong(values, key);
                break;
            case NUMBER_BIG_DECIMAL:
                value = getBigDecimal(values, key);
                break;
            case NUMBER_BIG_INTEGER:
                value = getBigInteger(values, key);
                break;
            case BOOLEAN:
                value = getBoxedBoolean(values, key);
                break;
            case BOOLEAN_PRIMITIVE:
                value = getBoolean(values, key);
                break;
            case CALENDAR:
                Calendar cal = Calendar.getInstance();
                // The JSON value is read as epoch milliseconds and applied to a Calendar in the
                // default time zone and locale; a non-numeric value throws JSONException.
                cal.setTimeInMillis(values.getLong(key));
                value = cal;
                break;
            case DATE:
                // Same millisecond reading as CALENDAR, so 0 gives the epoch instant.
                value = new Date((values.getLong(key)));
                break;
            case ENUM:
                // The JSON string must equal a constant's name exactly; Enum.valueOf throws
                // IllegalArgumentException for any other name.
                value = getEnum(result, values.getString(key), field);
                break;
            case CLASS:
                // CLASS resolves the JSON string as a class name.
                value = toClass(values.getString(key));
                break;
            case FILE:
                value = getFile(result, values.getString(key), field);
                break;
            case URL:
                // URL and URI use the value's toString, so a non-string JSON value is converted
                // from its text form. Bad syntax surfaces as IllegalArgumentException.
                value = toUrl(values.get(key).toString());
                break;
            case URI:
                value = java.net.URI.create(values.get(key).toString());
                break;
            case UNKNOWN:
                // UNKNOWN kinds are set to null even when the key is present, which clears any
                // initializer value.
                value = null;
                break;
            case COLLECTION:
                throw new UnsupportedOperationException("Not implemented");
            case CHAR:
                throw new UnsupportedOperationException("Not implemented");
            case CHAR_ARRAY:
                throw new UnsupportedOperationException("Not implemented");
            case CHARACTER_SEQUENCE:
                throw new UnsupportedOperationException("Not implemented");
            case BYTE_ARRAY:
                throw new UnsupportedOperationException("Not implemented");
            default:
                // throwUnsupported always throws; the assignment after it only satisfies the
                // compiler's definite-assignment check.
                throwUnsupported(fieldType, result);
                value = null;
        }
        return value;
    }

    /**
     * Returns what a field should hold when its key is missing: the field's current value on
     * result, read reflectively, so constructor and initializer values survive. The type default
     * from defaultValueFor is used only when the field cannot be found or read, and a current
     * value of null still wins over it.
     */
    public final Object returnDefaultValue(FieldType fieldType, Object result, Field field) {
        Object returnDefaultValue = defaultValueFor(fieldType);
        Field resultField;
        try {
            // getDeclaredField searches the class that declares the field, so inherited fields are
            // found as well.
            resultField = field.getDeclaringClass().getDeclaredField(field.getName());
        } catch (NoSuchFieldException e1) {
            logger.warn("returnDefaultValue NoSuchFieldException field={}, class={}", field.getName(), result.getClass());
            return returnDefaultValue;
        }
        // Access checks are suppressed so private fields can be read.
        resultField.setAccessible(true);
        try {
            returnDefaultValue = resultField.get(result);
        } catch (IllegalAccessException e) {
            logger.warn("returnDefaultValue IllegalAccessException field={}, class={}", resultField.getName(), result.getClass());
        }
        return returnDefaultValue;
    }

    /**
     * Provide the default value of the field type.
     *
     * @param fieldType the type of the field
     * @return Default value of field.
     */
    public final Object defaultValueFor(FieldType fieldType) {
        // Check for nulls that cannot be handled by returning null.
        Object retval = null;
        // Primitive kinds get zero or false because Field.set rejects null for a primitive field,
        // and primitive-array kinds get empty arrays. Every other kind, boxed numbers included,
        // gets null.
        switch (fieldType) {
            case INT_PRIMITIVE_ARRAY:
                retval = new int[]{};
                break;
            case LONG_PRIMITIVE_ARRAY:
                retval = new long[]{};
                break;
            case BOOLEAN_PRIMITIVE_ARRAY:
                retval = new boolean[]{};
                break;
            case DOUBLE_PRIMITIVE_ARRAY:
                retval = new double[]{};
                break;
            case NUMBER_PRIMITIVE_FLOAT:
                retval = (float) 0;
                break;
            case NUMBER_PRIMITIVE_DOUBLE:
                retval = 0D;
                break;
            case NUMBER_PRIMITIVE_INTEGER:
                retval = 0;
                break;
            case NUMBER_PRIMITIVE_LONG:
                retval = 0L;
                break;
            case BOOLEAN_PRIMITIVE:
                retval = false;
                break;
            default:
                retval = null;
                break;
        }
        return retval;
    }

    /**
     * Maps a field name to its alternative JSON key, but only for fields declared in Account;
     * fields declared in any other class, including subclasses of Account, keep their own name. A
     * leading "_is" is dropped and the next letter lowercased, so _isActive becomes active.
     * Otherwise one leading underscore is dropped, so _name becomes name.
     */
    public final String jsonKeyFor(Field field) {
        String key = field.getName();
        if (Account.class.equals(field.getDeclaringClass())) {
            if (key.startsWith("_is")) {
                key = key.substring(3);
                key = key.substring(0, 1).toLowerCase() + key.substring(1);
            } else if (key.startsWith("_")) {
                key = key.substring(1);
            }
        }
        return key;
    }

    /**
     * Always throws IllegalStateException, with a message carrying both the FieldType and the
     * bean's class name.
     */
    public final void throwUnsupported(FieldType fieldType, Object result) {
        throw new IllegalStateException(String.format("Unsupported type: %s (%s)", fieldType, result.getClass().getName()));
    }

    /**
     * A BigDecimal already produced by org.json is returned as it is. Any other value is parsed
     * from its text, so the Integer 12 gives 12 and the Double 0.1 gives 0.1 from its string form.
     * Text that does not parse is logged and yields 0 rather than an exception.
     */
    public final BigDecimal getBigDecimal(JSONObject values, String key) throws JSONException {
        Object field = values.get(key);
        if( field instanceof BigDecimal) {
            return (BigDecimal) field;
        }
        try {
            return new BigDecimal(field.toString());
        } catch (Exception e) {
            logger.error("JSONObject[{}] could not be converted to BigDecimal.", key);
        }
        return new BigDecimal(0);
    }

    /**
     * Same scheme for BigInteger: the Integer 7 gives 7, while text with a fraction such as 1.5
     * fails to parse and yields 0 after logging.
     */
    public final BigInteger getBigInteger(JSONObject values, String key) throws JSONException {
        Object field = values.get(key);
        if( field instanceof BigInteger) {
            return (BigInteger) field;
        }
        try {
            return new BigInteger(field.toString());
        } catch (Exception e) {
            logger.error("JSONObject[{}] could not be converted to BigInteger.", key);
        }
        return BigInteger.valueOf(0);
    }

    /**
     * Each element must convert to a boolean, or JSONException escapes to the caller; the result
     * is as long as the JSON array.
     */
    public final Boolean[] getBooleanArray(Object result, JSONArray values, Field field) throws JSONException {
        Boolean[] targetBooleans = new Boolean[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetBooleans[i] = values.getBoolean(i);
        }
        return targetBooleans;
    }


    /**
     * Returns null when the value is missing or cannot be read as a boolean, so the boxed field
     * receives null.
     */
    public final Boolean getBoxedBoolean(JSONObject values, String key) {
        Boolean value = null;
        try {
            value = values.getBoolean(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    public final boolean[] getPrimitiveBooleanArray(Object result, JSONArray values, Field field) throws JSONException {
        boolean[] targetBooleans = new boolean[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetBooleans[i] = values.getBoolean(i);
        }
        return targetBooleans;
    }


    /**
     * The primitive variant returns false on the same failures, because a primitive field cannot
     * be given null.
     */
    public final boolean getBoolean(JSONObject values, String key) {
        boolean value = false;
        try {
            value = values.getBoolean(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    /**
     * Elements are converted one by one, and the first one that cannot be read as a double aborts
     * with JSONException.
     */
    public final Double[] getDoubleArray(Object result, JSONArray values, Field field) throws JSONException {
        Double[] targetDoubles = new Double[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetDoubles[i] = values.getDouble(i);
        }
        return targetDoubles;
    }

    /**
     * null when the value cannot be read as a double.
     */
    public final Double getBoxedDouble(JSONObject values, String key) {
        Double value = null;
        try {
            value = values.getDouble(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    public final double[] getPrimitiveDoubleArray(Object result, JSONArray values, Field field) throws JSONException {
        double[] targetDoubles = new double[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetDoubles[i] = values.getDouble(i);
        }
        return targetDoubles;
    }

    /**
     * 0 when the value cannot be read as a double.
     */
    public final double getDouble(JSONObject values, String key) {
        double value = 0;
        try {
            value = values.getDouble(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    /**
     * A null name gives null; otherwise the field's declared enum type resolves the constant.
     */
    public final Enum getEnum(Object result, String value, Field field) {
        if (value == null) {
            return null;
        }
        return Enum.valueOf((Class) field.getType(), value);
    }

    /**
     * Wraps the path string without checking that the file exists.
     */
    public final File getFile(Object result, String path, Field field) {
        return new File(path);
    }

    public final Integer[] getIntegerArray(Object result, JSONArray values, Field field) throws JSONException {
        Integer[] targetInt = new Integer[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetInt[i] = values.getInt(i);
        }
        return targetInt;
    }

    /**
     * null when the value cannot be read as an int.
     */
    public final Integer getBoxedInteger(JSONObject values, String key) {
        Integer value = null;
        try {
            value = values.getInt(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    public final int[] getPrimitiveIntArray(Object result, JSONArray values, Field field) throws JSONException {
        int[] targets = new int[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targets[i] = values.getInt(i);
        }
        return targets;
    }

    /**
     * 0 when the value cannot be read as an int.
     */
    public final int getInt(JSONObject values, String key) {
        int value = 0;
        try {
            value = values.getInt(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    /**
     * Builds an ArrayList from a JSON array, and a null array gives an empty list. When clazz is
     * null, the element class is the field's first generic type argument, or Object for a raw
     * field. That argument must be a plain class: List<List<String>> or a wildcard fails the cast
     * with ClassCastException.
     */
    public ArrayList parseList(JSONArray values, Field theField, Class clazz) throws IllegalAccessException, InstantiationException, JSONException {
        theField.setAccessible(true);
        if (clazz == null) {
            if (theField.getGenericType() instanceof ParameterizedType) {
                clazz = (Class) ((ParameterizedType) theField.getGenericType()).getActualTypeArguments()[0];
            } else {
                clazz = Object.class;
            }
        }
        FieldClassifier.classify(clazz);
        ArrayList list = new ArrayList();

        if (values != null) {
            Object item;
            for (int i = 0; i < values.length(); i++) {
                // Each entry starts as its raw JSON value (null for JSON null); JSON objects are
                // parsed into an instance of the element class.
                item = values.isNull(i) ? null : values.get(i);
                // Detection uses the raw value, so JSON null, which is JSONObject.NULL and not a
                // JSONObject, never reaches parseObject.
                if (values.get(i) instanceof JSONObject) {
                    item = parseObject((JSONObject) values.get(i), item, theField, clazz);
                } else {
                    FieldType fieldType = FieldClassifier.classify(values.get(i).getClass());
                    // JSON value kinds that have no case here, for example nested arrays, leave
                    // the raw JSON value in the list.
                    switch (fieldType) {
                        // Recognized scalar kinds are re-read through the matching typed getter,
                        // so the list holds Integer, Double, Long, String or Boolean values.
                        case NUMBER_INTEGER:
                        case NUMBER_PRIMITIVE_INTEGER:
                            item = values.getInt(i);
                            break;
                        case NUMBER_DOUBLE:
                        case NUMBER_PRIMITIVE_DOUBLE:
                            item = values.getDouble(i);
                            break;
                        case NUMBER_LONG:
                        case NUMBER_PRIMITIVE_LONG:
                            item = values.getLong(i);
                            break;
                        case STRING:
                            item = values.getString(i);
                            break;
                        case BOOLEAN:
                        case BOOLEAN_PRIMITIVE:
                            item = values.getBoolean(i);
                            break;
                    }
                }
                list.add(item);
            }
        }
        return list;
    }

    public final Long[] getLongArray(Object result, JSONArray values, Field field) throws JSONException {
        Long[] targetLong = new Long[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetLong[i] = values.getLong(i);
        }
        return targetLong;
    }

    /**
     * null when the value cannot be read as a long.
     */
    public final Long getBoxedLong(JSONObject values, String key) {
        Long value = null;
        try {
            value = values.getLong(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    public final long[] getPrimitiveLongArray(Object result, JSONArray values, Field field) throws JSONException {
        long[] targetLongs = new long[values.length()];
        for (int i = 0; i < values.length(); i++) {
            targetLongs[i] = values.getLong(i);
        }
        return targetLongs;
    }

    /**
     * 0 when the value cannot be read as a long.
     */
    public final long getLong(JSONObject values, String key) {
        long value = 0;
        try {
            value = values.getLong(key);
        } catch (JSONException ex) {

        }
        return value;
    }

    /**
     * Builds a map with string keys from a JSON object. The value class is the field's second
     * generic type argument, or Object for a raw field, and must be a plain class for the cast to
     * succeed. Entries go into a HashMap, so the JSON key order is not kept.
     */
    public final Map parseMap(JSONObject values, Field field) throws IllegalAccessException, InstantiationException, JSONException {
        Class itemType = Object.class;
        Object item;
        Map map = new HashMap();
        if (field.getGenericType() instanceof ParameterizedType) {
            itemType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
        }
        Iterator<String> iterator = values.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            item = values.get(key);
            // The kind is taken from the value's runtime class rather than the declared value
            // type, so scalar kinds listed below are stored as parsed whatever the map's value
            // type.
            FieldType fieldType = FieldClassifier.classify(item.getClass());
            // Simple values are kept as they are; nested objects are parsed into the value type
            switch (fieldType) {
                case NUMBER_INTEGER:
                case NUMBER_PRIMITIVE_INTEGER:
                case NUMBER_DOUBLE:
                case NUMBER_PRIMITIVE_DOUBLE:
                case NUMBER_LONG:
                case NUMBER_PRIMITIVE_LONG:
                case STRING:
                case BOOLEAN:
                case BOOLEAN_PRIMITIVE:
                    break;
                default:
                    // JSON null stays null. Nested JSON arrays are not parsed; each one becomes an
                    // empty new instance of the value type.
                    item = item instanceof JSONObject
                            ? parseObject((JSONObject) item, null, field, itemType)
                            : JSONObject.NULL.equals(item) ? null : itemType.newInstance();
                    break;
            }
            map.put(key, item);
        }
        return map;
    }

    /**
     * Copies a JSON array of arrays into a jagged Object[][], so [[1,2],[3]] gives rows of length
     * 2 and 1. Every outer element must be a JSON array, or the cast throws ClassCastException.
     * Inner values are kept as org.json produced them.
     */
    public final Object[][] parseNestedArray(JSONArray values) throws JSONException {
        Object[][] targets = new Object[values.length()][];
        for (int i = 0; i < values.length(); i++) {
            JSONArray itemValues = (JSONArray) values.get(i);
            targets[i] = new Object[itemValues.length()];
            for (int j = 0; j < itemValues.length(); j++) {
                targets[i][j] = itemValues.get(j);
            }
        }
        return targets;
    }

}
