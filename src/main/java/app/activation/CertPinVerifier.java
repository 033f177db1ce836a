package app.activation;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SslChannel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.headers.ConnectionVerifier;

/**
 * This class handles the low-level specifics of SSL certificate pinning. Pins are computed as SHA (256 bit) hashes
 * of each certificates Subject Public Key Info block. All pins must be converted to base64.
 * <p/>
 * The server certificate chain is first checked against the default trust manager and the hostname; then a pin must
 * exist for one of the certificates in the verified chain, otherwise a "Certificate pinning failure" is raised.
 * If no pins are given, the trusted chain alone is accepted.
 */
public class CertPinVerifier implements ConnectionVerifier {


    public final static Logger log = MoboLogger.INSTANCE.getLogger(ControlMessageFactory.class.getSimpleName());


    @Override
    public boolean verifyConnection(HttpsURLConnection conn, Set pinnedNames) {
        // Stays false on any caught SSLException, including a pinning failure, so every failure
        // path returns false rather than propagating.
        boolean validated = false;
        try {
            X509TrustManagerExtensions trustManager = new X509TrustManagerExtensions(SslChannel.getDefaultTrustManager());

            boolean isHostTrusted = isHostTrusted(trustManager, conn);
            if (isHostTrusted) { // do we have a CA
                validated = checkPins(trustManager, conn, pinnedNames);
            }
        } catch (NotFoundException e) {
            log.error("No trust manager found", e);
        } catch (SSLException e) {
            log.error("Validation failed", e);
        }

        if (validated) {
            log.debug("Certificate validated for: hostname={} fingerprints={}",conn.getURL().getHost(), pinnedNames);

        } else {
            log.error("Certificate validation failed for: hostname={} fingerprints={}", conn.getURL().getHost(), pinnedNames);
        }


        return validated;
    }

    public final boolean isHostTrusted(X509TrustManagerExtensions truster, HttpsURLConnection conn) throws SSLException {

        return SslChannel.anyCertificateMatches(conn.getURL().getHost(), getServerChain(truster, conn));
    }


    public final List getServerChain(X509TrustManagerExtensions truster, HttpsURLConnection conn) throws SSLException {

        Certificate[] serverCerts = conn.getServerCertificates();
        // Throws ArrayStoreException if the server sent a certificate that is not an
        // X509Certificate.
        X509Certificate[] serverChain = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        String keyType = "RSA";
        String hostname = conn.getURL().getHost();
        List trustedChain = new ArrayList();
        try {
            // A CertificateException from the trust manager is rethrown as SSLException so
            // verifyConnection catches it and returns false.
            trustedChain = truster.checkServerTrusted(serverChain, keyType, hostname);
        } catch (CertificateException e) {
          throw new SSLException(e);
        }

        return trustedChain;

    }


    /**
     * Returns true without checking anything when the pin set is null or empty, so an empty set
     * means the trusted chain alone is accepted; a non-empty set with no match always throws
     * instead of returning false.
     */
    public final boolean checkPins(X509TrustManagerExtensions truster, HttpsURLConnection conn, Set<String> pinnedFingerprints) throws SSLException {

        if (pinnedFingerprints != null && (!pinnedFingerprints.isEmpty())) {

            List<String> fingerprints = new LinkedList<>();
            List<String> chainCNs = new LinkedList<>();

            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

                // The chain is rebuilt and re-verified here, so pins are compared against the
                // trust manager's verified chain rather than the raw certificates the server sent.
                for (X509Certificate cert : (List<X509Certificate>) getServerChain(truster, conn)) {
                    byte[] publicKey = cert.getPublicKey().getEncoded();
                    // digest() resets the MessageDigest, so reusing one instance across the loop
                    // yields an independent hash per certificate.
                    sha256.update(publicKey, 0, publicKey.length);
                    String pinSha256 = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
                    fingerprints.add(pinSha256);
                    chainCNs.add(cert.getSubjectDN().toString());

                    // Any single certificate in the chain matching a pin is enough; the loop stops
                    // at the first match, so later certificates are not hashed.
                    if (pinnedFingerprints.contains(pinSha256)) {
                        return true; // fixed pin on key
                    }

                }
            } catch (NoSuchAlgorithmException e) {
                throw new SSLException(e);
            }
            // The message lists every computed pin and subject, in chain order, to show which
            // values would have matched.
            String errMsg = "Certificate pinning failure\n  Peer certificate chain:\n  " + fingerprints + "\n  " + chainCNs;
            throw new SSLPeerUnverifiedException(errMsg);
        }

        return true;

    }


}
