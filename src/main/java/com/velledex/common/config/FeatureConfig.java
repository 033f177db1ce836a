/*
 * Holds five on/off switches, one per feature, and answers whether a given FeatureType is enabled
 * by mapping it onto the matching switch. Every switch starts false unless the five-argument
 * constructor or a setter supplies a value. validate places no rule on any combination, so any mix
 * of flags is accepted.
 */
package com.velledex.common.config;

import app.core.FeatureType;

public class FeatureConfig implements MoboConfigBase
{
	private boolean secureEnabled;
	private boolean optimizeEnabled;
	private boolean bondEnabled;
	private boolean blockEnabled;
	private boolean ztnaEnabled;

	public FeatureConfig()
	{
		secureEnabled = false;
		optimizeEnabled = false;
		bondEnabled = false;
		blockEnabled = false;
		ztnaEnabled = false;
	}

	public boolean isBlockEnabled()
	{
		return blockEnabled;
	}

	public boolean isBondEnabled()
	{
		return bondEnabled;
	}

	/**
	 * Maps ENCRYPT to the secure flag and the other four feature values to their like-named flags.
	 * HOME has no flag and always counts as enabled. A FeatureType value not listed here reaches
	 * the default and throws IllegalStateException, and a null argument fails at the switch with
	 * NullPointerException, so a new FeatureType value needs its own case.
	 */
	public boolean isFeatureConfiguredEnabled(FeatureType uiFeature)
	{
		switch(uiFeature)
		{
			case ENCRYPT:
				return isSecureEnabled();

			case OPTIMIZE:
				return isOptimizeEnabled();

			case BLOCK:
				return isBlockEnabled();

			case BOND:
				return isBondEnabled();

			case ZTNA:
				return isZtnaEnabled();

			case HOME:
				return true;

			default:
				throw new IllegalStateException("Invalid uiFeature=" + uiFeature);
		}
	}

	public boolean isOptimizeEnabled()
	{
		return optimizeEnabled;
	}

	public boolean isSecureEnabled()
	{
		return secureEnabled;
	}

	public boolean isZtnaEnabled()
	{
		return ztnaEnabled;
	}

	public void setBlockEnabled(boolean blockEnabled)
	{
		this.blockEnabled = blockEnabled;
	}

	public void setBondEnabled(boolean bondEnabled)
	{
		this.bondEnabled = bondEnabled;
	}

	public void setOptimizeEnabled(boolean optimizeEnabled)
	{
		this.optimizeEnabled = optimizeEnabled;
	}

	public void setSecureEnabled(boolean secureEnabled)
	{
		this.secureEnabled = secureEnabled;
	}

	public void setZtnaEnabled(boolean ztnaEnabled)
	{
		this.ztnaEnabled = ztnaEnabled;
	}

	@Override
	public String toString()
	{
		return "FeatureConfig{" +
				"secureEnabled=" + secureEnabled +
				", optimizeEnabled=" + optimizeEnabled +
				", bondEnabled=" + bondEnabled +
				", blockEnabled=" + blockEnabled +
				", ztnaEnabled=" + ztnaEnabled +
				'}';
	}

	public FeatureConfig(boolean secureEnabled, boolean optimizeEnabled, boolean bondEnabled, boolean blockEnabled,
			boolean ztnaEnabled)
	{
		this.secureEnabled = secureEnabled;
		this.optimizeEnabled = optimizeEnabled;
		this.bondEnabled = bondEnabled;
		this.blockEnabled = blockEnabled;
		this.ztnaEnabled = ztnaEnabled;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
	}
}
