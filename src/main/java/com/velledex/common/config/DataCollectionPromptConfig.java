package com.velledex.common.config;

/**
 * The prompt asking the user to agree to data collection: off by default.
 */
public class DataCollectionPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
