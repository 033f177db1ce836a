package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuration for the data whitelist application components.
 */
public class DataWhitelistAppConfig extends DataWhitelistConfig
{
  private DataWhitelistDescribedItem[] apps = new DataWhitelistDescribedItem[0];
  private final Object uidsLock = new Object();
  private final Set<Integer> appUids = new HashSet<>();

  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof DataWhitelistAppConfig)) return false;
    if (o == this) return true;

    DataWhitelistAppConfig that=(DataWhitelistAppConfig)o;

    // Only the configured apps take part in equality. The runtime uid set is left out, as it is in
    // hashCode.
    return new EqualsBuilder()
      .appendSuper(super.equals(o))
      .append(apps, that.apps)
      .isEquals();
  }

  /**
   * Retrieves the whitelisted application names.
   *
   * @return the names
   */
  public String[] getApps()
  {
    List<String> AppNames = new ArrayList<String>();
    if (apps != null)
    {
      for (DataWhitelistDescribedItem app : apps)
      {
        // A null name is added as null; validate() is what rejects such items.
        AppNames.add(app.getName());
      }
    }
    return AppNames.toArray(new String[0]);
  }

  /**
   * Retrieves the descriptions for the whitelisted applications.
   *
   * @return a list of descriptions
   */
  public List<String> getDescriptions()
  {
    List<String> descs = new ArrayList<>();
    if (apps != null)
    {
      for (DataWhitelistDescribedItem app : apps)
      {
        descs.add(app.getDescription());
      }
    }
    return descs;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 31)
            .appendSuper(super.hashCode())
            .append(apps)
            .toHashCode();
  }

  /**
   * Determines if the specified application uid is whitelisted.
   *
   * @param uid the uid
   * @return true if the application is whitelisted, false if it is not
   */
  public boolean isWhitelistedApp(Integer uid)
  {
    synchronized (uidsLock)
    {
      for (Integer appUid : appUids)
      {
        if (appUid.equals(uid))
        {
          return true;
        }
      }
    }
    return false;
  }

  public void setApps(DataWhitelistDescribedItem[] apps)
  {
    this.apps = apps;
  }

  /**
   * Replaces the set of whitelisted uids.
   *
   * @param setOfUids the updated uids
   */
  public void updateUids(Set<Integer> setOfUids)
  {
    // Clear and add happen under one lock, so readers never see a half-replaced set. A null
    // setOfUids throws after the set has been cleared.
    synchronized (uidsLock)
    {
      appUids.clear();
      appUids.addAll(setOfUids);
    }
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    super.validate();
    if (apps != null)
    {
      for (DataWhitelistDescribedItem app : apps)
      {
        app.validate();
      }
    }
  }
}
