package factories;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import app.parser.ParserApi;
import json.KeySource;
import keystore.FileCredentialStore;

/**
 * Loads the app's credential store from the key store the key source finds.
 */
public final class CredentialStoreFactory {

    private CredentialStoreFactory() {
    }

    /** @throws NotFoundException when there is no key store or it cannot be read */
    public static ParserApi create(KeySource keySource) throws NotFoundException {
        File file = keySource.getKeyStoreFile();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(keySource.getType(file));
            keyStore.load(in, keySource.getPassword(file));
            return new FileCredentialStore(keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new NotFoundException("Key store " + file + " not readable: " + e);
        }
    }
}
