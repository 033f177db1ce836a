package com.velledex.cacheengine;

/**
 * Process-wide flag set by the service command 16 with int extra 0 (the engine was told to run its
 * one-time feature setup); it stays set for the life of the process.
 */
public enum FeatureFlags {
    INSTANCE;

    private volatile boolean flag;

    public boolean isFlagSet() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
