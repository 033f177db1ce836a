/*
 * Parses one QUIC packet, starting at the buffer's current position, to extract a server name. The
 * constructor reads the first byte's flag bits and the version, then the connection ID, and then
 * takes one of two paths. For the versions in the salt switch, it derives keys with HKDF from the
 * salt and connection ID, removes header protection and decrypts the payload with AES-GCM. For the
 * two integer-literal versions, it copies bytes from a fixed offset as they stand. Decrypted
 * versions other than 0x51303530 (equal to 1362113840) go to parseFrames, which gathers CRYPTO
 * frames for TlsSniParser. The other versions go to parseClientHello, which reads a CHLO tag
 * table. Either way, a name that is found is left in serverName.
 */
package com.velledex.net.packets;

import app.core.StringUtils2;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

import app.core.TextUtils2;

/**
 * All parsing happens in the constructor. serverName stays null when no name is found, and
 * packetNumber is set only on the decrypting path.
 */
public class QuicPacket {
	
	/**
	 * Initial salts, chosen by version in the constructor. The chosen salt is passed to
	 * HKDF-extract with the connection ID as the input keying material.
	 */
	public static final byte[] SALT_VERSION_A = new byte[] {};
	public static final byte[] SALT_VERSION_B = new byte[] {};
	public static final byte[] SALT_VERSION_1 = new byte[] {};
	public static final byte[] SALT_VERSION_2 = new byte[] {};
	
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(QuicPacket.class.getSimpleName());
	
