package app.dns2;

import static org.junit.Assert.assertEquals;

import com.velledex.net.CIDRUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Mock addresses for captured domains: handed out from start+1 to end-1 of the capture CIDR, wrapping. */
public class DnsCaptureHandlerTest {

    static final CIDRUtils RANGE = cidr("192.168.7.0/29");

    static CIDRUtils cidr(String s) {
        try {
            return new CIDRUtils(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static BigInteger value(String address) throws Exception {
        return new BigInteger(1, InetAddress.getByName(address).getAddress());
    }

    @Test
    public void upperHalfRangeWrapsFromLastUsableAddressToFirst() throws Exception {
        Set assigned = new HashSet();
        Map byHost = new HashMap();
        BigInteger[] cursor = {value("192.168.7.1")};
        for (int i = 1; i <= 6; i++) {
            assertEquals(InetAddress.getByName("192.168.7." + i),
                    DnsCaptureHandler.allocateMockAddress(RANGE, assigned, byHost, "h" + i, cursor));
        }
        assigned.remove(value("192.168.7.2"));

        assertEquals(InetAddress.getByName("192.168.7.2"),
                DnsCaptureHandler.allocateMockAddress(RANGE, assigned, byHost, "h7", cursor));
    }

    @Test
    public void freeAddressBelowTheCursorIsFound() throws Exception {
        Set assigned = new HashSet();
        for (int i = 4; i <= 6; i++) {
            assigned.add(value("192.168.7." + i));
        }
        BigInteger[] cursor = {value("192.168.7.4")};

        assertEquals(InetAddress.getByName("192.168.7.1"),
                DnsCaptureHandler.allocateMockAddress(RANGE, assigned, new HashMap(), "h", cursor));
    }
}
