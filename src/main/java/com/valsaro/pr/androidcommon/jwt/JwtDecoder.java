package com.valsaro.pr.androidcommon.jwt;

import android.util.Base64;

import com.valsaro.pr.androidcommon.jwt.model.Jwt;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the header and payload of a JWT (header.payload.signature, base64url). The signature is
 * not checked. A token that cannot be decoded gives a Jwt that counts as expired.
 */
public final class JwtDecoder {
    private JwtDecoder() {
    }

    public static Jwt decode(String token) {
        if (token == null) {
            return new Jwt(null, null, true);
        }
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return new Jwt(null, null, true);
        }
        try {
            JSONObject header = new JSONObject(decodePart(parts[0]));
            JSONObject payload = new JSONObject(decodePart(parts[1]));
            return new Jwt(header, payload, false);
        } catch (Exception e) {
            return new Jwt(null, null, true);
        }
    }

    private static String decodePart(String part) {
        byte[] bytes = Base64.decode(part, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
