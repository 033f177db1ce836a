/*
 * Builds and reads control-channel packets around a per-connection header object, which holds a
 * key id, a random 8-byte local session id, a packet id counter and a queue of ack ids to send.
 * encodeMessage lays out each outgoing message as a 2-byte length, an opcode/key-id byte, the
 * session id, the acks and, except for pure acks, a packet id, followed by the payload; encodeAll
 * and encodeAck are thin wrappers around it. The ByteBuffer constructor goes the other way:
 * ProtocolPacket reads the length and opcode byte, and parse reads the rest into the same fields.
 */
package app.vpn;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import app.core.DrainableQueue;
import app.core.Preconditions2;
import app.core.TextUtils2;

public class ControlMessage extends ProtocolPacket {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ControlMessage.class.getSimpleName());

    /**
     * Used both ways: when sending it supplies the next outgoing packet id, and after parsing it
     * holds the id read from the wire.
     */
    public AtomicInteger packetIdCounter = new AtomicInteger(0);

    public byte[] localSessionId;
    public byte[] remoteSessionId;
    public DrainableQueue ackIds = new DrainableQueue();


    public ControlMessage(MoboConfigBase configBase) {
        keyId = computeKeyId(configBase);
        localSessionId = newSessionId();
    }

    public ControlMessage(ByteBuffer input) throws InvalidInputException {
        super(input);
        parse(this);
    }

    /**
     * Header length counted after the 2-byte length prefix. P_CONTROL_V1 with 2 acks gives
     * 1+8+1+8+8+4 = 30, P_ACK_V1 with 1 ack gives 1+8+1+4+8 = 22, and a non-ack opcode with no
     * acks gives 14.
     */
    public static short computeHeaderSize(Opcode opcode, int numberOfAcks) {
        int ackBytes = Integer.BYTES * numberOfAcks;
        int ackRemoteSessionBytes = numberOfAcks == 0 ? 0 : Long.BYTES;
        int controlPacketMessageId = opcode == Opcode.P_ACK_V1 ? 0 : Integer.BYTES;
        return (short) (1 + // Opcode
                Long.BYTES + // Local Session ID
                1 + // Ack array length
                ackBytes +  // Ack array
                ackRemoteSessionBytes + // Ack Remote session id
                controlPacketMessageId // packet id, absent for acks
        );
    }

    public static ByteBuffer encodeAck(ControlMessage ack, byte[] globalHmacKey) {
        return encodeMessage(Opcode.P_ACK_V1, ack, null, globalHmacKey);
    }

    /**
     * Every message shares protoHeader, so each one drains whatever ack ids are queued at that
     * moment and takes its own packet id from the counter.
     */
    public static List encodeAll(Opcode opcode, ControlMessage protoHeader, List outgoingMsgs, byte[] globalHmacKey) {
        List ctrlBuffers = new LinkedList();
        for (Object msg : outgoingMsgs) {
            ctrlBuffers.add(encodeMessage(opcode, protoHeader, (ByteBuffer) msg, globalHmacKey));
        }
        return ctrlBuffers;
    }

    public static ByteBuffer encodeMessage(Opcode opcode, ControlMessage protoHeader, ByteBuffer payload, byte[] globalHmacKey) {
        // Every later step reads the size of this one drained list, so the computed header length
        // and the bytes written agree.
        List ackIds = protoHeader.ackIds.drain();
        int headerLen = computeHeaderSize(opcode, ackIds.size());
        int payloadLen = payload == null ? 0 : payload.limit();
        int totalBytes = headerLen + payloadLen;
        // Sized exactly as 2 length bytes plus header plus payload, so the puts below fill it; the
        // buffer is returned with its position at the end and is not flipped here.
        ByteBuffer totalMessage = ByteBuffer.allocate(Short.BYTES + totalBytes);
        Preconditions2.checkState(totalBytes <= Short.MAX_VALUE);
        totalMessage.put(InetHelper.shortToBytes((short) totalBytes));
        // The key id fills the low 3 bits and the opcode the high 5; P_CONTROL_V1 (code 4) with
        // key id 0 gives 4 << 3 = 32.
        totalMessage.put((byte) (protoHeader.keyId | (opcode.getCode() << 3)));
        totalMessage.put(protoHeader.localSessionId);
        totalMessage.put((byte) ackIds.size());
        if (ackIds.size() > 0) {
            for (Object id : ackIds) {
                totalMessage.put(InetHelper.intToBytes((int) id));
            }
            // These bytes fill the 8-byte slot that parse reads back as remoteSessionId, a slot
            // computeHeaderSize counts only when acks are present.
            totalMessage.put(globalHmacKey);
        }
        if (opcode != Opcode.P_ACK_V1) {
            // getAndIncrement makes each non-ack message use up one id; acks leave the counter
            // unchanged.
            totalMessage.put(InetHelper.intToBytes(protoHeader.packetIdCounter.getAndIncrement()));
        }
        if (payload != null) {
            totalMessage.put(payload);
        }
        return totalMessage;
    }

    public static ControlMessage parse(ControlMessage ack) throws InvalidInputException {
        // The offset is already 3 here because the ProtocolPacket constructor consumed the length
        // and opcode byte.
        ack.localSessionId = ack.readBytes(8);
        int ackLen = (int) InetHelper.bytesToLong(ack.readBytes(1));
        // The length check waits until the ack count is known and runs before the ack ids, remote
        // session id and packet id are read.
        if (ack.length < computeHeaderSize(ack.opcode, ackLen)) {
            throw new InvalidInputException("Too short: " + ack.length + " < " + computeHeaderSize(ack.opcode, ackLen));
        }
        if (ackLen < 0) {
            throw new InvalidInputException("Bad ack count: " + ackLen);
        }
        if (ackLen > 0) {
            for (int i = 0; i < ackLen; ++i) {
                ack.ackIds.add((int) InetHelper.bytesToLong(ack.readBytes(4)));
            }
            ack.remoteSessionId = ack.readBytes(8);
        }
        if (ack.opcode != Opcode.P_ACK_V1) {
            int packetId = (int) InetHelper.bytesToLong(ack.readBytes(4));
            ack.packetIdCounter.set(packetId);
        }
        // Everything after the header, up to the declared length, becomes the payload.
        ack.payload = ack.remainingBytes();
        return ack;
    }

    public final int computeKeyId(MoboConfigBase configBase) {
        // Always yields key id 0; configBase is not consulted.
        Preconditions2.checkState(true);
        return 0;
    }

    public final byte[] newSessionId() {
        byte[] id = new byte[8];
        OpenVpnControlSession.random.nextBytes(id);
        return id;
    }

    public String toString() {
        try {
            int dataLen = payload == null ? 0 : payload.length;
            // hdr-raw spans from index 0 to the end of the header, the 2 length bytes included;
            // payload bytes are printed in hex only when debug logging is on.
            return "ControlMessage{" +
                    "_msgLen=" + length +
                    "[" + (length - dataLen) + "+" + dataLen + "]" +
                    ", _opCode=" + opcode + "/" + (opcode != null ? opcode.getCode() : "") +
                    ", _keyId=" + keyId +
                    ", _sessionId=" + TextUtils2.bytesToHex(localSessionId) +
                    ", _ackIds=" + ackIds +
                    ", _ackSid=" + TextUtils2.bytesToHex(remoteSessionId) +
                    ((opcode == Opcode.P_ACK_V1) ? "" : " _packetId=" + packetIdCounter) +
                    ", _buffer=" + buffer +
                    ", _offset=" + offset + (buffer == null ? "" : ", hdr-raw=" + TextUtils2.rangeToHex(buffer.array(), 0, length - dataLen + Short.BYTES)) +
                    ", _data=" + (LOG.isDebugEnabled() ? TextUtils2.rangeToHex(payload, 0, dataLen) : dataLen + " bytes") +
                    '}';
        } catch (RuntimeException e) {
            // Any runtime failure while formatting is logged and then rethrown.
            LOG.error("error", e);
            throw e;
        }
    }

    public enum PushControlReply {
        PUSH_REPLY("PUSH_REPLY"),
        AUTH_FAILED("AUTH_FAILED");

        public final String literal;

        PushControlReply(String literal) {
            this.literal = literal;
        }

        public static PushControlReply[] allValues() {
            return new PushControlReply[]{PUSH_REPLY, AUTH_FAILED};
        }

        /**
         * True when the text starts with this reply's literal, so "PUSH_REPLY,route ..." matches
         * PUSH_REPLY.
         */
        public boolean matchesPrefix(String targetValue) {
            return TextUtils2.nullToEmpty(targetValue).startsWith(literal);
        }
    }
}
