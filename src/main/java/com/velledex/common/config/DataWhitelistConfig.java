package com.velledex.common.config;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Configuration for the data whitelist.
 */
public class DataWhitelistConfig implements MoboConfigBase
{
  /**
   * The default 7 sets the three lowest capability bits.
   */
  private int optimizationLevel = 7;

  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof DataWhitelistConfig)) return false;
    if (o == this) return true;

    DataWhitelistConfig that=(DataWhitelistConfig)o;

    return that.optimizationLevel == this.optimizationLevel;
  }

  public int getOptimizationLevel()
  {
    return optimizationLevel;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 31)
      .append(optimizationLevel)
      .toHashCode();
  }

  /**
   * Determines if the capability is enabled.
   *
   * @param capability  the capability
   * @return true if the capability is enabled, false if it is not
   */
  public boolean isCapabilityEnabled(int capability)
  {
    // True if any bit of capability is set in the level. For example, capability 4 with level 7
    // gives 4 & 7 = 4, which is enabled. If the result is negative, because the sign bit is set,
    // this returns false.
    return (capability & optimizationLevel) > 0;
  }

  public void setOptimizationLevel(int optimizationLevel)
  {
    this.optimizationLevel = optimizationLevel;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
  }
}
