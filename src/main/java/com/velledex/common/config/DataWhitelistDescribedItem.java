/*
 * Holds a name and description pair used as a whitelist entry. Equality and hash code use both
 * fields. validate requires both to be non-null, though empty strings pass.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a item, a <name> and corresponding <description> pair. For example, an app, a domain.
 */
public class DataWhitelistDescribedItem implements MoboConfigBase
{
  private String description;
  private String name;

  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;
    // The type check uses instanceof, so a subclass instance can equal a base instance with the
    // same fields.
    if (!(o instanceof DataWhitelistDescribedItem)) return false;
    if (o == this) return true;

    DataWhitelistDescribedItem that=(DataWhitelistDescribedItem)o;
    return new EqualsBuilder()
      .append(this.name, that.name)
      .append(this.description, that.description)
      .isEquals();
  }

  public String getDescription()
  {
    return description;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 31)
            .append(name)
            .append(description)
            .toHashCode();
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // The name is checked first, so an item missing both fields reports only the name.
    if (name == null)
    {
      throw new IllegalArgumentException("Name must be specified");
    }

    if (description == null)
    {
      throw new IllegalArgumentException("Description must be specified");
    }
  }
}
