package app.core;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.slf4j.Logger;

/** Asserts the connectivity and validity of the IPv4 and IPv6 addresses of a given connection type. */
public class AddressValidity {
	public interface Marker {

	}

	// AddressValidity instances for standard connection types.
	public static final AddressValidity wifi = new AddressValidity(ConnectionType.WIFI);
	public static final AddressValidity cellular = new AddressValidity(ConnectionType.CELLULAR);
	public static final AddressValidity none = new AddressValidity(ConnectionType.NONE);

	public static final Logger logger = MoboLogger.INSTANCE.getLogger(AddressValidity.class.getSimpleName());
	/** Set to true when IPv6 is disabled for this app */
	public static boolean ipv6Disabled = false;

	public final ConnectionType connectionType;
	public InetAddress ipv4Address = null;
	public Inet6Address[] ipv6Addresses = null;

	public AddressValidity(ConnectionType ct) {
		connectionType = ct;
	}

	/**
	 * When IPv4 is set it takes slot 0 and IPv6 entries follow it. For example, IPv4 plus two IPv6
	 * addresses gives three strings.
	 */
	public String[] getAddressStrings() {
		// allocate output array
		int v4Ofs = 0;
		if (hasIpv4())
			v4Ofs++;
		int size = v4Ofs;
		if (hasIpv6())
			size += ipv6Addresses.length;
		String[] output = new String[size];

		// fill with strings
		if (hasIpv4())
			output[0] = getIpv4Address().getHostAddress();
		if (hasIpv6())
			for (int i = 0; i < ipv6Addresses.length; i++)
				output[i + v4Ofs] = ipv6Addresses[i].getHostAddress();
		return output;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public InetAddress getIpv4Address() {
		return ipv4Address;
	}

	/**
	 * @return The first IPv6 address, or null when there is none or when IPv6 is disabled and an IPv4 address is set.
	 */
	public Inet6Address getIpv6Address() {
		Inet6Address address = null;
		// IPv6 is reported only when isIpv4Only is true. With IPv6 disabled and an IPv4 address
		// set, hasIpv6, getAddressStrings, isAddress and toString all leave the IPv6 list out.
		if (isIpv4Only() && ipv6Addresses != null && ipv6Addresses.length > 0) {
			address = ipv6Addresses[0];
		}
		return address;
	}

	@Override
	public boolean equals(Object e) {
		if (e == null)
			return false;
		if (e == this)
			return true;
		if (e.getClass() != getClass())
			return false;

		AddressValidity other = (AddressValidity) e;
		return new org.apache.commons.lang3.builder.EqualsBuilder()
				.append(connectionType, other.connectionType)
				.append(ipv4Address, other.ipv4Address)
				.append(ipv6Addresses, other.ipv6Addresses)
				.append(ipv6Disabled, ipv6Disabled)
				.isEquals();
	}

	public boolean hasIpv4() {
		return (ipv4Address != null);
	}

	public boolean hasIpv6() {
		return getIpv6Address() != null;
	}

	public boolean hasAnyAddress() {
		return hasIpv4() || hasIpv6();
	}

	@Override
	public int hashCode() {
		return new org.apache.commons.lang3.builder.HashCodeBuilder().append(connectionType)
				.append(ipv4Address)
				.append(ipv6Addresses)
				.append(ipv6Disabled)
				.hashCode();
	}

	/**
	 * True unless IPv6 is disabled and an IPv4 address is set. ipv6Disabled is static, so it
	 * applies to every instance.
	 */
	public final boolean isIpv4Only() {
		return !ipv6Disabled || ipv4Address == null;
	}

	public boolean isAddress(InetAddress address) {
		// IPv4 addresses are compared with the single stored address. Any other address must be an
		// Inet6Address, which is checked through Preconditions2.
		if (address instanceof Inet4Address)
			return hasIpv4() && ipv4Address.equals(address);

		Preconditions2.checkArgument(address instanceof Inet6Address, "Unexpected address " + address);
		if (hasIpv6()) {
			for (Inet6Address a6 : ipv6Addresses)
				if (a6.equals(address))
					return true;
		}
		return false;
	}

	/** Merges new IPv6 addresses into the current ones */
	public void mergeIpv6Addresses(Inet6Address[] newAddresses) {
		// The first merge stores the given array itself. Later merges append only addresses whose
		// host strings differ ignoring case: if A is present and A and B arrive, only B is added.
		if (ipv6Addresses != null) {
			// compute union: add any new addresses that are not present in
			// our current address array, comparing their host address strings.
			for (Inet6Address n : newAddresses) {
				boolean found = false;
				for (Inet6Address o : ipv6Addresses) {
					if (o.getHostAddress().equalsIgnoreCase(n.getHostAddress())) {
						found = true;
						break;
					}
				}
				if (!found)
					ipv6Addresses = (Inet6Address[]) org.apache.commons.lang3.ArrayUtils.add(ipv6Addresses, (Inet6Address) n);
			}
		} else {
			// Once addresses exist, newAddresses must not be null, because the loop above iterates
			// over it.
			ipv6Addresses = newAddresses;
		}
	}

	public void setIpv4Address(InetAddress a) {
		ipv4Address = a;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("connType=").append(connectionType);
		sb.append(" ipv4Addr=").append(ipv4Address);

		sb.append(" isIpv6Disabled=").append(ipv6Disabled);

		// Follows the same hasIpv6 rule, so IPv6 addresses hidden by that rule are not printed.
		if (hasIpv6()) {
			sb.append(" ipv6Addr=");
			for (Inet6Address v6 : ipv6Addresses)
				sb.append(v6 + " ");
		}
		return sb.toString();
	}

}
