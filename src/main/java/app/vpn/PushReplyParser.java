/*
 * Reads a comma-separated PUSH_REPLY into interface settings and applies cipher and ping to the
 * session. Each option other than the leading PUSH_REPLY token is split into a key and a value;
 * ifconfig, topology and route-gateway fill one IfconfigOptions, and the last cipher and ping seen
 * are applied after the loop. For example "PUSH_REPLY,ping 10,topology subnet" calls startPing(10)
 * and returns options with only the topology set.
 */
package app.vpn;

import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.Preconditions2;
import app.core.TextUtils2;

/**
 * Parse the PUSH_REPLY message received from the VPN server.
 */
public class PushReplyParser {

	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PushReplyParser.class.getSimpleName());

	public final OpenVpnControlSession session;

	public PushReplyParser(OpenVpnControlSession session) {
		this.session = session;
	}

	public IfconfigOptions parsePushReply(final String pushReply) throws CryptoException, InvalidInputException, ClassNotFoundException {

		String cipher = null;
		// -1 means no usable ping; zero, negative or unparsable values never start one.
		int pingVal = -1;

		// Created only when an interface option is present
		IfconfigOptions result = null;

		for (final String option : pushReply.split(",")) {

			if (OpenVpnProtocol.ControlMessage.PUSH_REPLY.matchesPrefix(option))
				continue;

			// Each option is a key and a value split at the first space; a bare key (flag option) is
			// ignored.
			final String[] keyValPair = option.split(" ", 2);

			if (keyValPair.length != 2) {
				LOGGER.debug("Ignoring option {}", option);
				continue;
			}

			Preconditions2.checkState(keyValPair.length == 2);

			switch (keyValPair[0]) {
				case "ping":
					try {
						pingVal = Integer.valueOf(keyValPair[1]);
					} catch (NumberFormatException nfe) {
						LOGGER.warn("Ignoring invalid ping value: {}", option);
					}
					break;
				case "ifconfig": {
					if (result == null) {
						result = new IfconfigOptions();
					}
					final String[] associates = keyValPair[1].split(" ");
					// ifconfig needs exactly an address and a mask separated by one space.
					Preconditions2.checkState(associates.length == 2);
					result.setIp(associates[0]);
					result.setMask(associates[1]);
					break;
				}
				case "topology":
					if (result == null) {
						result = new IfconfigOptions();
					}
					result.setTopology(keyValPair[1]);
					break;
				case "route-gateway":
					if (result == null) {
						result = new IfconfigOptions();
					}
					result.setGateway(keyValPair[1]);
					break;
				case "cipher":
					cipher = keyValPair[1];
					break;
				default:
					LOGGER.debug("Ignoring option {}", option);
					break;
			}
		}
		// A null or empty cipher means setCipher is not called.
		if (!TextUtils2.isEmpty2(cipher)) {
			session.setCipher(cipher);
		}

		if (pingVal > 0) {
			session.startPing(pingVal);
		}

		// Null when the reply carried no ifconfig, topology or route-gateway option.
		return result;
	}

}
