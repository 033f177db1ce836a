package com.velledex.net.packets;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class TlsSniParser {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(TlsSniParser.class.getSimpleName());
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String hexDump(byte[] buff, int startPos, int endPos) {
        StringBuilder sb = new StringBuilder();
        while (startPos < endPos) {
            int v = buff[startPos];
            sb.append("0x").append(hexDigits[(v & 255) >>> 4]).append(hexDigits[v & 15])
                    .append(", ");
            startPos++;
        }
        return sb.toString();
    }

    public static boolean isApplicationData(TcpSegment packet) {
        byte type = packet.getPacket().getBuffer().get(packet.getPayloadOffset());

        //Use hard coding value, reflecting our context.
        //(although there are switches enum)
        return type == 23;//ApplicationData
    }

    public static boolean isHandshake(TcpSegment packet) {
        byte type = packet.getPacket().getBuffer().get(packet.getPayloadOffset());
        return type == 22;//ProtocolVersion.Handshake = ContentType.Handshake
    }

    /**
     * Extract the SNI information from the ClientHello TLS message.
     *
     * <p>This will extract only the first server name it finds, if any.
     *
     * @return the length of the host builder if a name was found, 0 if there is
     * none, -1 if the record is invalid, -2 if it can't carry SNI or -3 if it
     * is not a ClientHello
     */
    public static int parseClientHello(byte[] buff, int p, int remaining,
                                       byte record_major, byte record_minor, StringBuilder host) {
        if (p + 1 > remaining) {
            return -1;
        }
        int handshakeType = buff[p] & 255;
        // probably ClientHello
        if (handshakeType != 1) {
            return -3;
        }
        // skip type, length, version and random
        p += 38;

        // session bytes
        if (p + 1 > remaining) {
            return -1;
        }
        int sessionBytes = buff[p] & 255;
        p += (1 + sessionBytes);

        // cypher prefs bytes
        if (p + 2 > remaining) {
            return -1;
        }
        int cypherBytes = ((buff[p] & 255) << 8) | (buff[p + 1] & 255);
        p += (2 + cypherBytes);

        // compression methods
        if (p + 1 > remaining) {
            return -1;
        }
        int compressionMethods = buff[p] & 255;
        p += (1 + compressionMethods);

        // there must be extension bytes
        if (p == remaining && record_major == 3 && record_minor == 0) {
            // SSL 3 does not need extensions so its ok to finish here
            return -2;
        }
        if (p + 2 > remaining) {
            return -1;
        }
        int extensionsTotalSize = ((buff[p] & 255) << 8) | (buff[p + 1] & 255);
        p += 2;
        return findServerName(buff, p, extensionsTotalSize, host);
    }

    /**
     * Extract the SNI information from a TLS handshake record.
     *
     * <p>This will extract only the first server name it finds, if any.
     *
     * @return the length of the host builder if a name was found, 0 if there is
     * none, -1 if the record is invalid, -2 if it can't carry SNI or -3 if it
     * is not a handshake
     */
    public static int parseTlsRecord(byte[] buff, int p, int availableBytes,
                                     StringBuilder host) {
        if (availableBytes < 5) {
            // not enough bytes to parse
            return -1;
        }
        // SSLv2-style record header
        if ((buff[p] & 128) > 0) {
            if (buff[p + 2] == 1) {
                return -2;
                // no SNI in version 2 frames.
            }
        }
        int recordType = buff[p] & 255;
        if (recordType != 22) {
            // not a handshake record
            return -3;
        }
        byte major = buff[p + 1];
        byte minor = buff[p + 2];

        if (major < 3) {
            // versions before SSL 3.0 can not carry SNI
            logger.debug("Received SSL {}.{} handshake which can not support SNI.", major,
                    minor);
            return -2;
        }
        int length = ((buff[p + 3] & 255) << 8) | (buff[p + 4] & 255);
        int availableRecordBytes = Math.min(availableBytes, length + 5);
        return parseClientHello(buff, p + 5, availableRecordBytes, major, minor,
                host);
    }

    /**
     * Finds the server name extension in the ClientHello extensions.
     *
     * <p>This will extract only the first server name it finds, if any.
     *
     * @return the length of the builder if a name was found, 0 if there is no
     * server name extension, or -1 if the record is invalid
     */
    public static int findServerName(byte[] b, int offset, int availableBytes,
                                     StringBuilder s) {
        if (availableBytes < 0 || offset < 0) {
            return -1;
        }

        int p = offset;

        while (p + 4 - offset <= availableBytes) {
            if (p + 4 > b.length) {
                // the record is invalid
                return -1;
            }
            int extensionType = ((b[p] & 255) << 8) | (b[p + 1] & 255);
            int len = ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);

            if (extensionType == 0) {
                if (p + 4 + len > b.length) {
                    // the record is invalid
                    return -1;
                }
                return parseServerNameList(b, p + 4, len, s);
            } else {
                // skip this extension type
                p += 4 + len;
            }
        }
        if (p == offset + availableBytes) {
            // no SNI data
            return 0;
        }
        return -1;
    }

    public static int parseServerNameList(byte[] b, int offset, int len, StringBuilder s) {
        if (offset < 0 || len < 0) {
            return -1;
        }

        int p = offset;
        p += 2; // skip list size
        while (p + 3 - offset < len) {
            int nameType = b[p] & 255;
            int nameLen = ((b[p + 1] & 255) << 8) | (b[p + 2] & 255);
            if (p + 3 + nameLen > b.length) {
                // invalid record
                return -1;
            }
            if (nameType == 0) {
                s.append(new String(b, p + 3, nameLen));
                return s.length();
            } else {
                p += 3 + nameLen;
            }
        }
        if (p == offset + len) {
            // no SNI data found
            return 0;
        }
        // invalid record
        return -1;
    }
}
