package net;

import com.velledex.net.CIDRUtils;
import com.velledex.utilities.exceptions.InvalidInputException;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A subnet given in CIDR notation ("10.0.0.0/8", "2001:db8::/32") that tells whether an address
 * lies in it. Addresses of the other IP family are refused with IllegalArgumentException.
 */
public class CidrSubnet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CIDRUtils cidr;

    public CidrSubnet(String cidr) throws InvalidInputException {
        if (cidr == null) {
            throw new InvalidInputException("CIDR is null");
        }
        try {
            this.cidr = new CIDRUtils(cidr.trim());
        } catch (UnknownHostException | RuntimeException e) {
            throw new InvalidInputException("Invalid CIDR: " + cidr, e);
        }
    }

    /**
     * @throws IllegalArgumentException when the address is of the other IP family
     */
    public boolean contains(InetAddress address) throws IllegalArgumentException {
        if ((address instanceof Inet4Address) != cidr.isIpv4()) {
            throw new IllegalArgumentException("Address family does not match subnet " + cidr + ": " + address);
        }
        return cidr.isInRange(address);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CidrSubnet && cidr.equals(((CidrSubnet) obj).cidr);
    }

    @Override
    public int hashCode() {
        return cidr.hashCode();
    }

    @Override
    public String toString() {
        return cidr.toString();
    }
}
