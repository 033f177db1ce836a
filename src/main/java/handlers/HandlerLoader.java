package handlers;

/**
 * Loads an app extender (a handler class an app configuration names) by its class name.
 */
public abstract class HandlerLoader {

    /** Loads the class and creates an instance with its no-argument constructor. */
    public static Object load(String className)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class<?> type = Class.forName(className);
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException("No no-argument constructor: " + className);
        } catch (java.lang.reflect.InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("Constructor failed: " + className);
            ie.initCause(e.getCause());
            throw ie;
        }
    }
}