	/**
	 * Reads the first byte by absolute index, so the position changes only where the connection ID
	 * is read. After the first branch the local payload is rebound to a new buffer that holds only
	 * the frame bytes. Format and decryption errors surface as ParseException.
	 */
	public QuicPacket(ByteBuffer payload) throws ParseException {
		//Get headers
		int start = payload.position();
		final byte b = payload.get(start);
		
		// Bit 0x80 selects the long-header form. The other masks are tested on their own below to
		// reject layouts this parser does not handle.
		final boolean longHeader = (b&0x80)!=0;
		final boolean pat1 = (b&0x40)!=0;// fixed bit
		final boolean pat2 = (b&0x20)!=0;
		final boolean pat3 = (b&0x10)!=0;
		final boolean extra1 = (b&0x08)!=0;
		final boolean extra2 = (b&0x02)!=0;
		final boolean extra3 = (b&0x1)!=0;
		
		
		//Check for error in the format
		if (longHeader) {
			//Load version
			version = payload.getInt(start+1);
		} else if (!extra1 || pat1) {
			// A short header is rejected when 0x08 is clear or when 0x40 is set. It is also
			// rejected below when 0x01 is clear.
			throw new ParseException("Packet without version",0);
		} else { //Short Header
			if (!extra3) {
				throw new ParseException("Packet without version",2);
			}
			if (extra1) {
				version = payload.getInt(start + 9);
			} else {
				version = payload.get(start+5);
			}
		}
		byte[] connectionId;
		
		//Parse Connection Id
		if (version == 1362113587) {
			if (!extra1) {
				throw new ParseException("Packet without server connection ID",5);
			}
			int position = start+1;
			connectionId=new byte[8];
			payload.position(position);
			payload.get(connectionId);
		} else if (version == 1362113590) {
			// The position still equals start here, so this reads the byte at start+5, which must
			// equal 80. The 8-byte ID then comes from start+6.
			byte cidl = payload.get(payload.position()+5);
			if (cidl != 80 )
				throw new ParseException("Unexpected connection ID length",5);
			connectionId=new byte[8];
			payload.position(start+6);
			payload.get(connectionId);
		} else {
			// Default layout: a length byte at start+5, the destination ID from start+6, then a
			// source ID length byte and the source ID, which is skipped. For example, with cidl 8
			// the ID fills start+6..start+13 and the source length sits at start+14. The strict <
			// keeps at least one byte for that source length. A byte above 127 reads as negative
			// and is rejected.
			int position = start+5;
			int cidl = payload.get(position);
			if (cidl < 0 || cidl >= payload.limit() - (start+6)) {
				throw new ParseException("Unexpected connection ID length",5);
			}
			connectionId=new byte[cidl];
			payload.position(start+6);// read Connection Id
			payload.get(connectionId);
			cidl = payload.get();// Read Source Connection ID length
			// The source length is a signed byte, so values above 127 go negative and skip both
			// the check and the skip.
			if (cidl > payload.remaining()) {
				throw new ParseException("Unexpected connection ID length",payload.position());
			}
			if (cidl >0) {
				byte[] tempBuffer = new byte[cidl];
				payload.get(tempBuffer);// skip Source Connection ID
			}
		}
		logBytes("Connection id", connectionId);
		// Only the salt-switch versions carry token and length varints and get decrypted. Flag
		// 0x20 or 0x10 marks a different long-header packet type, which is refused.
		if (version != 1362113587 && version != 1362113590) {
			if (pat2 || pat3) {
				throw new ParseException("Not an initial packet",0);
			}
			byte[] salt;
			switch (version) {
			case 0x51303530:
				salt = SALT_VERSION_A;
				break;
			case 0xff00001d:
				salt = SALT_VERSION_B;
				break;
			case 0x1:
				salt = SALT_VERSION_1;
				break;
			case 0x2:
				salt = SALT_VERSION_2;
				break;
			default:
				throw new ParseException("Unknown version",0);
			}
			long tokenLength = readVarInt(payload);
			if (tokenLength > payload.remaining()) {
				throw new ParseException("Invalid token length",payload.position());
			}
			if (tokenLength > 0) {
				byte[] tempBuffer = new byte[(int) tokenLength];
				payload.get(tempBuffer);
			}
			// packetLength covers the packet number bytes plus the ciphertext and its tag, counted
			// from the current position. decryptPayload checks the ciphertext part again once the
			// packet number size is known.
			long packetLength = readVarInt(payload);
			if (packetLength > payload.remaining()) {
				throw new ParseException("Invalid packet length",payload.position());
			}
			byte[] frameBytes;
			logBytes("Initial salt", salt);
			try {
				frameBytes = decryptPayload(payload, start, b, (int) packetLength, salt, connectionId);
			} catch(IllegalStateException | ParseException | NoSuchPaddingException
					| NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException
					| BadPaddingException | InvalidAlgorithmParameterException  e) {
				// Every crypto or parse failure during decryption becomes one ParseException at
				// offset 0, so a caller cannot tell a key failure from malformed input.
				throw new ParseException("Error decrypting",0);
			}
			payload = ByteBuffer.wrap(frameBytes);
		} else {
			// The literal versions are not decrypted. Everything from start+30 onward is copied as
			// frame data, after version-specific flag checks.
			if (version == 1362113587) {
				if (pat2 || pat3) {
					throw new ParseException("Unexpected packet number length",0);
				}
				payload.position(start+ 30);
			} else {
				if (!extra2) {
					throw new ParseException("Unexpected packet number length",0);
				}
				if (!extra3) {
					throw new ParseException("Unexpected packet number length",0);
				}
				payload.position(start+ 30);
			}
			byte[] frameBytes = new byte[payload.remaining()];
			payload.get(frameBytes);
			payload = ByteBuffer.wrap(frameBytes);
		}
		
		if (version != 1362113587 && version != 1362113590 && version != 1362113840) {
			parseFrames(payload);
			
		} else {
			parseClientHello(payload);
		}
	}
	
	/**
	 * A big-endian fold: {0x01, 0x02} gives 0x0102 = 258. With more than 8 bytes, the leading
	 * bytes are shifted out.
	 */
	public final long bytesToLong(byte[] bytes) {
		long val = 0;
		for (byte b : bytes) {
			val <<= 8;
			val |= b&0xff;
		}
		return val;
	}
	
	public final long expandPacketNumber(long wireValue, int bitCount) {
		long max = (1L << bitCount) / 2;
		long expandedValue = wireValue | (-(1L << bitCount)) & 0b1;
		if (expandedValue <= -max + 1) {
			long max64Bits = 0x4000000000000000L;
			if (expandedValue < max64Bits - (1L << bitCount)) {
				return expandedValue + (1L << bitCount);
			}
		}
		if (expandedValue > max + 1) {
			if (expandedValue >= (1L << bitCount)) {
				return expandedValue - (1L << bitCount);
			}
		}
		return expandedValue;
	}
	
