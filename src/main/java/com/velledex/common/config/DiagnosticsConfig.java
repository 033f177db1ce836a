package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import app.stats3.RemReportContext;
import app.core.TextUtils2;

/**
 * A configuration class housing diagnostics related properties
 */

public class DiagnosticsConfig implements MoboConfigBase
{
  private boolean logInstalledPackages = false;
  private boolean logNetworkProperties = true;

  private String instabugToken;

  /**
   * Both null and empty count as not configured here, while getInstabugTokenOrNull returns the
   * stored value unchanged.
   */
  public String getInstabugToken() throws NotFoundException {
    if (TextUtils2.isEmpty2(instabugToken)) throw new NotFoundException("No Instabug token configured");
    return instabugToken;
  }

  public String getInstabugTokenOrNull() {
    return instabugToken;
  }

  public boolean isLogInstalledPackages() {
    return logInstalledPackages;
  }

  /**
   * Determines whether network information is to be captured in logs.
   *
   * @return true if network information should be logged, false otherwise.
   */
  public boolean isLogNetworkProperties()
  {
    // While diagnostics are enabled in RemReportContext, network properties are logged even if the
    // setting is false.
    return logNetworkProperties || RemReportContext.isDiagnosticsEnabled();
  }

  public void setInstabugToken(String instabugToken) {
    this.instabugToken = instabugToken;
  }

  public void setLogInstalledPackages(boolean logInstalledPackages)
  {
    this.logInstalledPackages = logInstalledPackages;
  }

  public void setLogNetworkProperties(boolean logNetworkProperties)
  {
    this.logNetworkProperties = logNetworkProperties;
  }

  @Override
  public void validate () throws IllegalArgumentException
  {
    // nothing to validate so far
  }
}
