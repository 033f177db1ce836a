package app.core;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Key stores for TLS: the client key store (a PKCS12 blob or a key store file under the bin dir,
 * copied there from the "keystore" assets), the CA certificates trusted beside it, and the trust
 * manager and SSL context built from them.
 */
public final class KeyStoreUtils {

    /** Name of the folder under {@link MoboPaths#BIN_DIR} the "keystore" asset tree is copied to. */
    public static final String KEYSTORE_DIR_NAME = "keystore";

    /** Where a client key store comes from and the password that opens it. */
    public interface KeyStoreConfig {
        char[] getPassword();

        /** Opens a new key store holding the client key and certificate. */
        KeyStore load() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
    }

    /** The key store handed to identity loaders. */
    public interface KeyStoreManager extends KeyStoreConfig {
    }

    /** A key store source with its password. */
    public abstract static class KeyStoreSource implements KeyStoreManager {
        private final char[] password;

        protected KeyStoreSource(char[] password) {
            this.password = password;
        }

        @Override
        public char[] getPassword() {
            return password;
        }

        @Override
        public final KeyStore load() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            KeyStore keyStore = KeyStore.getInstance(getType());
            try (InputStream in = open()) {
                keyStore.load(in, password);
            }
            return keyStore;
        }

        protected abstract String getType();

        protected abstract InputStream open() throws IOException;
    }

    /** A PKCS12 blob in memory (client certificate and key from the preferences). */
    public static class Pkcs12KeyStoreSource extends KeyStoreSource {
        private final byte[] bytes;

        public Pkcs12KeyStoreSource(byte[] bytes, char[] password) {
            super(password);
            this.bytes = bytes;
        }

        @Override
        protected String getType() {
            return "PKCS12";
        }

        @Override
        protected InputStream open() {
            return new ByteArrayInputStream(bytes);
        }
    }

    /** A key store file: PKCS12 for .p12/.pfx, the platform's default type otherwise. */
    public static class FileKeyStoreSource extends KeyStoreSource {
        private final File file;

        public FileKeyStoreSource(File file, char[] password) {
            super(password);
            this.file = file;
        }

        @Override
        protected String getType() {
            return isPkcs12(file.getName()) ? "PKCS12" : KeyStore.getDefaultType();
        }

        @Override
        protected InputStream open() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public String toString() {
            return file.toString();
        }
    }

    private KeyStoreUtils() {
    }

    static boolean isPkcs12(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".p12") || lower.endsWith(".pfx");
    }

    /** The key store folder under the bin dir. */
    public static File defaultKeystoreFile() {
        return new File(MoboPaths.BIN_DIR + KEYSTORE_DIR_NAME);
    }

    /**
     * The key store file itself: the given file, or for a folder its first key store file
     * (.p12, .pfx, .bks, .jks, .keystore, by name order).
     */
    public static File resolveKeystoreFile(File file) throws NotFoundException {
        if (file.isFile())
            return file;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                String lower = child.getName().toLowerCase(Locale.US);
                if (child.isFile() && (isPkcs12(lower) || lower.endsWith(".bks") || lower.endsWith(".jks")
                        || lower.endsWith(".keystore")))
                    return child;
            }
        }
        throw new NotFoundException("No keystore at " + file);
    }

    /** Reads every X.509 certificate of the given files (PEM or DER, one or more each). */
    public static List<Certificate> loadCertificates(String[] fileNames) throws IOException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> certificates = new ArrayList<Certificate>();
        for (String fileName : fileNames) {
            try (InputStream in = new FileInputStream(fileName)) {
                certificates.addAll(factory.generateCertificates(in));
            }
        }
        return certificates;
    }

    /** Adds the certificates as trusted entries "ca0", "ca1", ... */
    public static void addCertificates(KeyStore keyStore, Collection<? extends Certificate> certificates)
            throws KeyStoreException {
        int index = 0;
        for (Certificate certificate : certificates) {
            while (keyStore.containsAlias("ca" + index))
                index++;
            keyStore.setCertificateEntry("ca" + index, certificate);
        }
    }

    /** The client key store of the config, with the CA certificates of the given files added. */
    public static KeyStore buildKeyStore(KeyStoreConfig config, String[] caFileNames)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = config.load();
        if (caFileNames != null && caFileNames.length > 0)
            addCertificates(keyStore, loadCertificates(caFileNames));
        return keyStore;
    }

    /** The X509 trust manager trusting the certificates of the key store. */
    public static X509TrustManager createTrustManager(KeyStore keyStore)
            throws NotFoundException, KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;
        }
        throw new NotFoundException("No X509TrustManager");
    }

    /** A TLS context presenting the key store's client key and trusting through the trust manager. */
    public static SSLContext createSslContext(KeyStore keyStore, char[] password, X509TrustManager trustManager)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), new TrustManager[] { trustManager }, null);
        return context;
    }
}
