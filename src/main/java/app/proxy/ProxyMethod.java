package app.proxy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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


    /** The preferred APN of the mobile network (name null when none is known). */
    public static class ApnInfo {
        public String name;
        public String apn;
        public String proxy;
        public String port;
    }

    /**
     * Reads the preferred APN from the system's carrier table.
     *
     * @throws SecurityException when the app may not read the APN settings
     */
    public ApnInfo getApnInfo(Context ctx) {
        ApnInfo info = new ApnInfo();
        Cursor c = ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                new String[] {"name", "apn", "proxy", "port"}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    info.name = c.getString(0);
                    info.apn = c.getString(1);
                    info.proxy = c.getString(2);
                    info.port = c.getString(3);
                }
            } finally {
                c.close();
            }
        }
        return info;
    }
}
