package keystore;

import java.security.KeyStore;

import app.parser.ParserApi;

/**
 * A credential store over a key store loaded from the app's keystore directory.
 */
public class FileCredentialStore implements ParserApi {
    private final KeyStore keyStore;

    public FileCredentialStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }
}
