/*
 * Describes an alternate proxy-forwarding setup that by default uses port 443 with SSL and applies
 * only to Wi-Fi connections that are not secure. A list of ConfigurationConnectionType rules
 * decides whether it applies: the outer isMatch returns true as soon as any rule accepts the
 * connection. validate checks the inherited settings and then each rule. Both constructors end by
 * calling setInterstitialPrompt, which replaces nonSecureRetryRequests with one rule that answers
 * matching browser requests with an HTML warning page.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.List;

import app.core.TextUtils2;

public class DataCompressionProxyForwardingAlternateConfig extends DataCompressionProxyForwardingConfig
{

  /**
   * One connection-type rule: a ConnectionType name, compared ignoring case, a flag limiting it to
   * insecure connections, and security types that count as insecure even on a secure connection.
   */
  public static class ConfigurationConnectionType implements MoboConfigBase
  {
    private static final long serialVersionUID = -590554042676608268L;

    protected String connectionTypeName;
    protected boolean nonSecureOnly = true;
    private String[] securityTypesConsideredNonSecure;

    public ConfigurationConnectionType()
    {
    }

    public ConfigurationConnectionType(String connectionTypeName, boolean nonSecureOnly, String[] securityTypesConsideredNonSecure)
    {
      this.connectionTypeName = connectionTypeName;
      this.nonSecureOnly = nonSecureOnly;
      this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
    }

    public String getConnectionTypeName()
    {
      return this.connectionTypeName;
    }

    public String[] getSecurityTypesConsideredNonSecure()
    {
      return this.securityTypesConsideredNonSecure;
    }

    /**
     * Returns true only when securityLevel is not "0" and securityType, after
     * TextUtils2.nullToEmpty, equals a listed entry ignoring case. For example, with entries
     * {"WEP"}, ("wep", "2") gives true but ("wep", "0") gives false; a null list always gives
     * false.
     */
    public boolean isConsideredNonSecure(String securityType, String securityLevel)
    {
      if (securityLevel.equals("0"))
        return false;

      if (this.securityTypesConsideredNonSecure != null)
      {
        securityType = TextUtils2.nullToEmpty(securityType);
        for (String entry : this.securityTypesConsideredNonSecure)
        {
          if (entry.equalsIgnoreCase(securityType))
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * The name must match first. After that, the rule accepts anything when nonSecureOnly is
     * false; otherwise it needs isSecure false or isConsideredNonSecure true. Example: a WIFI rule
     * with nonSecureOnly true and entries {"WEP"} accepts (WIFI, true, "WEP", "1"), rejects (WIFI,
     * true, "WPA2", "1") and rejects every other type.
     */
    public boolean isMatch(ConnectionType connectionType, boolean isSecure, String securityType, String securityLevel)
    {
      if (connectionType == null)
        return false;

      boolean nameMatch = this.connectionTypeName.equalsIgnoreCase(connectionType.name());
      return   nameMatch &&
              ((!this.nonSecureOnly) ||
                       (this.nonSecureOnly && !isSecure) ||
                       (this.nonSecureOnly && isConsideredNonSecure(securityType, securityLevel)));
    }

    public boolean isNonSecureOnly()
    {
      return this.nonSecureOnly;
    }

    public void setConnectionTypeName(String connectionTypeName)
    {
      this.connectionTypeName = connectionTypeName;
    }

    public void setNonSecureOnly(boolean nonSecureOnly)
    {
      this.nonSecureOnly = nonSecureOnly;
    }

    public void setSecurityTypesConsideredNonSecure(String[] securityTypesConsideredNonSecure)
    {
      this.securityTypesConsideredNonSecure = securityTypesConsideredNonSecure;
    }

    /**
     * Requires a non-empty name equal, ignoring case, to some ConnectionType constant, so "wifi"
     * passes when WIFI exists.
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
      if ((this.connectionTypeName == null) || (this.connectionTypeName.isEmpty()))
        throw new IllegalArgumentException("Invalid connectionTypeName");

      // make sure a valid type is specified
      boolean valid = false;
      for (ConnectionType type : ConnectionType.values())
      {
        if (type.name().equalsIgnoreCase(this.connectionTypeName))
        {
          valid = true;
          break;
        }
      }
      if (!valid)
        throw new IllegalArgumentException("Invalid connectionTypeName: " + this.connectionTypeName);
    }
  }

  private static final long serialVersionUID = -714036687780465469L;
  private ConfigurationConnectionType[] configurationConnectionTypes;

  public DataCompressionProxyForwardingAlternateConfig()
  {
    super();
    // The single default rule is WIFI with nonSecureOnly true and no extra insecure types, so only
    // Wi-Fi connections reported as not secure match.
    setProxyPort(443);
    setUseSSL(true);
    List<ConfigurationConnectionType> types = new ArrayList<>();
    types.add(new ConfigurationConnectionType(ConnectionType.WIFI.name(), true, null));
    this.configurationConnectionTypes = types.toArray(new ConfigurationConnectionType[0]);

    setInterstitialPrompt();
  }

  /**
   * Copy constructor.
   */
  public DataCompressionProxyForwardingAlternateConfig(DataCompressionProxyForwardingAlternateConfig o)
  {
    super(o);
    // The getter throws NotFoundException when the source array is null or empty, and the catch
    // leaves this array null. Otherwise the array is new, but arraycopy copies references, so both
    // configs share the same rule objects and a setter on one rule affects both.
    try
    {
      this.configurationConnectionTypes = new ConfigurationConnectionType[o.getConfigurationConnectionTypes().length];
      System.arraycopy(o.configurationConnectionTypes, 0, this.configurationConnectionTypes, 0, o.getConfigurationConnectionTypes().length);
    }
    catch (NotFoundException e)
    {
      // no connection types to copy
    }

    // Runs after super(o), so the copy always ends with a freshly built prompt in
    // nonSecureRetryRequests, whatever the superclass copied.
    setInterstitialPrompt();
  }

  /**
   * Installs the default interstitial prompt shown for retryable html requests.
   */
  public void setInterstitialPrompt()
  {
    NonSecureDCPRetryPromptConfig headCfg = new NonSecureDCPRetryPromptConfig();
    RequestMatcherConfig reqCfgs[] = new RequestMatcherConfig[1];

    // The header pattern is two lookaheads over the whole header block, where (?si) ignores case
    // and lets . cross lines. A user-agent line must contain android, mozilla/5.0 and applewebkit
    // in any order before its carriage return, and an accept line must contain text/html.
    RequestMatcherConfig reqMatchCfg = new RequestMatcherConfig();
    // Matches requests from Android browsers that accept html
    reqMatchCfg.setHeaders("(?si)" +
      "(?=.*user-agent:[^\r]*(?=[^\r]*android)(?=[^\r]*mozilla/5.0)(?=[^\r]*applewebkit).*\r.*)" +
      "(?=.*accept:[^\r]*text/html).*");

    reqCfgs[0] = reqMatchCfg;

    headCfg.setRetryableRequests(reqCfgs);

    NonSecureDCPRetryPromptHtmlConfig htmlCfg = new NonSecureDCPRetryPromptHtmlConfig();
    htmlCfg.setStatus(200);

    // The Proceed button sets a cookie from the %%BYPASS_COOKIE%% text and reloads the same URL.
    // Because the noscript style hides the .scripton block, browsers without scripts see only the
    // notice that JavaScript is required.
    String payload = " <html> <head> <script> function proceedAnyway() { document.cookie=\"%%BYPASS_COOKIE%%\"; window.location.href=document.location.href; } </script> <noscript> <style type='text/css'> .scripton {display:none;} </style> </noscript> <style type=\"text/css\"> .myButton { -moz-box-shadow:inset 0px 34px 0px -15px #ffffff; -webkit-box-shadow:inset 0px 34px 0px -15px #ffffff; box-shadow:inset 0px 34px 0px -15px #ffffff; background-color:#ffffff; border:1px solid #000000; display:inline-block; cursor:pointer; color:#000000; font-family:Arial; font-size:15px; font-weight:bold; padding:9px 23px; text-decoration:none; text-shadow:0px -1px 0px #ffffff; } .myButton:hover { background-color:#ffffff; } .myButton:active { position:relative; top:1px; } </style> </head> <body> <img style='padding:30px;' src=\"http://internal-handler.proxyfront.example/assets/wifi_security_icon.png\" /> <div class='scripton' style='padding:30px;width:80%;max-width:600px;font-color:#333;font-family:Segoe UI, Tahoma, sans-serif;font-size:large;'><h2>Secure Wi-Fi is unable to secure this web site</h2>The web site, <b><script>document.write(document.location.href.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;'))</script></b> does not allow Secure Wi-Fi to establish a private connection on the public Wi-Fi network.<br/><br/><br/> <div id='buttons'><input action=\"action\" type=\"button\" class=\"myButton\" value=\"Go Back\" onclick=\"history.go(-1);\" />&nbsp;<input action=\"action\" type=\"button\" value=\"Proceed\" class=\"myButton\" onclick=\"javascript:proceedAnyway();\" /></div> </div> <noscript> <div class='scriptoff'><i><b>Javascript is disabled</b></i><br/>To continue browsing this website, javascript must be enabled.</div> </noscript> </body> </html>";
    htmlCfg.setBody(payload);

    // Each header ends in CRLF, and the final empty line closes the header block.
    String hdr = "Cache-control: no-cache\r\nContent-type: text/html\r\nConnection: close\r\n\r\n";
    htmlCfg.setHeaders(hdr);

    headCfg.setPromptHtml(htmlCfg);

    NonSecureDCPRetryPromptConfig configs[] = new NonSecureDCPRetryPromptConfig[1];
    configs[0] = headCfg;

    nonSecureRetryRequests = configs;
  }


  /**
   * Returns the internal array, not a copy.
   */
  public ConfigurationConnectionType[] getConfigurationConnectionTypes() throws NotFoundException
  {
    if ((this.configurationConnectionTypes == null) || (this.configurationConnectionTypes.length == 0))
      throw new NotFoundException("No configurationConnectionTypes");
    return this.configurationConnectionTypes;
  }

  /**
   * A null or empty rule array yields false.
   */
  public boolean isMatch(ConnectionType connectionType, boolean isSecure, String securityType, String securityLevel)
  {
    if (this.configurationConnectionTypes != null)
    {
      for (ConfigurationConnectionType type : this.configurationConnectionTypes)
      {
        if (type.isMatch(connectionType, isSecure, securityType, securityLevel))
        {
          return true;
        }
      }
    }
    return false;
  }

  public void setConfigurationConnectionTypes(ConfigurationConnectionType[] configurationConnectionTypes)
  {
    this.configurationConnectionTypes = configurationConnectionTypes;
  }

  /**
   * The first invalid rule's IllegalArgumentException stops validation of the rules after it.
   */
  @Override
  public void validate() {
    super.validate();
    if (this.configurationConnectionTypes != null) {
      for (ConfigurationConnectionType type : this.configurationConnectionTypes) {
        type.validate();
      }
    }
  }

}
