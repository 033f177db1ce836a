package auth.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.dns2.ConfigBackedSettings;
import app.dns2.DcpProxy;
import app.dns2.ProxyApi;
import app.noauth.NullAuthenticator;

public class AuthenticatorRegistryTest {

    @Before
    public void clearCache() {
        AuthenticatorRegistry.defaultAuthenticator = null;
        AuthenticatorRegistry.dcpAuthenticator = null;
        AuthenticatorRegistry.etpLiteAuthenticator = null;
        AuthenticatorRegistry.nullAuthenticator = null;
    }

    private static ProxyApi byType(String type) {
        return AuthenticatorRegistry.getAuthenticatorByType(type, null, null, null, null, null, null, null, null);
    }

    /** The API type gets a never-retryable ConfigBackedSettings, built once and reused whatever the case of the type. */
    @Test
    public void apiTypeIsBuiltOnceAndReused() {
        ProxyApi first = byType("API");

        assertTrue(first instanceof ConfigBackedSettings);
        assertFalse(((ConfigBackedSettings) first).isRetryable());
        assertSame(first, byType("api"));
    }

    /** DCP matches case-insensitively and has its own instance. */
    @Test
    public void dcpTypeGetsTheDcpProxy() {
        ProxyApi dcp = byType("dcp");

        assertTrue(dcp instanceof DcpProxy);
        assertSame(dcp, byType("DCP"));
    }

    /** The default lookup passes no type, so it always answers the shared NullAuthenticator, as do unknown types. */
    @Test
    public void defaultAndUnknownTypesGetTheNullAuthenticator() {
        ProxyApi fallback = AuthenticatorRegistry.getDefaultAuthenticator(null, null, null, null, null, null, null, null);

        assertTrue(fallback instanceof NullAuthenticator);
        assertSame(fallback, byType("SomethingElse"));
    }
}
