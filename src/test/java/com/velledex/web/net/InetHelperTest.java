package com.velledex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Type;

public class InetHelperTest {

    @Test
    public void ipLiteralsAreRecognisedStrictly() {
        assertTrue(InetHelper.isIpv4Literal("192.168.0.1"));
        assertFalse(InetHelper.isIpv4Literal("256.1.1.1"));
        assertFalse(InetHelper.isIpv4Literal("01.2.3.4"));
        assertFalse(InetHelper.isIpv4Literal("1.2.3"));
        assertFalse(InetHelper.isIpv4Literal("example.com"));
        assertTrue(InetHelper.isIpv6Literal("2001:db8::1"));
        assertTrue(InetHelper.isIpv6Literal("::ffff:1.2.3.4"));
        assertFalse(InetHelper.isIpv6Literal("2001:db8::g"));
        assertFalse(InetHelper.isIpv6Literal("1:2:3:4:5:6:7:8:9"));
        assertFalse(InetHelper.isIpv6Literal(".::"));
        assertTrue(InetHelper.isIpv6Literal("fe80::1%wlan0"));
        assertFalse(InetHelper.isIpv6Literal("fe80::1%"));
        assertFalse(InetHelper.isIpLiteral(null));
        assertTrue(InetHelper.isIpAddress("[::1]"));
        assertFalse(InetHelper.isIpLiteral("[::1]"));
    }

    @Test
    public void parseAddressEnforcesTheFamilyAndNeverLooksUpNames() throws Exception {
        assertTrue(InetHelper.parseAddress("192.0.0.170", InetHelper.InetAddressType.IPv4) instanceof Inet4Address);
        assertTrue(InetHelper.parseAddress("::ffff:1.2.3.4", InetHelper.InetAddressType.IPv6) instanceof Inet6Address);
        assertTrue(InetHelper.parseAddress("fe80::1", InetHelper.InetAddressType.UNKNOWN) instanceof Inet6Address);
        for (String[] bad : new String[][]{{"fe80::1", "IPv4"}, {"10.0.0.1", "IPv6"}, {"localhost", "UNKNOWN"}, {"", "UNKNOWN"}}) {
            try {
                InetHelper.parseAddress(bad[0], InetHelper.InetAddressType.valueOf(bad[1]));
                fail("accepted " + bad[0] + " as " + bad[1]);
            } catch (InvalidInputException expected) {
            }
        }
        try {
            InetHelper.parseAddress("not-an-ip");
            fail();
        } catch (UnknownHostException expected) {
        }
    }

    @Test
    public void cidrAndDomainValidation() {
        assertTrue(InetHelper.isValidCidr("10.0.0.0/8"));
        assertTrue(InetHelper.isValidCidr("2001:db8::/32"));
        assertTrue(InetHelper.isValidCidr("0.0.0.0/0"));
        assertFalse(InetHelper.isValidCidr("10.0.0.0/33"));
        assertTrue(InetHelper.isValidCidr("::/128"));
        assertFalse(InetHelper.isValidCidr("::/129"));
        assertFalse(InetHelper.isValidCidr("10.0.0.0"));
        assertFalse(InetHelper.isValidCidr("10.0.0.0/"));
        assertFalse(InetHelper.isValidCidr("host.example/24"));
        assertFalse(InetHelper.isValidCidr("10.0.0.0/8/8"));

        assertTrue(InetHelper.isValidDomain("mail.example.com"));
        assertTrue(InetHelper.isValidDomain("localhost"));
        assertFalse(InetHelper.isValidDomain("bad..example.com"));
        assertFalse(InetHelper.isValidDomain("-bad.example.com"));
        assertFalse(InetHelper.isValidDomain("exa mple.com"));
        assertFalse(InetHelper.isValidDomain("1.2.3.4"));
    }

