/*
 * Holds one OpenVPN endpoint: credentials, CA strings, cipher, keepalive values and remote
 * addresses as "host:port" strings. The remote strings are parsed lazily into socket addresses and
 * cached in option_remote. Equality and hashing cover the connection settings but not the name,
 * and toString hides the password. Validation rejects any remote string that does not parse, while
 * the lazy parser silently drops such entries.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.web.net.InetHelper;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Config class for storing OpenVPN related information related to certificates and remote connecting servers
 *
 * @see OutsideProtocolConfig
 */
public class OpenVpnOutsideProtocolConfig extends OutsideProtocolConfig implements Cloneable {

    private static final long serialVersionUID = 4995448863072100540L;
    /**
     * Colon-separated cipher list returned whenever option_cipher is null.
     */
    private static final String DEFAULT_OPTION_CIPHER = "AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305:none";
    /**
     * Instance Attributes
     */
    private String name;
    private boolean applyImmediate;
    private String user;
    private String pass;

    /**
     * Cache built from remote on the first call to getOption_remote. Once built, it is kept until
     * setOption_remote replaces it; setRemote alone does not rebuild it.
     */
    private InetSocketAddress[] option_remote;
    private String option_cipher;
    private int option_keepalive_interval;
    private int option_keepalive_timeout;
    private String[] option_ca;
    private String[] remote;

    /**
     * Every instance starts with its protocol set to OPENVPN.
     */
    public OpenVpnOutsideProtocolConfig() {
        super();
        setProtocol(OutsideProtocolConfig.OutsideProtocol.OPENVPN);
    }

    public OpenVpnOutsideProtocolConfig(String name, String ip, int port, String user, String pass, String[] CAs) {
        this();
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.remote = new String[]{ip + ":" + port};
        // The CA array is stored as given, not copied.
        this.option_ca = CAs;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly, so clones share the array fields with the
        // original.
        return super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (obj.getClass() != getClass()) {
            return false;
        }
        OpenVpnOutsideProtocolConfig rhs = (OpenVpnOutsideProtocolConfig) obj;
        // Uses the getters, so a null cipher equals the default cipher and remotes are parsed
        // before comparing. Arrays are compared element by element, and name is not compared.
        return new EqualsBuilder()
                .append(applyImmediate, rhs.applyImmediate)
                .append(user, rhs.user)
                .append(pass, rhs.pass)
                .append(getOption_remote(), rhs.getOption_remote())
                .append(option_ca, rhs.option_ca)
                .append(getOption_cipher(), rhs.getOption_cipher())
                .append(option_keepalive_interval, rhs.option_keepalive_interval)
                .append(option_keepalive_timeout, rhs.option_keepalive_timeout)
                .append(remote, rhs.remote)
                .isEquals();
    }

    @Override
    public String getName() {
        return name;
    }

    public String[] getOption_ca() {
        return this.option_ca;
    }

    public String getOption_cipher() {
        // An unset cipher reports the default list, so callers never see null here.
        return option_cipher == null ? DEFAULT_OPTION_CIPHER : option_cipher;
    }

    public int getOption_keepalive_interval() {
        return option_keepalive_interval;
    }

    public int getOption_keepalive_timeout() {
        return option_keepalive_timeout;
    }

    /**
     * Synchronized so concurrent callers build the cache only once. Entries that fail to parse are
     * dropped; for example {"a:1", "bad"} can yield one address. A null or empty remote leaves the
     * result null, and if every entry fails an empty array is cached.
     */
    public synchronized InetSocketAddress[] getOption_remote() {
        if (option_remote == null) {
            if (remote != null && remote.length > 0) {
                List<InetSocketAddress> addresses = new ArrayList<>();
                for (String remoteStr : remote) {
                    try {
                        addresses.add(InetHelper.parseSocketAddress(remoteStr));
                    } catch (InvalidInputException | UnknownHostException e) {
                        //Skip addresses that fail to parse
                    }
                }
                option_remote = addresses.toArray(new InetSocketAddress[0]);
            }
        }
        return option_remote;
    }

    public String getPass() {
        return pass;
    }

    public String[] getRemote() {
        return remote;
    }

    public String getUser() {
        return user;
    }

    @Override
    public int hashCode() {
        // Uses the same fields and getters as equals, so equal objects hash alike; name is left
        // out in both.
        return new HashCodeBuilder(17, 31)
                .append(applyImmediate)
                .append(user)
                .append(pass)
                .append(getOption_remote())
                .append(option_ca)
                .append(getOption_cipher())
                .append(option_keepalive_interval)
                .append(option_keepalive_timeout)
                .append(remote)
                .hashCode();
    }

    public boolean isApplyImmediate() {
        return applyImmediate;
    }

    /**
     * True only when at least one remote string parsed into an address.
     */
    public boolean isOption_remoteSet() {
        InetSocketAddress[] inetSocketAddresses = getOption_remote();
        return inetSocketAddresses != null && inetSocketAddresses.length > 0;
    }

    public void setApplyImmediate(boolean applyImmediate) {
        this.applyImmediate = applyImmediate;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setOption_ca(String[] option_ca) {
        this.option_ca = option_ca;
    }

    public void setOption_cipher(String option_cipher) {
        this.option_cipher = option_cipher;
    }

    public void setOption_keepalive_interval(int option_keepalive_interval) {
        this.option_keepalive_interval = option_keepalive_interval;
    }

    public void setOption_keepalive_timeout(int option_keepalive_timeout) {
        this.option_keepalive_timeout = option_keepalive_timeout;
    }

    public void setOption_remote(InetSocketAddress[] option_remote) {
        this.option_remote = option_remote;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setRemote(String[] remote) {
        this.remote = remote;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Reads option_remote directly, so it prints null until the addresses have been parsed
        // once. The password is shown only as present or null, and name and the remote strings are
        // omitted.
        return "OpenVpnOutsideProtocolConfig{" +
                "option_remote=" + Arrays.toString(option_remote) +
                ", user=" + user +
                ", pass=" + (pass != null ? "<hidden>" : "null") +
                ", cipher='" + getOption_cipher() + '\'' +
                ", keepalive_interval=" + option_keepalive_interval +
                ", keepalive_timeout=" + option_keepalive_timeout +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null remote array passes. Otherwise the first string that fails to parse raises
        // IllegalArgumentException carrying that string and the parser's message.
        if (remote != null) {
            for (String s : remote) {
                try {
                    InetHelper.parseSocketAddress(s);
                } catch (InvalidInputException | UnknownHostException e) {
                    throw new IllegalArgumentException("Bad remote address " + s + " " + e.getMessage());
                }
            }
        }
    }
}
