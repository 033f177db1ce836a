package com.velledex.web.net;

import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.ExtendedErrorCodeOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.GenericEDNSOption;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import app.core.AddressValidity;
import app.core.ValueGetter;

/**
 * Address and DNS helpers shared by the tunnel, the DNS handlers and the configuration: IP literal
 * parsing and validation (never a DNS lookup for a literal), CIDR and domain checks, base domains,
 * socket addresses, NAT64 prefix arithmetic, big-endian integer coding, and building and reading
 * DNS messages (dnsjava) and the UDP/IP packets that carry them.
 */
public final class InetHelper {

    /** The DNS transport a handler or proxy uses. Config files name it by the constant's name, in any case. */
    public enum DnsProtocol {
        /** Plain DNS over UDP/TCP port 53 */
        IP,
        /** DNS over HTTPS */
        DOH,
        /** DNS over TLS */
        DOT;

        /** True when the given config name names this protocol (case ignored). */
        public boolean matches(String name) {
            return name != null && name().equalsIgnoreCase(name.trim());
        }

        /** The protocol a config names, case ignored; NotFoundException for any other name. */
        public static DnsProtocol fromName(String name) throws NotFoundException {
            for (DnsProtocol p : values()) {
                if (p.matches(name)) return p;
            }
            throw new NotFoundException("Unknown DNS protocol: " + name);
        }
    }

    /** The address family a text must have in {@link #parseAddress(String, InetAddressType)}. */
    public enum InetAddressType {
        UNKNOWN,
        IPv4,
        IPv6
    }

    /** The DNS question types the handlers tell apart. */
    public enum DnsQueryType {
        A(Type.A),
        AAAA(Type.AAAA),
        CNAME(Type.CNAME),
        PTR(Type.PTR),
        TXT(Type.TXT),
        HTTPS(Type.HTTPS),
        OTHER(-1);

        public final int type;

        DnsQueryType(int type) {
            this.type = type;
        }

        /** The constant for a dnsjava {@link Type} value; OTHER for any type not listed. */
        public static DnsQueryType fromType(int type) {
            for (DnsQueryType t : values()) {
                if (t.type == type) return t;
            }
            return OTHER;
        }
    }

    /**
     * One address of a resolved host with the time it stops being valid. A negative TTL never
     * expires.
     */
    public static class IpAddrWithTtl {
        private final String address;
        private final boolean ipv6;
        private final long expiresAt;

        /**
         * @param address IP literal of the family given by ipv6
         * @param ipv6    true for an IPv6 address
         * @param ttl     seconds from now, or negative for no expiry
         * @throws InvalidInputException when address is not an IP literal of that family
         */
        public IpAddrWithTtl(String address, boolean ipv6, long ttl) throws InvalidInputException {
            if (ipv6 ? !isIpv6Literal(address) : !isIpv4Literal(address)) {
                throw new InvalidInputException("Not an IPv" + (ipv6 ? "6" : "4") + " address: " + address);
            }
            this.address = address;
            this.ipv6 = ipv6;
            this.expiresAt = ttl < 0 ? -1L : System.currentTimeMillis() + ttl * 1000L;
        }

        public String getAddress() {
            return address;
        }

        public boolean isIpv6() {
            return ipv6;
        }

        /** Milliseconds since the epoch when the address expires, -1 for never. */
        public long getExpiresAt() {
            return expiresAt;
        }

        public boolean isExpired() {
            return expiresAt >= 0 && System.currentTimeMillis() >= expiresAt;
        }

        @Override
        public String toString() {
            return "IpAddrWithTtl{" + address + (ipv6 ? " v6" : " v4") + ", expiresAt=" + expiresAt + '}';
        }
    }

