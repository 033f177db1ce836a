package com.velledex.cacheengine;

import android.content.Context;

/**
 * Process-wide access to the {@link ComponentHost} (the application) and to the module context set
 * during startup. The lookups take any Context: the host is the registered application, or, before
 * registration, the application object of the given context when that is a host.
 */
public enum ComponentProvider {
    INSTANCE;

    private volatile ComponentHost host;
    private volatile AppModuleContext context;

    /** Registers the application as the host of the graph. */
    public void register(ComponentHost host) {
        this.host = host;
    }

    /**
     * Sets the module context once.
     *
     * @return true if this call set it, false if a context was already set
     */
    public synchronized boolean setContext(AppModuleContext moduleContext) {
        if (context != null) {
            return false;
        }
        context = moduleContext;
        return true;
    }

    public AppModuleContext getContext() {
        return context;
    }

    public ComponentHost getHost(Context ctx) {
        ComponentHost registered = host;
        if (registered != null) {
            return registered;
        }
        Context app = ctx.getApplicationContext();
        if (app instanceof ComponentHost) {
            return (ComponentHost) app;
        }
        if (ctx instanceof ComponentHost) {
            return (ComponentHost) ctx;
        }
        throw new IllegalStateException("No ComponentHost registered for " + ctx);
    }

    public ComponentHost get(Context ctx) {
        return getHost(ctx);
    }

    public ComponentHost getHolder(Context ctx) {
        return getHost(ctx);
    }

    public ComponentHost from(Context ctx) {
        return getHost(ctx);
    }

    public ComponentHost forContext(Context ctx) {
        return getHost(ctx);
    }

    public ComponentHost getComponent(Context ctx) {
        return getHost(ctx);
    }

    public ComponentHost getInjector(Context ctx) {
        return getHost(ctx);
    }
}
