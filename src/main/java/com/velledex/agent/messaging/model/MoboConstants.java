package com.velledex.agent.messaging.model;

/**
 * 
 * Custom constants used by the agent
 *
 */
public class MoboConstants {

	// Key for the minimum client version required to work with the server.
	public static final String MINIMUM_REQUIRED_VERSION = "minimumRequiredVersion";

}
