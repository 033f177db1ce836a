package json;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

/**
 * Where the app's key store lies: the first key store file (.p12, .pfx, .bks, .jks) of the
 * "keystore" directory that CacheInitializer copies from the assets into the app's bin directory,
 * with the store's password in a file of the same name ending ".pass" beside it.
 */
public class KeySource {
    public static final String KEYSTORE_DIR = "keystore";
    private static final String[] EXTENSIONS = {".p12", ".pfx", ".bks", ".jks"};

    private final File directory;

    public KeySource() {
        this(new File(String.valueOf(MoboPaths.BIN_DIR) + KEYSTORE_DIR));
    }

    public KeySource(File directory) {
        this.directory = directory;
    }

    /** The key store file; NotFoundException when the directory holds none. */
    public File getKeyStoreFile() throws NotFoundException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase(java.util.Locale.ROOT);
                for (String extension : EXTENSIONS) {
                    if (file.isFile() && name.endsWith(extension)) {
                        return file;
                    }
                }
            }
        }
        throw new NotFoundException("No key store in " + directory);
    }

    /** The key store's type from its file name: PKCS12 for .p12/.pfx, BKS, else JKS. */
    public String getType(File keyStoreFile) {
        String name = keyStoreFile.getName().toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".p12") || name.endsWith(".pfx")) {
            return "PKCS12";
        }
        return name.endsWith(".bks") ? "BKS" : "JKS";
    }

    /** The password file beside the key store; an empty password when there is none. */
    public char[] getPassword(File keyStoreFile) {
        String name = keyStoreFile.getName();
        int dot = name.lastIndexOf('.');
        File passFile = new File(keyStoreFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".pass");
        if (!passFile.isFile()) {
            return new char[0];
        }
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(passFile.toPath());
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8).trim().toCharArray();
        } catch (java.io.IOException e) {
            return new char[0];
        }
    }
}
