package com.velledex.common.config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.core.TextUtils2;

/**
 * Config class for data usage aggregation
 */
public class DataUsageAggregatorConfig implements MoboConfigBase
{
  public static final String UNTRACKED_DOMAIN = "OTHERS";

  /**
   * Collect data for one week
   */
  public static final int WEEK_DURATION = 7;
  /**
   * Collect data for a month.
   */
  public static final int MONTH_DURATION = 28;
  /**
   * Collect data until cleared by user
   */
  public static final int UNLIMITED_DURATION = -1;

  private int dataCollectionDurationDays = UNLIMITED_DURATION;
  private String[] trackedDomains;

  private final Set<String> trackedDomainsSet = new HashSet<>();

  /**
   * With unlimited duration the cut-off is now. Otherwise it is the current time minus the set
   * number of days; with 7 days, that is one week before now.
   */
  public long getAggregationCutOffDateMillis()
  {
    if (dataCollectionDurationDays == UNLIMITED_DURATION) return System.currentTimeMillis();

    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DATE, -dataCollectionDurationDays);
    return cal.getTime().getTime();
  }

  public int getDataCollectionDurationDays()
  {
    return dataCollectionDurationDays;
  }

  public String getTrackedDomainName(String domain)
  {
    return isTrackedDomain(domain) ? domain : UNTRACKED_DOMAIN;
  }

  public String[] getTrackedDomains()
  {
    return trackedDomains;
  }

  public boolean isTrackedDomain(String domain)
  {
    if (TextUtils2.isEmpty2(domain)) return false;

    // if no tracked domain list is specified then every domain is tracked
    if (trackedDomainsSet.isEmpty()) return true;

    return trackedDomainsSet.contains(domain);
  }

  public boolean isUnlimited() {
    return dataCollectionDurationDays == UNLIMITED_DURATION;
  }

  public void setDataCollectionDurationDays(int dataCollectionDurationDays)
  {
    this.dataCollectionDurationDays = dataCollectionDurationDays;
  }

  public void setTrackedDomains(String[] trackedDomains)
  {
    this.trackedDomains = trackedDomains;
    // Setting a new list replaces the entries of any earlier list in the set.
    trackedDomainsSet.clear();
    if (trackedDomains != null) trackedDomainsSet.addAll(Arrays.asList(trackedDomains));
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // Only -1 is allowed among negative values. Zero passes and puts the cut-off at the current
    // time.
    if (dataCollectionDurationDays != UNLIMITED_DURATION && dataCollectionDurationDays < 0)
      throw new IllegalArgumentException("dataCollectionDurationDays cannot be negative");

    if (trackedDomains != null) {
      trackedDomainsSet.addAll(Arrays.asList(trackedDomains));
    }
  }
}
