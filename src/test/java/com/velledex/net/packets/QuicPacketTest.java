package com.velledex.net.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class QuicPacketTest {

    @Test
    public void connectionIdLengthPastTheEndIsAParseError() {
        byte[] packet = {(byte) 0xc0, (byte) 0xff, 0, 0, 0x1d, 20, 1, 2, 3};
        assertThrows(ParseException.class, () -> new QuicPacket(ByteBuffer.wrap(packet)));
        packet[5] = (byte) 0x80;
        assertThrows(ParseException.class, () -> new QuicPacket(ByteBuffer.wrap(packet)));
    }

    @Test
    public void initialPacketOfVersionBIsDecrypted() throws Exception {
        // A version "Q043" packet, parsed without decryption, lends its key derivation.
        byte[] q043 = new byte[34];
        q043[0] = (byte) 0x88;
        System.arraycopy("Q043".getBytes(StandardCharsets.ISO_8859_1), 0, q043, 1, 4);
        QuicPacket keys = new QuicPacket(ByteBuffer.wrap(q043));
        byte[] dcid = {1, 2, 3, 4, 5, 6, 7, 8};
        Hkdf hkdf = Hkdf.create();
        byte[] secret = keys.hkdfExpandLabel(hkdf, hkdf.extract(QuicPacket.SALT_VERSION_B, dcid), "client in", 32);

        byte[] name = "a.test".getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer hello = ByteBuffer.allocate(62).put(new byte[] {1, 0, 0, 58, 3, 3}).put(new byte[32])
                .put(new byte[] {0, 0, 2, 0x13, 1, 1, 0, 0, 15, 0, 0, 0, 11, 0, 9, 0, 0, 6}).put(name);
        byte[] frames = ByteBuffer.allocate(65).put(new byte[] {6, 0, 62}).put(hello.array()).array();
        int length = 1 + frames.length + 16;
        byte[] header = ByteBuffer.allocate(19).put(new byte[] {(byte) 0xc0, (byte) 0xff, 0, 0, 0x1d, 8})
                .put(dcid).put(new byte[] {0, 0, (byte) (0x40 | length >> 8), (byte) length, 0}).array();
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.hkdfExpandLabel(hkdf, secret, "quic key", 16), "AES"),
                new GCMParameterSpec(128, keys.hkdfExpandLabel(hkdf, secret, "quic ", 12)));
        gcm.updateAAD(header);
        byte[] packet = ByteBuffer.allocate(header.length + length - 1).put(header).put(gcm.doFinal(frames)).array();
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.hkdfExpandLabel(hkdf, secret, "quic ", 16), "AES"));
        byte[] mask = ecb.doFinal(packet, 22, 16);
        packet[0] ^= mask[0] & 0xf;
        packet[18] ^= mask[1];

        assertEquals("a.test", new QuicPacket(ByteBuffer.wrap(packet)).getServerName());
    }
}
