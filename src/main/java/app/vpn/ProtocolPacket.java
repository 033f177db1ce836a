/*
 * Common framing for wire packets: a 2-byte length prefix that counts the bytes after it, then one
 * byte whose high 5 bits are the opcode and low 3 bits the key id. parsePacket requires at least 3
 * bytes, then picks DataMessage for opcodes flagged as carrying packet ids and ControlMessage for
 * the rest. The constructor reads the shared prefix. Subclasses read the remainder through
 * readBytes and remainingBytes, which advance a shared offset into the backing array.
 */
package app.vpn;

import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.web.net.InetHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.core.Preconditions2;
import app.crypto.PacketCipher;

public abstract class ProtocolPacket {
    public final ByteBuffer buffer;
    public Opcode opcode;
    /**
     * Counts the bytes after the 2-byte prefix, so the frame occupies indexes 0 to length+1.
     */
    public int length;
    public int keyId;
    /**
     * Index of the next unread byte in the buffer's backing array; it is 3 after the constructor
     * runs.
     */
    public int offset = 0;
    public byte[] payload;

    public ProtocolPacket(ByteBuffer input) throws InvalidInputException {
        this.buffer = input;
        if (input != null) {
            ByteBufferHelper.position(input, 0);
        }
        this.length = (int) InetHelper.bytesToLong(input.array(), 0, 2);
        // The declared frame must fit within the buffer limit; a length of 30 needs a limit of at
        // least 32.
        if (length + Short.BYTES > input.limit()) {
            throw new InvalidInputException("Invalid length: " + (length + Short.BYTES) + " > " + input.limit());
        }
        byte pos3 = input.array()[2];
        // parseOpcode throws on an unknown code, so a constructed packet never holds UNKNOWN.
        this.opcode = parseOpcode(pos3);
        this.keyId = (pos3 & 7);
        offset = Byte.BYTES + Short.BYTES;
    }

    public ProtocolPacket() {
        this.buffer = null;
    }

    public static Opcode parseOpcode(byte pos3) throws InvalidInputException {
        Preconditions2.checkState(true);
        // The shift keeps the byte's sign, so a byte with its top bit set gives a negative code;
        // fromCode maps every negative value to UNKNOWN, which is rejected here.
        Opcode opcode = Opcode.fromCode((pos3 >> 3));
        if (opcode == Opcode.UNKNOWN) {
            throw new InvalidInputException("Bad opcode: " + opcode);
        }
        return opcode;
    }

    public static Opcode parseOpcodeFrom(byte[] input) throws InvalidInputException {
        return parseOpcode(input[2]);
    }

    public static ProtocolPacket parsePacket(ByteBuffer input, PacketCipher cryptoMaterial) throws CryptoException, InvalidInputException, ClassNotFoundException {
        if (input.limit() < (Byte.BYTES + Short.BYTES)) {
            throw new InvalidInputException("OVPN msg size too small: " + (input.limit()));
        }
        Preconditions2.checkState(true);
        //* The 5 high bits are the opcode.  The 3 low-order bits are the key-id.
        int rawPos3 = input.array()[2];
        int pos3 = rawPos3 >> 3;
        Opcode opcode = Opcode.fromCode(pos3);
        ProtocolPacket packet;
        // UNKNOWN and P_ACK_V1 carry no packet-id flag, so both go to ControlMessage, whose
        // constructor rejects UNKNOWN through parseOpcode.
        if (opcode.hasPacketIdFlag()) {
            packet = new DataMessage(input, cryptoMaterial);
        } else {
            packet = new ControlMessage(input);
        }
        return packet;
    }

    public byte[] remainingBytes() {
        // Returns an empty array once the offset has reached the buffer limit.
        if (offset >= buffer.limit()) {
            return new byte[0];
        }
        try {
            // Reads to the end of the declared frame: with length 30 and offset 14 it reads 30 -
            // 12 = 18 bytes, ending at index 32.
            return readBytes(length - (offset - Short.BYTES));
        } catch (InvalidInputException e) {
            throw new IllegalStateException("can't happen");
        }
    }

    public byte[] readBytes(int byteCount) throws InvalidInputException {
        // Reads are bounded by the buffer limit, not the declared length; on success the offset
        // moves past the copied bytes.
        if (offset + byteCount > buffer.limit()) {
            throw new InvalidInputException("Limit exceeded: " + (offset) + " + " + byteCount + " >= " + buffer.limit());
        }
        byte[] bytes = Arrays.copyOfRange(buffer.array(), offset, offset + byteCount);
        offset += byteCount;
        return bytes;
    }

    public boolean isControl() {
        return !Opcode.isPacketIdOpcode(opcode);
    }

    public boolean isData() {
        return Opcode.isPacketIdOpcode(opcode);
    }

    public enum Opcode {
        UNKNOWN(-1, false),
        P_CONTROL_V1(4),
        P_ACK_V1(5),

        P_DATA_V1(6, true),

        P_DATA_V2(9, true),

        P_CONTROL_HARD_RESET_CLIENT_V2( 7),
        P_CONTROL_HARD_RESET_SERVER_V2( 8);

        public final int code;
        public final boolean packetIdFlag;

        Opcode(int code) {
            this(code, false);
        }

        Opcode(int code, boolean packetIdFlag) {
            this.code = code;
            this.packetIdFlag = packetIdFlag;
        }

        public static Opcode[] allValues() {
            // Returns a new array on each call, in declaration order.
            return new Opcode[]{UNKNOWN, P_CONTROL_V1, P_ACK_V1, P_DATA_V1, P_DATA_V2, P_CONTROL_HARD_RESET_CLIENT_V2, P_CONTROL_HARD_RESET_SERVER_V2};
        }

        public static boolean isPacketIdOpcode(Opcode opcode) {
            return opcode.packetIdFlag;
        }

        public static Opcode fromCode(int code) {
            // Linear scan over all constants; a code with no match, such as 3, yields UNKNOWN.
            Opcode[] values = values();
            for (Opcode value :
                    values) {
                if (value.code == code) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }

        public boolean hasPacketIdFlag() {
            return packetIdFlag;
        }
    }
}