    @Test
    public void baseDomainAndHostForms() {
        assertEquals("example.com", InetHelper.getBaseDomain("a.b.example.com"));
        assertEquals("example.com", InetHelper.getBaseDomain("WWW.Example.com:8080"));
        assertEquals("example.co.uk", InetHelper.getBaseDomain("www.example.co.uk"));
        assertEquals("10.1.2.3", InetHelper.getBaseDomain("10.1.2.3"));
        assertNull(InetHelper.getBaseDomain(null));

        assertEquals("example.com", InetHelper.stripPort("example.com:443"));
        assertEquals("::1", InetHelper.stripPort("[::1]:443"));
        assertEquals("2001:db8::1", InetHelper.stripPort("2001:db8::1"));
        assertEquals("example.com", InetHelper.normalizeHostname(" Example.COM. "));
    }

    @Test
    public void socketAddressesParseOnlyWithAValidPort() throws Exception {
        InetSocketAddress a = InetHelper.parseSocketAddress("10.0.0.1:1194");
        assertEquals("10.0.0.1", a.getHostString());
        assertEquals(1194, a.getPort());
        InetSocketAddress b = InetHelper.parseSocketAddress("[2001:db8::1]:53");
        assertTrue(b.getAddress() instanceof Inet6Address);
        assertEquals(53, b.getPort());
        for (String bad : new String[]{"10.0.0.1", "10.0.0.1:", "10.0.0.1:x", "10.0.0.1:70000", "2001:db8::1", "[::1]", "bad host:1"}) {
            try {
                InetHelper.parseSocketAddress(bad);
                fail("accepted " + bad);
            } catch (InvalidInputException expected) {
            }
        }
    }

    @Test
    public void nat64PrefixesEmbedAndExtractIpv4() throws Exception {
        Inet6Address prefix = (Inet6Address) InetAddress.getByName("64:ff9b::");
        Set<byte[]> out = InetHelper.embedIpv4(new byte[]{(byte) 192, 0, 2, 33}, Collections.singleton(prefix));
        Inet6Address synth = (Inet6Address) InetAddress.getByAddress(out.iterator().next());
        assertEquals(InetAddress.getByName("64:ff9b::c000:221"), synth);
        assertTrue(InetHelper.sameIPv6Prefix(prefix, synth, 12));
        assertFalse(InetHelper.sameIPv6Prefix((Inet6Address) InetAddress.getByName("2001:db8::"), synth, 12));
        assertEquals(InetAddress.getByName("192.0.2.33"), InetHelper.extractIpv4(synth));
    }