	/**
	 * Remove the header protection and decrypt the payload of an initial packet
	 */
	public final byte[] decryptPayload(ByteBuffer payload, final int headerOffset, final byte b, final int packetLength, final byte[] salt, final byte[] connectionId) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final Hkdf hkdfSHA256 = Hkdf.create();
		byte[] initialSecret = hkdfSHA256.extract(salt, connectionId);
		logBytes("Initial secret", initialSecret);
		byte[] clientSecret = hkdfExpandLabel(hkdfSHA256, initialSecret, "client in", 32);
		logBytes("Client secret", clientSecret);
		
		byte[] sample = new byte[16];
		// The sample starts 4 bytes past the packet number offset whatever the real packet number
		// length is. The position is then rewound so the packet number can be read once its length
		// is known.
		int packetNumberOffset = payload.position();
		payload.getInt();
		payload.get(sample);
		logBytes("Sample", sample);
		payload.position(packetNumberOffset);
		
		String versionLabel = getVersionLabel();
		byte[] maskKey = hkdfExpandLabel(hkdfSHA256, clientSecret, versionLabel +"", 16);
		logBytes("", maskKey);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec keySpec = new SecretKeySpec(maskKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] mask = cipher.doFinal(sample);
		logBytes("Mask", mask);
		
		byte newFlags;
		// For a long header only the low 4 bits are unmasked. The low 2 bits then give the packet
		// number length minus one, so 0b01 means 2 bytes, which are XOR-ed with mask[1] and
		// mask[2]. A short header gives a length of 1.
		if ((b & 0x80) == 0x80) {//Long header
			newFlags = (byte) (b ^ (mask[0] & 0xf));
		} else {//Short header
			newFlags = (byte) 0;
		}
		byte[] packetNumberBytes = new byte[(newFlags & 3) + 1];
		payload.get(packetNumberBytes);
		byte[] unmaskedPacketNumberBytes = new byte[packetNumberBytes.length];
		for (int i=0;i<packetNumberBytes.length;i++) {
			unmaskedPacketNumberBytes[i] = (byte) (packetNumberBytes[i] ^ mask[i+1]);
		}
		long packetNumber = expandPacketNumber((int)bytesToLong(unmaskedPacketNumberBytes),packetNumberBytes.length*8);
		this.packetNumber = packetNumber;
		int afterPacketNumberOffset = payload.position();
		// The AES-GCM associated data is the whole header from headerOffset through the packet
		// number, with the unprotected first byte and packet number written back into this copy.
		// The position is then restored so the ciphertext can be read next.
		final int frameHeaderLength = (afterPacketNumberOffset - headerOffset);
		byte[] frameHeader = new byte[frameHeaderLength];
		payload.position(headerOffset);
		payload.get(frameHeader);
		frameHeader[0] = newFlags;
		payload.position(afterPacketNumberOffset);
		System.arraycopy(unmaskedPacketNumberBytes, 0, frameHeader, frameHeaderLength - packetNumberBytes.length, packetNumberBytes.length);
		
		logBytes("Frame header", frameHeader);
		// For example, a packetLength of 1200 with a 2-byte packet number leaves 1198 bytes of
		// ciphertext, including the 16-byte GCM tag.
		final int encryptedLength = packetLength - packetNumberBytes.length;
		if (encryptedLength < 0 || encryptedLength > payload.remaining()) {
			throw new ParseException("Invalid packet length", payload.position());
		}
		byte[] result = new byte[encryptedLength];
		payload.get(result);
		// The packet number fills the last 8 bytes of a 12-byte block, big-endian after 4 zero
		// bytes. XOR-ing that block with the derived IV gives the per-packet nonce.
		ByteBuffer nonceBuffer = ByteBuffer.allocate(12);
		nonceBuffer.putInt(0);
		nonceBuffer.putLong(packetNumber);
		byte[] encryptionKey = hkdfExpandLabel(hkdfSHA256, clientSecret, versionLabel +"key", 16);
		logBytes("Write key", encryptionKey);
		byte[] nonceVector = hkdfExpandLabel(hkdfSHA256, clientSecret, versionLabel +"", 12);
		logBytes("", nonceVector);
		//Create Nonce by XOR-ing with nonceBuffer
		byte[] nonceArray = new byte[12];
		byte[] nonceInt = nonceBuffer.array();
		for (int i=0,j=0;j<nonceInt.length;j++,i++) {
			nonceArray[i] = (byte) (nonceInt[j]^nonceVector[i]);
		}
		logBytes("Encrypted payload", result);
		logBytes("Nonce", nonceArray);
		
