package com.velledex.web.net;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Test;

public class SslChannelTest {

    @After
    public void tearDown() {
        SslChannel.defaultContext = null;
    }

    /** A TLS 1.2 server answers right after its Finished; the answer, read with it, stays for the reader. */
    @Test
    public void dataReadWithTheLastHandshakeMessagesIsKept() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = generator.generate(pair.getPrivate());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        keys.setCertificateEntry("trusted", cert);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "pw".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLSv1.2");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SslChannel.defaultContext = SSLContext.getInstance("TLS");
        SslChannel.defaultContext.init(null, trustManagers.getTrustManagers(), null);

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setEnabledProtocols(new String[] { "TLSv1.2" });
            new Thread(() -> {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    peer.startHandshake();
                    peer.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                    peer.getOutputStream().flush();
                    peer.getInputStream().read();
                } catch (IOException closed) {
                    // the client has gone
                }
            }).start();

            SslChannel channel = new SslChannel(null, false);
            channel.configure("localhost", server.getLocalPort());
            try (Selector selector = Selector.open(); SocketChannel socket = SocketChannel.open(server.getLocalSocketAddress())) {
                socket.configureBlocking(false);
                SelectionKey key = socket.register(selector, 0);
                SSLEngineResult.HandshakeStatus status = null;
                // the peer's answers are read once they have all come in
                for (int i = 0; i < 50 && status != SSLEngineResult.HandshakeStatus.FINISHED; i++) {
                    try {
                        status = channel.doHandshake(key, (host, session) -> true);
                    } catch (SslChannel.HandshakeWaitException waiting) {
                        Thread.sleep(200);
                    }
                }

                assertEquals(SSLEngineResult.HandshakeStatus.FINISHED, status);
                assertEquals("hello", new String(channel.appInBuffer.array(), 0, channel.appInBuffer.position(), StandardCharsets.US_ASCII));
            }
        }
    }
}
