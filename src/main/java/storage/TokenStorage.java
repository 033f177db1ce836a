package storage;

import android.util.Base64;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import app.core.PreferenceApi;
import billing2.WrappedException;
import billing3.BillingRequest;

/**
 * The X-Authorization value of the T-Mobile VASP calls: a proof-of-possession token, a JWT signed
 * (RS256) with the app's key, whose "ehts" names the request headers it covers and whose "edts" is
 * the SHA-256 of their values in that order. The key is the environment's one from preferences
 * ({@link #baseUrl()}); a key that can't be had or used ends in a WrappedException, and the
 * callers' error paths take it.
 */
public class TokenStorage extends BillingRequest {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(TokenStorage.class.getSimpleName());

    /** How long a token is valid: two minutes. */
    public static long validitySeconds = 120;

    public TokenStorage(PreferenceApi settings, UiHelper uiHelper) {
        super(settings, uiHelper);
    }

    @Override
    public String buildAuthorization(String token, BillingAction apiAction) throws WrappedException {
        try {
            LinkedHashMap signed = buildHeaders(token, apiAction);
            PrivateKey key = privateKey(baseUrl());
            return sign(signed, key);
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            LOG.warn("PoP token not built: {}", e.getMessage());
            throw new WrappedException(e);
        }
    }

    /** The key as PEM or bare base64 PKCS#8. */
    public static PrivateKey privateKey(String pem) throws GeneralSecurityException {
        if (pem == null || pem.isEmpty()) {
            throw new GeneralSecurityException("no signing key");
        }
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public static String sign(Map headers, PrivateKey key) throws GeneralSecurityException, JSONException {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (names.length() > 0) {
                names.append(';');
            }
            names.append(entry.getKey());
            values.append(entry.getValue());
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(values.toString().getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;

        JSONObject header = new JSONObject();
        header.put("alg", "RS256");
        header.put("typ", "pop");
        JSONObject payload = new JSONObject();
        payload.put("iat", now);
        payload.put("exp", now + validitySeconds);
        payload.put("ehts", names.toString());
        payload.put("edts", base64Url(digest));
        payload.put("jti", UUID.randomUUID().toString());
        payload.put("v", "1");

        String unsigned = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64Url(signature.sign());
    }

    public static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
