/*
 * Wraps a ProxyApi session as a DeeplinkHandlerProvider. getHandler returns a new
 * NoOpDeeplinkHandler on every call.
 */
package app.engine;

import auth.provider.DeeplinkHandlerProvider;
import app.deeplink.DeeplinkHandler;
import app.deeplink.NoOpDeeplinkHandler;
import app.dns2.ProxyApi;

public class SessionDeeplinkProvider implements DeeplinkHandlerProvider
{
    public final ProxyApi session;

    public SessionDeeplinkProvider(ProxyApi session) {
        this.session = session;
    }

    @Override
    public DeeplinkHandler getHandler() {
        return new NoOpDeeplinkHandler();
    }
}