    @Test
    public void bigEndianCoding() {
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, InetHelper.intToBytes(0x12345678));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xfe}, InetHelper.shortToBytes((short) 0xfffe));
        assertEquals(0xfffffffeL, InetHelper.bytesToLong(InetHelper.intToBytes(-2)));
        assertEquals(0x0102, InetHelper.bytesToLong(new byte[]{9, 1, 2, 9}, 1, 2));
    }

    @Test
    public void dnsProtocolNamesAndProxyAddressExpiry() throws Exception {
        assertEquals(InetHelper.DnsProtocol.DOT, InetHelper.DnsProtocol.fromName("dot"));
        assertTrue(InetHelper.DnsProtocol.DOH.matches("DoH"));
        assertFalse(InetHelper.DnsProtocol.IP.matches(null));
        try {
            InetHelper.DnsProtocol.fromName("quic");
            fail();
        } catch (NotFoundException expected) {
        }
        assertFalse(new InetHelper.IpAddrWithTtl("10.0.0.1", false, -1L).isExpired());
        assertTrue(new InetHelper.IpAddrWithTtl("2001:db8::1", true, 0L).isExpired());
        try {
            new InetHelper.IpAddrWithTtl("10.0.0.1", true, 60L);
            fail("IPv4 text accepted as IPv6");
        } catch (InvalidInputException expected) {
        }
    }

    @Test
    public void blockResponseCarriesAddressAndExtendedError() throws Exception {
        Message query = InetHelper.newQueryMessage("blocked.example", Type.A);
        ByteBuffer[] wire = new ByteBuffer[1];
        Message response = InetHelper.createAddressResponse(query, wire, "203.0.113.25", 20);
        InetHelper.addEdnsOptions(response, 4096, InetHelper.createEdeOptions((short) 15, "BLOCKED"));

        Message parsed = new Message(response.toWire());
        assertEquals(query.getHeader().getID(), parsed.getHeader().getID());
        assertEquals("blocked.example", InetHelper.getQueryDomain(parsed, null));
        assertEquals("203.0.113.25", InetHelper.getAnswerAddress(parsed));
        assertTrue(InetHelper.hasEdeCode(parsed, (short) 15));
        assertFalse(InetHelper.hasEdeCode(parsed, (short) 16));
        String[] text = new String[1];
        assertEquals(15, InetHelper.getEdeCode(parsed, text));
        assertEquals("BLOCKED", text[0]);
        assertEquals(Collections.singletonMap("blocked.example", Type.A), InetHelper.getQuestionTypes(parsed, null, null));

        Message nx = InetHelper.rewriteWithRcode(parsed, wire, Rcode.NXDOMAIN, null, 0);
        Message nxParsed = new Message(wire[0].array());
        assertEquals(Rcode.NXDOMAIN, nxParsed.getRcode());
        try {
            InetHelper.getAnswerAddress(nx);
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            InetHelper.getEdeCode(nx, null);
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void replaceOptRecordKeepsOnlyTheNewOptions() throws Exception {
        Message query = InetHelper.newQueryMessage("example.com", Type.AAAA);
        InetHelper.addEdnsOptions(query, 512, InetHelper.createEdeOptions((short) 15, "old"));
        EDNSOption aoid = InetHelper.buildEdnsOption((short) 26946, "abc");
        InetHelper.replaceOptRecord(query, 4096, new EDNSOption[]{aoid});
        Message parsed = new Message(query.toWire());
        assertEquals(4096, parsed.getOPT().getPayloadSize());
        assertEquals(1, parsed.getOPT().getOptions().size());
        assertFalse(InetHelper.hasEdeCode(parsed, (short) 15));
        assertEquals(1, parsed.getOPT().getOptions(26946).size());
    }

    @Test
    public void builtUdpPacketCarriesTheDnsMessage() throws Exception {
        Message query = InetHelper.newQueryMessage("example.com", Type.A);
        IPPacket packet = InetHelper.buildPacket(query,
                new InetSocketAddress(InetAddress.getByName("10.0.0.2"), 40000),
                new InetSocketAddress(InetAddress.getByName("10.0.0.1"), 53));
        assertEquals(4, packet.getVersion());
        assertEquals(17, packet.getProtocol());
        assertEquals(InetAddress.getByName("10.0.0.1"), packet.getDestination());
        // header checksum sums to 0xffff
        long sum = 0;
        for (int i = 0; i < 20; i += 2) sum += packet.getBuffer().getShort(i) & 0xffff;
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        assertEquals(0xffff, sum);

        ByteBuffer payload = InetHelper.getPayloadBuffer(packet);
        // the payload view starts inside the packet's own array, after the IP and UDP headers
        assertEquals(28, payload.position());
        Message read = new Message(payload);
        assertEquals(query.getHeader().getID(), read.getHeader().getID());
        assertEquals("example.com", InetHelper.findRecordName(read, null, true));
    }

    @Test
    public void urlEncodingUsesUtf8BytesAndEmailTakesAnApostrophe() throws Exception {
        assertEquals("caf%c3%a9+%f0%9f%98%80%09", UrlUtils.encodeComponent("caf\u00e9 \ud83d\ude00\t"));
        assertEquals("/caf%c3%a9?q=\u00e9", UrlUtils.encodeQuery("/caf\u00e9?q=\u00e9"));
        assertTrue(UrlUtils.isValidEmail("o'brien@example.com"));
    }
}
