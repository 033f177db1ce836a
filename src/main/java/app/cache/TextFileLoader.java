package app.cache;

import app.core.TextUtils2;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * Reads a whole file into memory as UTF-8 text on construction.
 */
public class TextFileLoader {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(TextFileLoader.class.getName());

    public final StringBuilder contents = new StringBuilder();

    /**
     * Any read failure leaves the object unbuilt; FileNotFoundException is rethrown as is.
     */
    public TextFileLoader(File file) throws IOException {
        try {
            load(file);
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            // the search result is not used; the exception is passed on unchanged
            msg.indexOf("being used by another process");
            throw e;
        }
    }

    /**
     * Reports UTF-8, the charset load decodes the file with.
     */
    public Charset getCharset() {
        return TextUtils2.UTF8;
    }

    /**
     * Appends to contents, so calling it again adds the file's text after what is already held.
     */
    public final void load(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), TextUtils2.UTF8));
            char[] buffer = new char[4096];

            // Reads in 4096-char chunks until end of stream, appending only the cnt chars each
            // read filled.
            int cnt = reader.read(buffer, 0, buffer.length);
            while (cnt != -1) {
                contents.append(buffer, 0, cnt);
                cnt = reader.read(buffer, 0, buffer.length);
            }
        } finally {
            // Closes the reader even when a read throws.
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public String toString() {
        return contents.toString();
    }
}
