package keystore;

import com.velledex.utilities.exceptions.NotFoundException;

import java.security.KeyStore;

import app.parser.ParserApi;

/**
 * The credential store used when the app ships no key store: it holds nothing, so every lookup
 * reports NotFoundException and the providers go without client credentials.
 */
public class EmptyCredentialStore implements ParserApi {

    @Override
    public KeyStore getKeyStore() throws NotFoundException {
        throw new NotFoundException("No credential store");
    }
}
