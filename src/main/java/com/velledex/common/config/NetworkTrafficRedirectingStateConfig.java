package com.velledex.common.config;

import com.velledex.utilities.NetworkTrafficRedirectingState;

/**
 * Config class for {@link com.velledex.utilities.NetworkTrafficRedirectingState} enum.
 */
public class NetworkTrafficRedirectingStateConfig implements MoboConfigBase {

    /**
     * The state of network traffic redirection
     */
    private NetworkTrafficRedirectingState networkTrafficRedirectingState;

    /**
     * Constructor
     *
     * @param networkTrafficRedirectingState the network traffic redirection state
     */
    public NetworkTrafficRedirectingStateConfig(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
        this.networkTrafficRedirectingState = networkTrafficRedirectingState;
    }

    /**
     * Getter method
     *
     * @return the {@link #networkTrafficRedirectingState}
     */
    public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
        return networkTrafficRedirectingState;
    }

    /**
     * Setter method
     *
     * @param networkTrafficRedirectingState {@link #networkTrafficRedirectingState}
     */
    public void setNetworkTrafficRedirectingState(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
        this.networkTrafficRedirectingState = networkTrafficRedirectingState;
    }

    @Override
    public String toString() {
        return "NetworkTrafficRedirectingStateConfig{" +
                "networkTrafficRedirectingState=" + networkTrafficRedirectingState +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Nothing to do
    }
}
