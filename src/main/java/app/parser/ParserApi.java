package app.parser;

import com.velledex.utilities.exceptions.NotFoundException;

import java.security.KeyStore;

/**
 * The engine's credential store: the client keys and certificates the authentication providers
 * sign and connect with (CacheEngineModule.provideCredentialStore).
 */
public interface ParserApi {

    /** The loaded key store; NotFoundException when the store holds none. */
    KeyStore getKeyStore() throws NotFoundException;
}
