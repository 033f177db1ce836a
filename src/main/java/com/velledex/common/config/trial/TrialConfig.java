package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

/**
 * The trial: whether it is offered, its phases in order, and the text shown once it has ended.
 * By default no trial is offered.
 */
public class TrialConfig implements MoboConfigBase {

    private boolean enabled;
    private TrialPhaseConfig[] phases;
    private String endDisplayText;

    public TrialConfig() {
        // defaults
        enabled = false;
        phases = new TrialPhaseConfig[0];
        endDisplayText = "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TrialPhaseConfig[] getPhases() {
        return phases;
    }

    public String getEndDisplayText() {
        return endDisplayText;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (enabled && (phases == null || phases.length == 0)) {
            throw new IllegalArgumentException("Trial is enabled but has no phases");
        }
        if (phases != null) {
            for (TrialPhaseConfig phase : phases) {
                phase.validate();
            }
        }
    }
}
