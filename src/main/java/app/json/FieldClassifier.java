package app.json;

import java.lang.reflect.Field;

/**
 * The reflective mapper's view of the type rules; the same rules as JsonTypes, so what JsonWriter
 * writes the mapper reads back.
 */
public final class FieldClassifier {

    private FieldClassifier() {
    }

    public static FieldType classify(Class type) {
        return JsonTypes.getFieldType(type);
    }

    public static boolean shouldSkip(Field field) {
        return JsonTypes.shouldSkip(field);
    }
}
