package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.headers.ConnectionCallback;
import app.headers.Headers2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Configuration for the data whitelist domain components.
 */
public class DataWhitelistDomainConfig extends DataWhitelistConfig
{
  private DataWhitelistDescribedItem[] domains = new DataWhitelistDescribedItem[0];

  private final Object domainsLock = new Object();
  private final List<Pattern> domainPatterns = new ArrayList<>();

  /**
   * Patterns are compiled outside the lock, and the list is then swapped under it. Names that are
   * not valid regexes are dropped, so those domains never match.
   */
  private void initializePatterns()
  {
    List<Pattern> compiledPatterns = new ArrayList<>();
    if (domains != null)
    {
      for (DataWhitelistDescribedItem domain : domains)
      {
        try
        {
          Pattern pattern = Pattern.compile(domain.getName());
          compiledPatterns.add(pattern);
        }
        catch (PatternSyntaxException pse)
        {
          // Invalid patterns are ignored.
        }
      }
    }

    synchronized (domainsLock)
    {
      domainPatterns.clear();
      domainPatterns.addAll(compiledPatterns);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof DataWhitelistDomainConfig)) return false;
    if (o == this) return true;

    DataWhitelistDomainConfig that=(DataWhitelistDomainConfig)o;

    return new EqualsBuilder()
      .appendSuper(super.equals(o))
      .append(domains, that.domains)
      .isEquals();
  }

  /**
   * Retrieves a list of the whitelisted domain descriptions.
   *
   * @return the domain descriptions
   */
  public List<String> getDescriptions()
  {
    List<String> descs = new ArrayList<>();
    if (domains != null)
    {
      for (DataWhitelistDescribedItem domain : domains)
      {
        descs.add(domain.getDescription());
      }
    }
    return descs;
  }

  public DataWhitelistDescribedItem[] getDomains()
  {
    return domains;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 31)
            .appendSuper(super.hashCode())
            .append(domains)
            .toHashCode();
  }

  /**
   * Determines if the specified domain is whitelisted. If no domain is passed in, the host header will be checked.
   *
   * @param domain the domain
   * @param cc the connection
   * @return true if the domain is whitelisted, false if not
   */
  public boolean isWhitelistedDomain(String domain, ConnectionCallback cc)
  {
    if ((domain == null) && (cc != null) && (cc.getHeaders() != null))
    {
      // Check for the host header.
      domain = cc.getHeaders().getFirst(Headers2.HeaderName.HOST);
    }

    if (domain != null)
    {
      // This loop reads domainPatterns under domainsLock because initializePatterns may be
      // replacing its contents.
      synchronized (domainsLock)
      {
        for (Pattern pattern : domainPatterns)
        {
          Matcher matcher = pattern.matcher(domain);
          if (matcher.matches())
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void setDomains(DataWhitelistDescribedItem[] domains)
  {
    this.domains = domains;
    initializePatterns();
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    super.validate();
    if (domains != null)
    {
      for (DataWhitelistDescribedItem domain : domains)
      {
        domain.validate();
      }
    }
    initializePatterns();
  }
}
