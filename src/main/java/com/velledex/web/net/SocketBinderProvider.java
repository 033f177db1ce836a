package com.velledex.web.net;

import org.xbill.DNS.SocketBinder;

/**
 * Access to socket binders. 
 */
public interface SocketBinderProvider
{
    /**
     * @return The socket binder.
     */
    public SocketBinder getBinder();
}
