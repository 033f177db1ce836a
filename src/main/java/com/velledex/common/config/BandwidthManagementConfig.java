package com.velledex.common.config;

/**
 * A named bandwidth management rule; the names of the enabled rules form the default of the
 * enabled-bandwidth setting.
 */
public class BandwidthManagementConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean enabled = false;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("bandwidthManagement entry has no name");
        }
    }
}
