/*
 * Base for outside-protocol configs. It holds a name, an auth-failure notify flag (true by
 * default) and a protocol tag. The nested enum maps protocol names, and one config class name, to
 * protocol values, and reports anything else with NotFoundException.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

public abstract class OutsideProtocolConfig implements MoboConfigBase {
    private String _name;
    private boolean _notifyAuthFailure = true;
    /**
     * Null until a subclass or caller sets it; the OpenVPN config sets it in its constructor.
     */
    private OutsideProtocol _protocol;

    /** Returns the 'name' assigned to this config. */
    public String getName() {
        return _name;
    }

    public OutsideProtocol getProtocol() {
        return _protocol;
    }

    /**
     * Whether to notify a user about auth failures. Defaults to true.
     */
    public boolean isNotifyAuthFailure() {
        return _notifyAuthFailure;
    }

    public void setName(String val) {
        _name = val;
    }

    public void setNotifyAuthFailure(boolean val) {
        _notifyAuthFailure = val;
    }

    public void setProtocol(OutsideProtocol val) {
        _protocol = val;
    }

    public enum OutsideProtocol {
        NONE, TLS, OPENVPN, ZTP;

        /**
         * For example, "openvpn" and "OpenVPN" both return OPENVPN.
         */
        public static OutsideProtocol lookup(String name) throws NotFoundException {
            OutsideProtocol outsideProtocolValues[] = OutsideProtocol.values();
            for (OutsideProtocol outsideProtocol : outsideProtocolValues) {
                // Case-insensitive match on the enum name; a null name throws NullPointerException
                // rather than NotFoundException.
                if (name.equalsIgnoreCase(outsideProtocol.name())) {
                    return outsideProtocol;
                }
            }
            throw new NotFoundException("Unsupported protocol: " + name);
        }

        /**
         * Only the exact simple name "OpenVpnOutsideProtocolConfig" maps to a protocol. Any other
         * name, including null, throws NotFoundException.
         */
        public static OutsideProtocol lookupByClass(String className) throws NotFoundException {
            if (OpenVpnOutsideProtocolConfig.class.getSimpleName().equals(className)) {
                return OPENVPN;
            } else {
                throw new NotFoundException("No config for " + className);
            }
        }
    }
}
