/*
 * Holds the IPv4 and IPv6 ranges and the record TTL for DNS capture. Each setter parses its range
 * into a CIDRUtils when it is set, so later lookups reuse the parsed form. The string getters
 * throw NotFoundException when a range is unset, while the Cidr getters return null instead.
 * validate checks nothing.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.net.CIDRUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.UnknownHostException;

/**
 * Config class for DNS capture
 */
public class DnsCaptureConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_TTL = 5; // low TTL by default

    private int ttl = DEFAULT_TTL;
    private String ipv4, ipv6;
    private CIDRUtils ipv4Cidr, ipv6Cidr;

    /**
     * ttl is left out of both equals and hashCode, so configs that differ only in TTL compare
     * equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DnsCaptureConfig that = (DnsCaptureConfig) o;
        return new EqualsBuilder()
                .append(ipv4, that.ipv4)
                .append(ipv6, that.ipv6)
                .append(ipv4Cidr, that.ipv4Cidr)
                .append(ipv6Cidr, that.ipv6Cidr)
                .isEquals();
    }

    public String getIpv4() throws NotFoundException {
        if (this.ipv4 == null) throw new NotFoundException("No IPv4 range for DNS capture");
        return ipv4;
    }

    public CIDRUtils getIpv4Cidr() {
        return ipv4Cidr;
    }

    public String getIpv6() throws NotFoundException {
        if (this.ipv6 == null) throw new NotFoundException("No IPv6 range for DNS capture");
        return ipv6;
    }

    public CIDRUtils getIpv6Cidr() {
        return ipv6Cidr;
    }

    public int getTtl() {
        return ttl;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(ipv4)
                .append(ipv6)
                .append(ipv4Cidr)
                .append(ipv6Cidr)
                .toHashCode();
    }

    /**
     * Null clears both the string and its cached range. A string that CIDRUtils cannot parse
     * passes UnknownHostException to the caller.
     */
    public void setIpv4(String ipv4) throws UnknownHostException {
        this.ipv4 = ipv4;
        if (ipv4 == null) this.ipv4Cidr = null;
        else this.ipv4Cidr = new CIDRUtils(ipv4); // cache the parsed range
    }

    public void setIpv6(String ipv6) throws UnknownHostException {
        this.ipv6 = ipv6;
        if (ipv6 == null) this.ipv6Cidr = null;
        else this.ipv6Cidr = new CIDRUtils(ipv6); // cache the parsed range
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // Prints only ttl and the raw strings, not the parsed ranges.
        return "DnsCaptureConfig{" +
                "ttl=" + ttl +
                ", ipv4=" + ipv4 +
                ", ipv6=" + ipv6 +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // nothing to validate yet
    }
}
