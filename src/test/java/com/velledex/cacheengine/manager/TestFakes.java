package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cacheengine.ComponentHost;
import com.velledex.cacheengine.ComponentProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.core.PreferenceApi;

/** Test doubles for the service-manager, receiver and notification tests: recording interfaces, preferences over a map, the component host. */
public final class TestFakes {
    private TestFakes() {
    }

    /** An implementation of {@code type} that writes each call as "name(arg, ...)" to calls and answers defaults. */
    public static <T> T recorder(Class<T> type, final List<String> calls) {
        return type.cast(Proxy.newProxyInstance(TestFakes.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                    List<String> shown = new ArrayList<>();
                    if (args != null) for (Object a : args) shown.add(String.valueOf(a));
                    calls.add(method.getName() + "(" + String.join(", ", shown) + ")");
                    return defaultValue(method.getReturnType());
                }));
    }

    /** Preferences kept in {@code store} (keys are PrefKeys); the interface's other names go through its defaults. */
    public static PreferenceApi prefs(final Map<Object, Object> store) {
        InvocationHandler h = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            String name = method.getName();
            Object key = args == null || args.length == 0 ? null : args[0];
            switch (name) {
                case "isPrefEnabled":
                    return Boolean.TRUE.equals(store.get(key));
                case "readInt":
                    return store.get(key) instanceof Number ? ((Number) store.get(key)).intValue() : 0;
                case "readLong":
                    return store.get(key) instanceof Number ? ((Number) store.get(key)).longValue() : 0L;
                case "readFloat":
                    return store.get(key) instanceof Number ? ((Number) store.get(key)).floatValue() : 0f;
                case "readString":
                    return store.get(key) == null ? null : String.valueOf(store.get(key));
                case "readValue":
                    return store.get(key);
                case "getStringSet2":
                    return store.get(key) == null ? Collections.emptySet() : store.get(key);
                case "setBooleanPref": case "setStringPref": case "setStringPref2": case "setIntPref":
                case "setLongPref": case "putStringSet2":
                    store.put(key, args[1]);
                    return true;
                case "hasBooleanPref": case "hasPref":
                    return store.containsKey(key);
                case "clearPref":
                    store.remove(key);
                    return null;
                case "removePref":
                    return store.remove(key) != null;
                case "isReady": case "isLoaded":
                    return true;
                default:
                    return defaultValue(method.getReturnType());
            }
        };
        return (PreferenceApi) Proxy.newProxyInstance(TestFakes.class.getClassLoader(), new Class<?>[]{PreferenceApi.class}, h);
    }

    /** Registers the application as the host of {@code component}; {@code null} unregisters. */
    public static void host(final Context app, final Object component) {
        if (component == null) {
            ComponentProvider.INSTANCE.register(null);
            return;
        }
        ComponentProvider.INSTANCE.register(new ComponentHost() {
            @Override public Context getApplicationContext() { return app; }
            @Override public void injectMembers(Object obj) { }
            @Override public Object getComponent() { return component; }
        });
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return "fake@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }
}
