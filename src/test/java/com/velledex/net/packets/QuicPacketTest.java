package com.velledex.net.packets;

import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.text.ParseException;

import org.junit.Test;

public class QuicPacketTest {

    @Test
    public void connectionIdLengthPastTheEndIsAParseError() {
        byte[] packet = {(byte) 0xc0, (byte) 0xff, 0, 0, 0x1d, 20, 1, 2, 3};
        assertThrows(ParseException.class, () -> new QuicPacket(ByteBuffer.wrap(packet)));
        packet[5] = (byte) 0x80;
        assertThrows(ParseException.class, () -> new QuicPacket(ByteBuffer.wrap(packet)));
    }
}
