/*
 * Represents a field by its name and a map from annotation type to annotation instance, with value
 * equality over both. The builder collects annotations and freezes them into an unmodifiable copy
 * at build time.
 */
package field.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a field. Its properties are represented by annotation instances.
 */
public final class FieldDescriptor {

    public final String name;

    public final Map properties;

    /**
     * Stores the given map as is, without copying; of and Builder.build pass immutable maps.
     */
    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of that exact type was added.
     */
    public Annotation getAnnotation(Class annotationType) {
        return (Annotation) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor that = (FieldDescriptor) o;
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the annotation values, not their types.
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + '}';
    }

    public static final class Builder {

        public final String name;
        public Map annotations = null;

        public Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copying at build time means later addAnnotation calls on the same builder do not
            // change descriptors already built.
            Map properties = annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(annotations));
            return new FieldDescriptor(name, properties);
        }

        public Builder addAnnotation(Annotation annotation) {
            if (annotations == null) {
                annotations = new HashMap();
            }
            // Keyed by annotation type, so adding a second annotation of the same type replaces
            // the first.
            annotations.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
