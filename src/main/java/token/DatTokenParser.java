package token;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velledex.utilities.exceptions.NotFoundException;

import java.nio.charset.StandardCharsets;

import json.JsonMapper;

/**
 * Reads a DAT token (a JWT: header.payload.signature, base64url) far enough to know when it
 * expires. The signature is the token service's business and is not checked here.
 */
public final class DatTokenParser {
    public static final JsonMapper json = new JsonMapper();

    private DatTokenParser() {
    }

    /** The token's "exp" claim (seconds since the epoch) in milliseconds. */
    public static long parseExpiration(String datToken) throws NotFoundException {
        if (datToken == null) {
            throw new NotFoundException("no DAT token");
        }
        String[] parts = datToken.split("\\.");
        if (parts.length < 2) {
            throw new NotFoundException("DAT token is not a JWT");
        }
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
            JsonElement tree = json.parse(payload);
            JsonObject claims = tree.getAsJsonObject();
            JsonElement exp = claims.get("exp");
            if (exp == null || exp.isJsonNull()) {
                throw new NotFoundException("DAT token has no exp claim");
            }
            return Long.parseLong(exp.getAsString().trim()) * 1000L;
        } catch (RuntimeException e) {
            throw new NotFoundException("DAT token payload unreadable: " + e.getMessage());
        }
    }
}
