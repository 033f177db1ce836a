/*
 * Wraps an array of OpenVPN endpoint configs. Equality and hashing compare the array element by
 * element, and validation runs each element's own validation.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OpenVpnServersConfig implements MoboConfigBase {

    private OpenVpnOutsideProtocolConfig[] openVpnOutsideProtocolConfigs;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OpenVpnServersConfig that = (OpenVpnServersConfig) o;

        // The array is compared element by element with each config's equals, so two wrappers with
        // equal endpoints in the same order are equal.
        return new EqualsBuilder()
                .append(openVpnOutsideProtocolConfigs, that.openVpnOutsideProtocolConfigs)
                .isEquals();
    }

    public OpenVpnOutsideProtocolConfig[] getOpenVpnOutsideProtocolConfigs() {
        return openVpnOutsideProtocolConfigs;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(openVpnOutsideProtocolConfigs)
                .hashCode();
    }

    public void setOpenVpnOutsideProtocolConfigs(OpenVpnOutsideProtocolConfig[] openVpnOutsideProtocolConfigs) {
        // Stored as given; the caller's array is not copied.
        this.openVpnOutsideProtocolConfigs = openVpnOutsideProtocolConfigs;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null array is valid, but a null element would throw NullPointerException.
        if (openVpnOutsideProtocolConfigs != null) {
            for (OpenVpnOutsideProtocolConfig config : openVpnOutsideProtocolConfigs) {
                config.validate();
            }
        }
    }
}
