/*
 * Serializable set of agent client flags and a cache mode, each with a default and a plain getter
 * and setter; toString joins most of them into one comma-separated key:value line.
 */
package com.velledex.common.config;

import app.model.Preferences;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
   * compatible; change it only when old serialized data must be rejected.
   */
  private static final long serialVersionUID = -5663391914698298094L;
  /**
   * Every flag defaults to true except encryptCache and clientsDisabled, which start false.
   */
  private boolean offline = true;
  private boolean guiEnabled = true;
  private boolean ieToolbarEnabled = true;
  private boolean systrayEnabled = true;
  private boolean isConfirmPwUpdate = true;
  private boolean statsEnabled = true;
  /**
   * The cache mode is stored as an enum constant's name and defaults to STANDARD; setCacheMode
   * stores any string without checking it against Preferences.CacheMode.
   */
  private String cacheMode = Preferences.CacheMode.STANDARD.name();
  private boolean encryptCache = false;
  private boolean clientsDisabled = false;

  public boolean isClientsDisabled()
  {
    return clientsDisabled;
  }
  
  public String getCacheMode()
  {
    return cacheMode;
  }
  
  public boolean isConfirmPwUpdate()
  {
    return isConfirmPwUpdate;
  }
  
  public boolean isEncryptCache()
  {
    return encryptCache;
  }
  
  public boolean isGuiEnabled()
  {
    return guiEnabled;
  }
  
  public boolean isIeToolbarEnabled()
  {
    return ieToolbarEnabled;
  }
  
  public boolean isOffline()
  {
    return offline;
  }
  
  public boolean isStatsEnabled()
  {
    return statsEnabled;
  }
  
  public boolean isSystrayEnabled()
  {
    return systrayEnabled;
  }
  
  public void setCacheMode(String cacheMode)
  {
    this.cacheMode = cacheMode;
  }
  
  public void setConfirmPwUpdate(boolean isConfirmPwUpdate)
  {
    this.isConfirmPwUpdate = isConfirmPwUpdate;
  }
  
  public void setEncryptCache(boolean encryptCache)
  {
    this.encryptCache = encryptCache;
  }
  
  public void setGuiEnabled(boolean guiEnabled)
  {
    this.guiEnabled = guiEnabled;
  }
  
  public void setIeToolbarEnabled(boolean ieToolbarEnabled)
  {
    this.ieToolbarEnabled = ieToolbarEnabled;
  }
  
  public void setOffline(boolean offline)
  {
    this.offline = offline;
  }
  
  public void setStatsEnabled(boolean statsEnabled)
  {
    this.statsEnabled = statsEnabled;
  }
  
  public void setSystrayEnabled(boolean systrayEnabled)
  {
    this.systrayEnabled = systrayEnabled;
  }

  @Override
  public String toString()
  {
    // The output leaves out ieToolbarEnabled and clientsDisabled, so those two values do not
    // appear in any text built from this string.
    return "offline:" + this.offline + ",guiEnabled:" + this.guiEnabled +
      ",systrayEnabled:" + this.systrayEnabled + ",isConfirmPwUpdate:" +
      this.isConfirmPwUpdate + ",statsEnabled:" + this.statsEnabled +
      ",cacheMode:" + this.cacheMode + ",encryptCache:" + this.encryptCache;
  }

}