		//init and get Key
		SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey, "AES");
		cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Uses a 128-bit tag. doFinal checks it over frameHeader and the ciphertext, and on a
		// mismatch throws AEADBadTagException, which is a BadPaddingException.
		GCMParameterSpec paramSpec = new GCMParameterSpec(128, nonceArray);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, paramSpec);
		cipher.updateAAD(frameHeader);
		byte[] payloadBytes = cipher.doFinal(result);
		return payloadBytes;
	}
	
	/**
	 * Builds the TLS 1.3 HkdfLabel and expands secret with it: a 2-byte output length, a 1-byte
	 * label length, "tls13 " followed by label, then a zero context length. For "client in" with
	 * length 32 this is 2+1+15+1 = 19 bytes. The prefix plus label must fit in one length byte.
	 */
	public final byte[] hkdfExpandLabel (Hkdf HKDF, byte[] secret, String label, int length) {
		String hkdfTLSPrefix = "tls13 ";
		ByteBuffer hkdfLabel = ByteBuffer.allocate(3+hkdfTLSPrefix.getBytes(StandardCharsets.ISO_8859_1).length+label.getBytes(StandardCharsets.ISO_8859_1).length+1+"".getBytes(StandardCharsets.ISO_8859_1).length);
		hkdfLabel.putShort((short) length);
		hkdfLabel.put((byte) (hkdfTLSPrefix.getBytes().length +label.getBytes().length));
		hkdfLabel.put(hkdfTLSPrefix.getBytes(StandardCharsets.ISO_8859_1));
		hkdfLabel.put(label.getBytes(StandardCharsets.ISO_8859_1));
		hkdfLabel.put((byte)0); // context length
		byte[] result = HKDF.expand(secret, hkdfLabel.array(), length);
		return result;
	}
	
	
	/**
	 * Throws for any version without a label, so decryption stops before key derivation.
	 */
	public final String getVersionLabel() throws ParseException  {
		switch (version) {
		case 0x51303530:
		case 0xff00001d:
		case 0x1:
			return "quic ";
		case 0x2:
			return "quicv2 ";
		default:
			throw new ParseException("Unknown version",0);
		}
	}
	
	/**
	 * Also throws when parseClientHello found no CHLO signature or no matching tag.
	 */
	public String getServerName() throws NotFoundException {
		if (serverName == null) {
			throw new NotFoundException("");
		}
		return serverName;
	}
	
	/**
	 * Hex-encodes only when trace logging is on, so normal runs skip the encoding cost.
	 */
	public final void logBytes(String description, byte[] bytes) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("{}: {}", description, StringUtils2.encodeHexString(bytes));
		}
	}
	
	/**
	 * Walks the decrypted frames. Type 0 and type 1 bytes are skipped, each type 6 frame's data is
	 * copied into tlsStream at its stated offset, and any other type aborts. tlsStreamLen is the
	 * sum of the lengths, so it equals the filled prefix only when the frames cover it without
	 * gaps or overlap.
	 */
	public final void parseFrames(ByteBuffer buf) throws ParseException {
		StringBuilder tlsHandshakeBuilder = new StringBuilder();
		byte[] tlsStream = new byte[buf.remaining()];
		int tlsStreamLen = 0;
		while (buf.remaining() > 0) {
			int firstFrameByte = buf.get();
			switch (firstFrameByte) {
			case 1:
				break;
			case 0:// Padding
				break;
			case 6:// crypto
				long offset = readVarInt(buf);
				long length = readVarInt(buf);
				// The check is written as a subtraction so that offset + length cannot overflow.
				// For example, with a 100-byte stream, offset 90 and length 20 is rejected.
				if (length > buf.remaining() || offset > tlsStream.length - length) {
					throw new ParseException("Invalid crypto frame",buf.position());
				}
				buf.get(tlsStream, (int) offset, (int) length);
				tlsStreamLen += (int) length;
				break;
			default:
				throw new ParseException("Unhandled frame type",firstFrameByte);
			}
		}
		
		final int bytesProcessed = TlsSniParser.parseClientHello(tlsStream, 0, tlsStreamLen, (byte) 3, (byte) 3, tlsHandshakeBuilder);
		// A negative return from the parser means failure and is reported as the error offset.
		if (bytesProcessed < 0) {
			throw new ParseException("Error parsing handshake",bytesProcessed);
		}
		serverName = tlsHandshakeBuilder.toString();
	}

	/**
	 * After a 4-byte CHLO signature come a tag count, 3 skipped bytes, and then one 8-byte entry
	 * per tag: a 4-byte name, a little-endian 2-byte end offset and 2 skipped bytes. Values begin
	 * after the table, so with 2 tags and the position at 8, dataStart is 24. Each value runs from
	 * the previous end offset to its own. Any other signature returns with serverName still null.
	 */
	public final void parseClientHello(ByteBuffer buf) {
		byte[] fourChars = new byte[4];
		buf.get(fourChars);
		String signature = new String(fourChars, TextUtils2.UTF8);
		if ("CHLO".equals(signature)) {
			byte tagCount = buf.get();
			ByteBufferHelper.position(buf, buf.position()+3);//Padding 3
			int dataStart = (tagCount)*8 + buf.position();
			short prevOffset = 0;
			for (int i = 0; i < tagCount;i++) {
				buf.get(fourChars);
				String tagName = new String(fourChars, TextUtils2.UTF8);
				// Switches this local buffer to little-endian for the offsets, and the change
				// stays for the rest of the loop.
				buf.order(ByteOrder.LITTLE_ENDIAN);
				final short endOffset = buf.getShort();
				ByteBufferHelper.position(buf, buf.position()+2);
				if (tagName.startsWith("")) {
					// End offsets must not go backwards, and the value must end within the limit
					// before it is copied.
					if (endOffset < prevOffset || dataStart + endOffset > buf.limit()) {
						return;
					}
					byte[] tagValue = new byte[endOffset - prevOffset];
					ByteBufferHelper.position(buf, dataStart + prevOffset);
					buf.get(tagValue);
					serverName = new String(tagValue, TextUtils2.UTF8);
					return;
				}
				prevOffset = endOffset;
			}
		}
	}
	/**
	 * Reads a QUIC variable-length integer. The top two bits of the first byte give the total size
	 * (1, 2, 4 or 8 bytes), and the remaining bits hold the value. For example, 0x40 0x25 decodes
	 * to 37.
	 */
	public final long readVarInt(ByteBuffer buf) throws ParseException {
		if (buf.remaining() < 1) {
			throw new ParseException("Not enough remaining", buf.position());
		}
		final int firstByte = buf.get();
		final int msbs = (firstByte & 0b11000000) >> 6; 
		switch (msbs) {
		case 0:
			return firstByte;
		case 1:
			if (buf.remaining() < 1) {
				throw new ParseException("Not enough remaining",buf.position());
			}
			// Steps back one byte so the size prefix is read again as part of the wider read, and
			// the mask then clears it. Each remaining check counts the bytes still needed after
			// the first byte.
			buf.position(buf.position()-1);
			int shortValue = buf.getShort() & 0b00111111_11111111;
			return shortValue;
		case 2:
			if (buf.remaining() < 3) {
				throw new ParseException("Not enough remaining",buf.position());
			}
			buf.position(buf.position()-1);
			int intValue = buf.getInt() & 0b00111111_11111111_11111111_11111111; 
			return intValue;
		case 3:
			if (buf.remaining() < 7) {
				throw new ParseException("Not enough remaining",buf.position());
			}
			buf.position(buf.position()-1);
			long longValue = buf.getLong() & 0x3FFFFFFFFFFFFFFFL;
			return longValue;
		default:
			throw new RuntimeException();
		}
	}
	
	/**
	 * serverName is null until a parser finds a name, version is fixed in the constructor, and
	 * packetNumber is nonzero only after decryption.
	 */
	public String serverName;
	public final int version;
	public long packetNumber;
}
