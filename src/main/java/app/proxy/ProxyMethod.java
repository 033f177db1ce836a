package app.proxy;

import android.content.Context;

/**
 * Implements methods for setting the global proxy in different versions of
 * Android.
 */
public abstract class ProxyMethod {
    /**
     * Disable proxy
     * 
     * @return result of the operation
     */
    public abstract ProxyResult disable(Context ctx);

    /**
     * Enable proxy;
     * 
     * @param ctx Android Context
     * @param host Proxy host
     * @param port Proxy port
     * @param exclList Proxy exclusion list
     * @return result of the operation
     */
    public abstract ProxyResult enable(Context ctx, String host, int port, String exclList);

    /**
     * Describes the current proxy.
     * 
     * @param ctx Android Context
     * @return result holding the proxy description
     */
    public abstract ProxyResult getProxy(Context ctx);

}
