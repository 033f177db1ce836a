package com.velledex.cacheengine;

/**
 * The application that owns the dependency graph. The application registers itself with
 * {@link ComponentProvider} in onCreate; activities, services and receivers then reach the graph
 * through the provider, either asking the host to inject them or asking for the component itself.
 * A host is the application, so it is also the module context of the engine.
 */
public interface ComponentHost extends AppModuleContext {

    /** Injects the @Inject members of the given object from the graph. */
    void injectMembers(Object obj);

    /** The graph; null until the application has built it. */
    Object getComponent();

    default void inject(Object obj) {
        injectMembers(obj);
    }

    default Object component() {
        return getComponent();
    }

    default Object get() {
        return getComponent();
    }
}
