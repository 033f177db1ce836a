package app.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 charset, for encoding request and response bodies.
 */
public final class Utf8 {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Utf8() {
    }
}
