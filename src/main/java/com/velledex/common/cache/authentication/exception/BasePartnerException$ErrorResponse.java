package com.velledex.common.cache.authentication.exception;

import auth.GetDasNetworkAuth;

/**
 * Public mutable fields filled from an error body; any may stay null.
 */
public class BasePartnerException$ErrorResponse extends GetDasNetworkAuth
{
  public String type;
  
  public String title;
  
  public String detail;
  
  public String instance;
  
  public String message;
}
