package factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.parser.ParserApi;
import json.KeySource;
import keystore.EmptyCredentialStore;

public class CredentialStoreFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The key store of the keystore directory is loaded with the password of its .pass file. */
    @Test
    public void loadsTheKeyStoreWithItsPassword() throws Exception {
        File dir = tmp.newFolder("keystore");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("client", new KeyStore.SecretKeyEntry(new javax.crypto.spec.SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("secret".toCharArray()));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "client.p12"))) {
            ks.store(out, "secret".toCharArray());
        }
        Files.write(new File(dir, "client.pass").toPath(), "secret\n".getBytes(StandardCharsets.UTF_8));

        ParserApi store = CredentialStoreFactory.create(new KeySource(dir));

        assertTrue(store.getKeyStore().containsAlias("client"));
    }

    /** No key store: NotFoundException, and the empty store the graph then uses has none either. */
    @Test
    public void noKeyStoreIsNotFound() throws Exception {
        try {
            CredentialStoreFactory.create(new KeySource(tmp.newFolder("empty")));
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            new EmptyCredentialStore().getKeyStore();
            fail();
        } catch (NotFoundException expected) {
        }
    }

    /** A wrong password makes the store unreadable, reported as not found. */
    @Test
    public void wrongPasswordIsNotFound() throws Exception {
        File dir = tmp.newFolder("keystore");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "client.p12"))) {
            ks.store(out, "secret".toCharArray());
        }
        Files.write(new File(dir, "client.pass").toPath(), "wrong".getBytes(StandardCharsets.UTF_8));
        try {
            CredentialStoreFactory.create(new KeySource(dir));
            fail();
        } catch (NotFoundException expected) {
            assertEquals(true, expected.getMessage().contains("client.p12"));
        }
    }
}
