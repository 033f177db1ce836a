package billing2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.PreferenceApi;
import app.notifications.ProductLicense;
import datasource.DataSourceFactory;
import datasource.LicenseDataSource;

/** Test doubles for the billing tests: preferences over a map, a licence table over a list. */
public final class BillingFakes {
    private BillingFakes() {
    }

    /** Preferences kept in {@code store}; a key holding a Set is a string-set preference. */
    @SuppressWarnings("unchecked")
    public static PreferenceApi prefs(final Map<Object, Object> store) {
        InvocationHandler h = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return identity(proxy, method, args);
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            Object key = args == null || args.length == 0 ? null : args[0];
            Object value = store.get(key);
            switch (method.getName()) {
                case "isPrefEnabled": return Boolean.TRUE.equals(value);
                case "readInt": return value instanceof Number ? ((Number) value).intValue() : 0;
                case "readLong": return value instanceof Number ? ((Number) value).longValue() : 0L;
                case "readString": return value == null ? null : String.valueOf(value);
                case "readValue": return value;
                case "getStringSet2": return value instanceof Set ? new HashSet<>((Set<String>) value) : new HashSet<String>();
                case "putStringSet2": store.put(key, new HashSet<>((Set<String>) args[1])); return true;
                case "setStringPref": case "setStringPref2":
                    if (value instanceof Set) {
                        return ((Set<String>) value).add((String) args[1]);
                    }
                    store.put(key, args[1]);
                    return true;
                case "hasStringPref": return value instanceof Set && ((Set<String>) value).remove(args[1]);
                case "setBooleanPref": case "setIntPref": case "setLongPref": store.put(key, args[1]); return true;
                case "hasBooleanPref": case "hasPref": return store.containsKey(key);
                case "clearPref": store.remove(key); return null;
                case "removePref": return store.remove(key) != null;
                case "isReady": case "isLoaded": return true;
                default: return zero(method.getReturnType());
            }
        };
        return (PreferenceApi) Proxy.newProxyInstance(BillingFakes.class.getClassLoader(), new Class<?>[]{PreferenceApi.class}, h);
    }

    /** The licence table as a list: rows are selected by product and updated by licence id. */
    public static LicenseDataSource licenses(final List<ProductLicense> rows) {
        InvocationHandler h = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return identity(proxy, method, args);
            switch (method.getName()) {
                case "selectAll": return new ArrayList<>(rows);
                case "selectByProduct": {
                    List<ProductLicense> out = new ArrayList<>();
                    for (ProductLicense l : rows) if (l.getProductId().equals(args[0])) out.add(l);
                    return out;
                }
                case "update": {
                    ProductLicense lic = (ProductLicense) args[0];
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).getLicenseId().equals(lic.getLicenseId())) {
                            rows.set(i, lic);
                            return 1;
                        }
                    }
                    return 0;
                }
                default: return zero(method.getReturnType());
            }
        };
        return (LicenseDataSource) Proxy.newProxyInstance(BillingFakes.class.getClassLoader(), new Class<?>[]{LicenseDataSource.class}, h);
    }

    /** A data source factory that hands out {@code licenses} and nothing else. */
    public static DataSourceFactory dataSources(final LicenseDataSource licenses) {
        return (DataSourceFactory) Proxy.newProxyInstance(BillingFakes.class.getClassLoader(), new Class<?>[]{DataSourceFactory.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return identity(proxy, method, args);
                    if ("getLicenseDataSource".equals(method.getName())) return licenses;
                    return zero(method.getReturnType());
                });
    }

    private static Object identity(Object proxy, java.lang.reflect.Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return "fake@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (List.class.equals(type)) return Collections.emptyList();
        return null;
    }
}
