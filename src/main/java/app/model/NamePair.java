/*
 * Immutable pair of a name and a friendly name that rejects nulls at construction. Equality and
 * hash code come from the name alone, and so does identity in sets and map keys, so two pairs with
 * the same name but different friendly names are equal.
 */
package app.model;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;

public class NamePair implements Serializable {

    public final String name;
    public final String friendlyName;

    /**
     * Both arguments are passed to Validate.notNull together with a message saying the value cannot be null.
     */
    public NamePair(String name, String friendlyName)
    {
        Validate.notNull(name, "Name cannot be null.");
        Validate.notNull(friendlyName, "FriendlyName cannot be null.");

        this.name = name;
        this.friendlyName = friendlyName;
    }

    /**
     * The exact class check, not instanceof, means a subclass instance never equals a plain
     * NamePair even when the names match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (obj.getClass() != getClass())
        {
            return false;
        }
        NamePair t = (NamePair) obj;
        return new EqualsBuilder()
                .append(name, t.name)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .append(name)
                .toHashCode();
    }

    @Override
    public String toString()
    {
        return "Name: \"" + name + "\"; FriendlyName: \"" + friendlyName + "\"";
    }
}
