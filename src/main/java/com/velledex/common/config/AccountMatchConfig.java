package com.velledex.common.config;

import app.account.Account2;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlUtils;

public class AccountMatchConfig extends RequestMatcherConfig
{
  private static final long serialVersionUID = 580969513207867911L;
  private boolean hostPort = false;
  private boolean _hostMatch = false;
  
  /**
   * Find the first matching pattern against the given string and verify
   * the host (and port) against the account when the match requires it.
   * 
   * @return the first {@code AccountMatchConfig} whose pattern
   *         matches the path.
   * @throws NotFoundException if the host/port does not match the account.
   */
  public static AccountMatchConfig getFirstMatch(RequestMatcherConfig[] matchConfigs,
      Account2 account,
      boolean isPatchCaseSensitive,
      String requestUrl,
      String path,
      String requestMethod) throws NotFoundException
  {
    // The cast assumes every entry in matchConfigs is an AccountMatchConfig; any other subtype
    // throws ClassCastException. A null result from the base lookup would fail on the next check.
    AccountMatchConfig matchConfig = (AccountMatchConfig)
        RequestMatcherConfig.getFirstMatch(matchConfigs, 
          isPatchCaseSensitive, 
          requestUrl,
          path, 
          requestMethod);
    
    // If we hit a pattern (or override) that requires host + port or host
    // matching, then verify the Url by checking against all available
    // account request proxy settings.
    if (   (matchConfig.getHostPort()       && ! UrlUtils.isAllowedUrlWithPort(account.getUrl(), account.getUrlObjects(), requestUrl, false))
        || (matchConfig.isHostMatch()       && ! UrlUtils.isAllowedUrlWithPort(account.getUrl(), account.getUrlObjects(), requestUrl, true))
        )
    {
      throw new NotFoundException("Mismatch on the host/port: reqUrl=" + 
          requestUrl + " acctUrl=" + account.getUrl());
    }
    
    return matchConfig;
  }
  
  public boolean getHostPort()
  {
    return hostPort;
  }
  
  public boolean isHostMatch()
  {
    return _hostMatch;
  }
  
  public void setHostMatch(boolean match)
  {
    _hostMatch = match;
  }
  
  public void setHostPort(boolean hp)
  {
    hostPort = hp;
  }
}
