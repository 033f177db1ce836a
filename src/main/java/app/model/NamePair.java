package app.model;

import com.velledex.apache.commons.g0_2;
import com.velledex.apache.commons.i_2;
import com.velledex.apache.commons.n_2;

import java.io.Serializable;

public class NamePair implements Serializable {

    public final String name;
    public final String friendlyName;

    /**
     * Both arguments are passed to g0_2.b together with a message saying the value cannot be null.
     */
    public NamePair(String name, String friendlyName)
    {
        g0_2.b(name, "Name cannot be null.");
        g0_2.b(friendlyName, "FriendlyName cannot be null.");

        this.name = name;
        this.friendlyName = friendlyName;
    }

    /**
     * Equality compares only name. friendlyName is ignored, so two pairs with the same name but
     * different friendly names are equal.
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
        // Uses an exact class check rather than instanceof, so a subclass instance never equals a
        // NamePair.
        if (obj.getClass() != getClass())
        {
            return false;
        }
        NamePair t = (NamePair) obj;
        return new i_2()
                .g(name, t.name)
                .w();
    }

    /**
     * Hashes only name, which keeps it consistent with equals.
     */
    @Override
    public int hashCode()
    {
        return new n_2(17, 37)
                .g(name)
                .B();
    }

    @Override
    public String toString()
    {
        return "Name: \"" + name + "\"; FriendlyName: \"" + friendlyName + "\"";
    }
}
