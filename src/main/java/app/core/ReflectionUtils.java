package app.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods by name, for APIs that may be missing at run time and for
 * diagnostics.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The value of the field {@code name} of {@code target}, looked up in its class (and, when
     * {@code searchSuperclasses}, in its superclasses). Null when there is no such field or it can
     * not be read.
     */
    public static Object getFieldValue(Object target, String name, boolean searchSuperclasses) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (RuntimeException | IllegalAccessException e) {
                // not accessible (for example a JDK class behind module boundaries)
                return null;
            }
        }
        return null;
    }

    /**
     * Calls the public method {@code name} of class {@code cls} on {@code target} with {@code args}
     * (the parameter types are the classes of the arguments).
     *
     * @throws NoSuchMethodException when the class has no such method
     * @throws Exception what the method throws, or why it could not be called
     */
    public static Object invokeMethod(String name, Class<?> cls, Object target, Object[] args) throws Exception {
        Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i] == null ? Object.class : args[i].getClass();
        }
        Method method = cls.getMethod(name, types);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