    private static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9_])?");
    /** Second-level labels under which names are registered one level deeper (co.uk, com.au, ...). */
    private static final Set<String> SECOND_LEVELS = new HashSet<>(Arrays.asList(
            "co", "com", "net", "org", "gov", "edu", "ac", "or", "ne", "go", "mil"));

    private InetHelper() {
    }

    // ---- IP literals ----

    /** True for a dotted-quad IPv4 literal (four decimal parts 0-255, no leading zeros). */
    public static boolean isIpv4Literal(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    /**
     * True for an IPv6 literal without brackets (an IPv4 tail like ::ffff:1.2.3.4 counts, and so
     * does a zone as getHostAddress writes it: fe80::1%wlan0).
     */
    public static boolean isIpv6Literal(String s) {
        int zone = s == null ? -1 : s.indexOf('%');
        if (zone >= 0) {
            String id = s.substring(zone + 1);
            if (!id.matches("[A-Za-z0-9_.-]+")) return false;
            s = s.substring(0, zone);
        }
        if (s == null || s.indexOf(':') < 0 || !IPV6_CHARS.matcher(s).matches() || s.charAt(0) == '.') return false;
        try {
            // A text starting with a hex digit or ':' and holding ':' is only ever parsed as a
            // literal, never looked up.
            InetAddress.getByName(s);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isIpLiteral(String s) {
        return isIpv4Literal(s) || isIpv6Literal(s);
    }

    public static boolean isIpv4(String s) {
        return isIpv4Literal(s);
    }

    public static boolean isIpv6(String s) {
        return isIpv6Literal(s);
    }

    /** True for an IP literal, an IPv6 one also in brackets ("[::1]"). */
    public static boolean isIpAddress(String s) {
        if (s != null && s.length() > 2 && s.startsWith("[") && s.endsWith("]")) {
            return isIpv6Literal(s.substring(1, s.length() - 1));
        }
        return isIpLiteral(s);
    }

    /**
     * Parses an IP literal of the given family (UNKNOWN takes either); never looks a name up.
     *
     * @throws InvalidInputException for anything else
     */
    public static InetAddress parseAddress(String s, InetAddressType type) throws InvalidInputException {
        if (s != null && s.length() > 2 && s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        boolean v4 = isIpv4Literal(s);
        boolean v6 = !v4 && isIpv6Literal(s);
        if (type == InetAddressType.IPv4 ? !v4 : type == InetAddressType.IPv6 ? !v6 : !(v4 || v6)) {
            throw new InvalidInputException("Invalid " + type + " address: " + s);
        }
        try {
            InetAddress addr = InetAddress.getByName(s);
            if (v6 && addr instanceof Inet4Address) {
                // Java turns ::ffff:a.b.c.d into an Inet4Address; keep the IPv6 form asked for.
                addr = Inet6Address.getByAddress(null, mappedBytes(addr.getAddress()), -1);
            }
            return addr;
        } catch (UnknownHostException e) {
            throw new InvalidInputException("Invalid address: " + s, e);
        }
    }

    /** Parses an IPv4 or IPv6 literal; UnknownHostException for anything else (no lookup). */
    public static InetAddress parseAddress(String s) throws UnknownHostException {
        try {
            return parseAddress(s, InetAddressType.UNKNOWN);
        } catch (InvalidInputException e) {
            throw new UnknownHostException(e.getMessage());
        }
    }

    public static InetAddress resolveIPv4(String s) throws UnknownHostException {
        try {
            return parseAddress(s, InetAddressType.IPv4);
        } catch (InvalidInputException e) {
            throw new UnknownHostException(e.getMessage());
        }
    }

    public static InetAddress resolveIPv6(String s) throws UnknownHostException {
        try {
            return parseAddress(s, InetAddressType.IPv6);
        } catch (InvalidInputException e) {
            throw new UnknownHostException(e.getMessage());
        }
    }

    private static byte[] mappedBytes(byte[] v4) {
        byte[] b = new byte[16];
        b[10] = (byte) 0xff;
        b[11] = (byte) 0xff;
        System.arraycopy(v4, 0, b, 12, 4);
        return b;
    }

    /** True for "address/prefix" with an IP literal and a prefix length within its family's bits. */
    public static boolean isValidCidr(String cidr) {
        if (cidr == null) return false;
        int slash = cidr.indexOf('/');
        if (slash <= 0 || slash != cidr.lastIndexOf('/') || slash == cidr.length() - 1) return false;
        String addr = cidr.substring(0, slash);
        String bits = cidr.substring(slash + 1);
        if (!bits.matches("\\d{1,3}")) return false;
        int prefix = Integer.parseInt(bits);
        if (isIpv4Literal(addr)) return prefix <= 32;
        return isIpv6Literal(addr) && prefix <= 128;
    }

    /** True for a host name: dot-separated labels of letters, digits, '-' and '_', 253 chars at most, not an IP. */
    public static boolean isValidDomain(String domain) {
        if (domain == null) return false;
        String d = domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain;
        if (d.isEmpty() || d.length() > 253) return false;
        String[] labels = d.split("\\.", -1);
        for (String label : labels) {
            if (label.length() > 63 || !LABEL.matcher(label).matches()) return false;
        }
        // A name whose last label is all digits is an IPv4 literal or part of one.
        return !labels[labels.length - 1].matches("\\d+");
    }

    // ---- host names ----

    /** Lower-cased host without surrounding blanks and without the root dot. */
    public static String normalizeHostname(String host) {
        if (host == null) return null;
        String h = host.trim();
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h.toLowerCase(Locale.ROOT);
    }

    /** The host of "host:port" or "[v6]:port"; a bare IPv6 literal or a host without port is returned as is. */
    public static String stripPort(String host) {
        if (host == null) return null;
        String h = host.trim();
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            return end > 0 ? h.substring(1, end) : h;
        }
        int colon = h.indexOf(':');
        if (colon >= 0 && colon == h.lastIndexOf(':')) {
            return h.substring(0, colon);
        }
        return h;
    }

    /**
     * The registered domain of a host: "a.b.example.com" gives "example.com", "www.example.co.uk"
     * gives "example.co.uk". A port is dropped; IP literals and single-label names come back as
     * they are (normalized); null gives null.
     */
    public static String getBaseDomain(String host) {
        if (host == null) return null;
        String h = normalizeHostname(stripPort(host));
        if (h.isEmpty() || isIpLiteral(h)) return h;
        String[] labels = h.split("\\.");
        int n = labels.length;
        if (n <= 2) return h;
        int keep = 2;
        if (labels[n - 1].length() == 2 && SECOND_LEVELS.contains(labels[n - 2])) {
            keep = 3;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = n - keep; i < n; i++) {
            if (sb.length() > 0) sb.append('.');
            sb.append(labels[i]);
        }
        return sb.toString();
    }

    /**
     * Parses "host:port" or "[ipv6]:port". An IP literal is taken as is; a host name is resolved.
     *
     * @throws InvalidInputException when the text has no valid port or host
     * @throws UnknownHostException  when a host name does not resolve
     */
    public static InetSocketAddress parseSocketAddress(String s) throws InvalidInputException, UnknownHostException {
        if (s == null) throw new InvalidInputException("No address");
        String t = s.trim();
        String host;
        String port;
        if (t.startsWith("[")) {
            int end = t.indexOf("]:");
            if (end < 0) throw new InvalidInputException("Invalid address: " + s);
            host = t.substring(1, end);
            port = t.substring(end + 2);
        } else {
            int colon = t.lastIndexOf(':');
            if (colon <= 0 || colon != t.indexOf(':')) throw new InvalidInputException("Invalid address: " + s);
            host = t.substring(0, colon);
            port = t.substring(colon + 1);
        }
        int p;
        try {
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new InvalidInputException("Invalid port: " + s);
        }
        if (p < 0 || p > 65535) throw new InvalidInputException("Invalid port: " + s);
        if (isIpLiteral(host)) {
            return new InetSocketAddress(parseAddress(host, InetAddressType.UNKNOWN), p);
        }
        if (!isValidDomain(host)) throw new InvalidInputException("Invalid host: " + s);
        return new InetSocketAddress(InetAddress.getByName(host), p);
    }

    // ---- address families and NAT64 ----

    /** True when the connection described by validity has an address of addr's family. */
    public static boolean isAllowedFamily(InetAddress addr, AddressValidity validity) {
        if (addr == null || validity == null) return false;
        if (addr instanceof Inet4Address) return validity.hasIpv4();
        return !AddressValidity.ipv6Disabled && validity.hasIpv6();
    }

    /** True for a unicast, non-wildcard address whose family the connection has. */
    public static boolean isAddressValid(InetAddress addr, AddressValidity validity) {
        return addr != null && !addr.isAnyLocalAddress() && !addr.isMulticastAddress()
                && isAllowedFamily(addr, validity);
    }

    /** True when the first prefixBytes bytes of both addresses are equal. */
    public static boolean sameIPv6Prefix(Inet6Address a, Inet6Address b, int prefixBytes) {
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        for (int i = 0; i < prefixBytes && i < x.length; i++) {
            if (x[i] != y[i]) return false;
        }
        return true;
    }

    /** The IPv4 address embedded in each /96 prefix (RFC 6052): prefix bytes 0-11, then the 4 IPv4 bytes. */
    public static Set<byte[]> embedIpv4(byte[] ipv4, Set<Inet6Address> prefixes) {
        Set<byte[]> out = new LinkedHashSet<>();
        for (Inet6Address prefix : prefixes) {
            byte[] b = prefix.getAddress();
            System.arraycopy(ipv4, 0, b, 12, 4);
            out.add(b);
        }
        return out;
    }

    /** The IPv4 address held in the last four bytes of a synthesized (or mapped) IPv6 address. */
    public static Inet4Address extractIpv4(Inet6Address addr) {
        byte[] v6 = addr.getAddress();
        try {
            return (Inet4Address) InetAddress.getByAddress(Arrays.copyOfRange(v6, 12, 16));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Inet4Address toIpv4(Inet6Address addr) {
        return extractIpv4(addr);
    }

    // ---- big-endian integers ----

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    /** Unsigned big-endian value of all bytes (at most 8). */
    public static long bytesToLong(byte[] bytes) {
        return bytesToLong(bytes, 0, bytes.length);
    }

    /** Unsigned big-endian value of len bytes from offset (len at most 8). */
    public static long bytesToLong(byte[] bytes, int offset, int len) {
        long v = 0;
        for (int i = offset; i < offset + len; i++) {
            v = (v << 8) | (bytes[i] & 0xFF);
        }
        return v;
    }

    // ---- packets ----

    /**
     * The L4 payload of an IP packet (a DNS message for UDP port 53): a view on the packet's own
     * array, positioned at the payload start and limited at the payload end.
     */
    public static ByteBuffer getPayloadBuffer(IPPacket packet) {
        ByteBuffer b = packet.getBuffer().duplicate();
        b.limit(packet.getHeaderLen() + packet.getPayloadLen());
        b.position(packet.getL4PayloadOffset());
        return b;
    }

    /** A UDP/IP packet from src to dst carrying the message; both addresses must be of one family. */
    public static IPPacket buildPacket(Message message, InetSocketAddress src, InetSocketAddress dst) {
        byte[] payload = message.toWire();
        boolean v4 = src.getAddress() instanceof Inet4Address;
        int ipLen = v4 ? 20 : 40;
        int udpLen = 8 + payload.length;
        ByteBuffer b = ByteBuffer.allocate(ipLen + udpLen);
        byte[] s = src.getAddress().getAddress();
        byte[] d = dst.getAddress().getAddress();
        if (v4) {
            b.put((byte) 0x45).put((byte) 0).putShort((short) (ipLen + udpLen));
            b.putShort((short) 0).putShort((short) 0x4000); // id, don't fragment
            b.put((byte) 64).put((byte) 17).putShort((short) 0);
            b.put(s).put(d);
            b.putShort(10, (short) ~checksum(0, b.array(), 0, 20));
        } else {
            b.putInt(0x60000000).putShort((short) udpLen).put((byte) 17).put((byte) 64);
            b.put(s).put(d);
        }
        b.putShort((short) src.getPort()).putShort((short) dst.getPort()).putShort((short) udpLen).putShort((short) 0);
        b.put(payload);
        // UDP checksum over the pseudo header, the UDP header and the payload
        long sum = checksum(0, s, 0, s.length);
        sum = checksum(sum, d, 0, d.length);
        sum += 17 + udpLen;
        sum = checksum(sum, b.array(), ipLen, udpLen);
        short udpSum = (short) ~fold(sum);
        b.putShort(ipLen + 6, udpSum == 0 ? (short) 0xFFFF : udpSum);
        b.flip();
        return new IPPacket(b);
    }

    private static long checksum(long sum, byte[] data, int offset, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) | (data[offset + i + 1] & 0xFF);
        }
        if ((len & 1) != 0) sum += (data[offset + len - 1] & 0xFF) << 8;
        return fold(sum);
    }

    private static long fold(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return sum;
    }

    // ---- DNS messages: reading ----

    private static String nameOf(Record r) {
        return r.getName().toString(true);
    }

    private static boolean passes(ValueGetter<Record, Boolean> filter, Record r) {
        return filter == null || Boolean.TRUE.equals(filter.func(r));
    }

    /**
     * Names of the question records passing the filter, and with questionOnly false also those of
     * the answer records; without the root dot, in message order.
     *
     * @throws NotFoundException when there is none
     */
    public static Set<String> getQueryDomains(Message msg, ValueGetter<Record, Boolean> filter, boolean questionOnly)
            throws NotFoundException {
        Set<String> names = new LinkedHashSet<>();
        for (Record r : msg.getSection(Section.QUESTION)) {
            if (passes(filter, r)) names.add(nameOf(r));
        }
        if (!questionOnly) {
            for (Record r : msg.getSection(Section.ANSWER)) {
                if (passes(filter, r)) names.add(nameOf(r));
            }
        }
        if (names.isEmpty()) throw new NotFoundException("No domain in DNS message");
        return names;
    }

    /** The first name {@link #getQueryDomains} gives, or null when there is none. */
    public static String findRecordName(Message msg, ValueGetter<Record, Boolean> filter, boolean questionOnly) {
        try {
            return getQueryDomains(msg, filter, questionOnly).iterator().next();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The first question name passing the filter. */
    public static String getQueryDomain(Message msg, ValueGetter<Record, Boolean> filter) throws NotFoundException {
        return getQueryDomains(msg, filter, true).iterator().next();
    }

    /** The name of the first answer passing the filter, else the first question name. */
    public static String getDomain(Message msg, ValueGetter<Record, Boolean> filter) throws NotFoundException {
        for (Record r : msg.getSection(Section.ANSWER)) {
            if (passes(filter, r)) return nameOf(r);
        }
        return getQueryDomain(msg, null);
    }

    /** Question names (without the root dot) to their dnsjava types, added to into when given. */
    public static Map<String, Integer> getQuestionTypes(Message msg, ValueGetter<Record, Boolean> filter,
                                                        Map<String, Integer> into) {
        Map<String, Integer> out = into != null ? into : new LinkedHashMap<String, Integer>();
        for (Record r : msg.getSection(Section.QUESTION)) {
            if (passes(filter, r)) out.put(nameOf(r), r.getType());
        }
        return out;
    }

    /** The first A or AAAA answer's address as text. */
    public static String getAnswerAddress(Message msg) throws NotFoundException {
        for (Record r : msg.getSection(Section.ANSWER)) {
            if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
            if (r instanceof AAAARecord) return ((AAAARecord) r).getAddress().getHostAddress();
        }
        throw new NotFoundException("No address answer");
    }

    /**
     * The Extended DNS Error code of the message's OPT record; its text goes into textOut[0] when
     * textOut is given.
     */
    public static short getEdeCode(Message msg, String[] textOut) throws NotFoundException {
        OPTRecord opt = msg.getOPT();
        if (opt != null) {
            for (EDNSOption o : opt.getOptions(EDNSOption.Code.EDNS_EXTENDED_ERROR)) {
                if (o instanceof ExtendedErrorCodeOption) {
                    ExtendedErrorCodeOption ede = (ExtendedErrorCodeOption) o;
                    if (textOut != null && textOut.length > 0) textOut[0] = ede.getText();
                    return (short) ede.getErrorCode();
                }
            }
        }
        throw new NotFoundException("No EDE option");
    }

    public static boolean hasEdeCode(Message msg, short code) {
        OPTRecord opt = msg.getOPT();
        if (opt == null) return false;
        for (EDNSOption o : opt.getOptions(EDNSOption.Code.EDNS_EXTENDED_ERROR)) {
            if (o instanceof ExtendedErrorCodeOption && ((ExtendedErrorCodeOption) o).getErrorCode() == code) {
                return true;
            }
        }
        return false;
    }

    /** True when the text of a TXT answer contains a match of the regular expression. */
    public static boolean hasTxtMatching(Message msg, String pattern) {
        Pattern p = Pattern.compile(pattern);
        for (Record r : msg.getSection(Section.ANSWER)) {
            if (r instanceof TXTRecord) {
                StringBuilder text = new StringBuilder();
                for (String s : ((TXTRecord) r).getStrings()) text.append(s);
                if (p.matcher(text).find()) return true;
            }
        }
        return false;
    }

    // ---- DNS messages: building ----

    /** A query with the recursion-desired flag for host and the dnsjava type. */
    public static Message newQueryMessage(String host, int type) throws TextParseException {
        Name name = Name.fromString(host.endsWith(".") ? host : host + ".");
        return Message.newQuery(Record.newRecord(name, type, DClass.IN));
    }

    private static Message responseTo(Message query, int rcode) {
        Message response = new Message(query.getHeader().getID());
        Header h = response.getHeader();
        h.setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD)) h.setFlag(Flags.RD);
        h.setFlag(Flags.RA);
        h.setOpcode(query.getHeader().getOpcode());
        h.setRcode(rcode);
        Record q = query.getQuestion();
        if (q != null) response.addRecord(q, Section.QUESTION);
        return response;
    }

    /**
     * The answer to the query with the given rcode and no answers, written to bufferOut[0]; with
     * options, an OPT record of the given UDP payload size carries them.
     */
    public static Message rewriteWithRcode(Message query, ByteBuffer[] bufferOut, int rcode, EDNSOption[] options,
                                           int payloadSize) throws UnknownHostException, TextParseException {
        Message response = responseTo(query, rcode);
        if (options != null && options.length > 0) {
            addEdnsOptions(response, payloadSize, options);
        }
        if (bufferOut != null) bufferOut[0] = ByteBuffer.wrap(response.toWire());
        return response;
    }

    /**
     * The answer to the query holding one A or AAAA record for address (none when address is
     * null), written to bufferOut[0].
     */
    public static Message createAddressResponse(Message query, ByteBuffer[] bufferOut, String address, int ttl)
            throws UnknownHostException, TextParseException {
        Message response = responseTo(query, 0);
        Record q = query.getQuestion();
        if (address != null && q != null) {
            InetAddress addr = parseAddress(address);
            Record answer = addr instanceof Inet4Address
                    ? new ARecord(q.getName(), DClass.IN, ttl, addr)
                    : new AAAARecord(q.getName(), DClass.IN, ttl, addr);
            response.addRecord(answer, Section.ANSWER);
        }
        if (bufferOut != null) bufferOut[0] = ByteBuffer.wrap(response.toWire());
        return response;
    }

    /**
     * A response with the given id, rcode and header flags (each set bit i is dnsjava flag i),
     * a question for domain and one answer for address.
     */
    public static Message createAnswerResponse(int id, int rcode, int flags, String domain, InetAddress address,
                                               int dclass, long ttl) throws TextParseException {
        Message response = createRcodeMessage(id, rcode, flags);
        Name name = Name.fromString(domain.endsWith(".") ? domain : domain + ".");
        int type = address instanceof Inet4Address ? Type.A : Type.AAAA;
        response.addRecord(Record.newRecord(name, type, dclass), Section.QUESTION);
        Record answer = address instanceof Inet4Address
                ? new ARecord(name, dclass, ttl, address)
                : new AAAARecord(name, dclass, ttl, address);
        response.addRecord(answer, Section.ANSWER);
        return response;
    }

    /** A response with only a header: id, rcode and the flags (each set bit i is dnsjava flag i). */
    public static Message createRcodeMessage(int id, int rcode, int flags) {
        Message m = new Message(id);
        Header h = m.getHeader();
        h.setFlag(Flags.QR);
        for (int i = 0; i < 16; i++) {
            if ((flags & (1 << i)) != 0 && Flags.isFlag(i)) h.setFlag(i);
        }
        h.setOpcode(Opcode.QUERY);
        h.setRcode(rcode);
        return m;
    }

    /** An option whose data is the UTF-8 text of value. */
    public static EDNSOption buildEdnsOption(short code, String value) throws IOException {
        return new GenericEDNSOption(code & 0xFFFF, value.getBytes(StandardCharsets.UTF_8));
    }

    /** One Extended DNS Error option (RFC 8914). */
    public static EDNSOption[] createEdeOptions(short code, String text) {
        return new EDNSOption[]{new ExtendedErrorCodeOption(code & 0xFFFF, text)};
    }

    /** Adds the options to the message's OPT record (keeping its present options), made with payloadSize when new. */
    public static void addEdnsOptions(Message msg, int payloadSize, EDNSOption[] options) {
        List<EDNSOption> all = new ArrayList<>();
        OPTRecord old = msg.getOPT();
        int size = payloadSize;
        if (old != null) {
            all.addAll(old.getOptions());
            size = Math.max(payloadSize, old.getPayloadSize());
            msg.removeRecord(old, Section.ADDITIONAL);
        }
        if (options != null) all.addAll(Arrays.asList(options));
        msg.addRecord(new OPTRecord(size, 0, 0, 0, all), Section.ADDITIONAL);
    }

    /** Replaces any OPT record of the message with one of payloadSize carrying only the options. */
    public static void replaceOptRecord(Message msg, int payloadSize, EDNSOption[] options) {
        OPTRecord old = msg.getOPT();
        if (old != null) msg.removeRecord(old, Section.ADDITIONAL);
        List<EDNSOption> all = options == null ? new ArrayList<EDNSOption>() : Arrays.asList(options);
        msg.addRecord(new OPTRecord(payloadSize, 0, 0, 0, all), Section.ADDITIONAL);
    }
}
