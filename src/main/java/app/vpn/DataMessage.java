/*
 * Encrypts and decrypts data-channel packets. encodeData builds a P_DATA_V2 frame: a 2-byte
 * length, a 4-byte header word holding the opcode, the key id and 24 bits of packetIdBits, a
 * 4-byte packet id, then the ciphertext from PacketCipher. On receipt, the ByteBuffer constructor
 * lets ProtocolPacket read length and opcode, and decodeData reads the id fields, rebuilds the
 * header bytes from the raw buffer and decrypts the rest into payload. A fixed payload marks
 * pings, which isPing recognises after decryption.
 */
package app.vpn;

import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import app.core.Preconditions2;
import app.core.TextUtils2;
import app.crypto.PacketCipher;

public class DataMessage extends ProtocolPacket {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DataMessage.class.getSimpleName());
    /**
     * Fixed 16-byte body that encodePing sends and isPing compares against.
     */
    public static final byte[] PING_PAYLOAD = new byte[]{42, 24, 123, -13, 100, 30, -76, -53, 7, -19, 45, 10, -104, 31, -57, 72};

    public int packetIdBits = 0;
    /**
     * Starts at 1, so the first frame sent carries packet id 1; after decoding it holds the id
     * read from the frame instead.
     */
    public AtomicInteger nextPacketId = new AtomicInteger(1);

    public DataMessage() {
    }

    public DataMessage(ByteBuffer input, PacketCipher cryptoMaterial) throws CryptoException, InvalidInputException, ClassNotFoundException {
        super(input);
        decodeData(this, cryptoMaterial);
    }

    /**
     * Header bytes after the 2-byte length prefix: 1 for P_ACK_V1, 8 for P_DATA_V2 (header word
     * plus packet id) and 5 for P_DATA_V1 (opcode byte plus packet id); any other opcode throws.
     */
    public static short headerLength(Opcode opcode) {
        if (opcode == Opcode.P_ACK_V1) {
            return 1;
        } else if (opcode == Opcode.P_DATA_V2) {
            return 2 * Integer.BYTES;
        } else if (opcode == Opcode.P_DATA_V1) {
            return 1 + Integer.BYTES;
        }
        throw new UnsupportedOperationException("Unsupported data message: " + opcode);
    }

    public static ByteBuffer encodeData(Opcode opcode, DataMessage packet, ByteBuffer plainText, PacketCipher cryptoMaterial) throws CryptoException, InvalidInputException, ClassNotFoundException {
        Preconditions2.checkArgument(opcode == Opcode.P_DATA_V2, "Only making P_DATA_V2 messages");
        int packetIdOpAndKeyId = (opcode.getCode() << 3) | packet.keyId;
        // The opcode/key-id byte goes in the top 8 bits and packetIdBits is masked to its low 24;
        // with code 9 and key id 0 the top byte is 72.
        byte[] payloadHeader = InetHelper.intToBytes(((packetIdOpAndKeyId & 0xff) << 24) | (packet.packetIdBits & 0x00ffffff));
        byte[] packetIdLocal = InetHelper.intToBytes(packet.nextPacketId.getAndIncrement());
        // The packet id goes in the first array group and the full 8 header bytes in the second,
        // so the receiver must rebuild the same bytes to decrypt.
        ByteBuffer encrypted = cryptoMaterial.encrypt(new byte[][]{packetIdLocal}, new byte[][]{payloadHeader, packetIdLocal}, plainText);
        // bytesToSend leaves out the 2-byte prefix, matching how ProtocolPacket reads length; the
        // returned buffer is not flipped.
        int bytesToSend = headerLength(opcode) + encrypted.remaining();
        ByteBuffer wireTransfer = ByteBuffer.allocate(Short.BYTES + bytesToSend);
        Preconditions2.checkState(bytesToSend <= Short.MAX_VALUE);
        wireTransfer.put(InetHelper.shortToBytes((short) bytesToSend));
        wireTransfer.put(payloadHeader);
        wireTransfer.put(packetIdLocal);
        wireTransfer.put(encrypted);
        return wireTransfer;
    }

    public static ByteBuffer encodePing(DataMessage packet, PacketCipher cryptoMaterial) throws CryptoException, InvalidInputException, ClassNotFoundException {
        return encodeData(Opcode.P_DATA_V2, packet, ByteBuffer.wrap(PING_PAYLOAD), cryptoMaterial);
    }

    /**
     * Compares the decrypted payload, so the result only means something after decodeData.
     */
    public boolean isPing() {
        return Arrays.equals(PING_PAYLOAD, payload);
    }

    public final void decodeData(DataMessage packet, PacketCipher cryptoMaterial) throws CryptoException, InvalidInputException, ClassNotFoundException {
        // Length is checked before any read, so a short frame fails with InvalidInputException.
        if (packet.length < headerLength(packet.opcode)) {
            throw new InvalidInputException("Too short: " + packet.length + " < " + headerLength(packet.opcode));
        }
        if (packet.opcode == Opcode.P_DATA_V2) {
            // 3 bytes read into the first 3 of a 4-byte field
            byte[] packetIdField = new byte[Integer.BYTES];
            // Reads the 3 bytes after the opcode byte (indexes 3 to 5) and leaves the last byte of
            // the field zero.
            System.arraycopy(packet.readBytes(3), 0, packetIdField, 0, 3);
            packet.packetIdBits = (int) InetHelper.bytesToLong(packetIdField);
        }
        byte[] packetIdField = packet.readBytes(Integer.BYTES);
        // Overwrites the counter with the received packet id and reuses packetIdField as the first
        // decrypt input.
        packet.nextPacketId.set((int) InetHelper.bytesToLong(packetIdField));
        byte[] payloadHeaderField;
        if (packet.opcode == Opcode.P_DATA_V2) {
            payloadHeaderField = new byte[Integer.BYTES * 2];
            // For P_DATA_V2 this copies raw indexes 2 to 9, the same header word and packet id
            // that encodeData passed to encrypt; for P_DATA_V1 the else branch copies indexes 3 to
            // 6, the packet id only.
            System.arraycopy(buffer.array(), 2, payloadHeaderField, 0, payloadHeaderField.length);
        } else {
            payloadHeaderField = new byte[Integer.BYTES];
            System.arraycopy(buffer.array(), 3, payloadHeaderField, 0, payloadHeaderField.length);
        }
        // remainingBytes supplies everything from the current offset up to the declared length as
        // ciphertext.
        packet.payload = cryptoMaterial.decrypt(new byte[][]{packetIdField}, new byte[][]{payloadHeaderField}, ByteBuffer.wrap(packet.remainingBytes())).array();
    }

    public String toString() {
        try {
            int dataLen = payload == null ? 0 : payload.length;
            return "DataMessage{" +
                    "_msgLen=" + length +
                    "[" + (length - dataLen) + "+" + dataLen + "]" +
                    ", _opCode=" + opcode + "/" + (opcode != null ? opcode.getCode() : "") +
                    ", _keyId=" + keyId +
                    ", _packetId=" + nextPacketId +
                    ", _buffer=" + buffer +
                    ", _offset=" + offset + (buffer == null ? "" : ", hdr-raw=" + TextUtils2.rangeToHex(buffer.array(), 0, length - dataLen + Short.BYTES)) +
                    ", _data=" + (LOG.isDebugEnabled() ? TextUtils2.rangeToHex(payload, 0, dataLen) : dataLen + " bytes") +
                    '}';
        } catch (RuntimeException e) {
            LOG.error("error", e);
            throw e;
        }
    }
}
