/*
 * Immutable value object holding one InetAddress, set at construction and returned unchanged by
 * its getter.
 */
package app.dns;

import java.net.InetAddress;

import app.cache3.ValueObject;

public class BindAddress implements ValueObject
{
    private final InetAddress address;

    public BindAddress(
            final InetAddress address)
    {
        this.address = address;
    }

    public InetAddress getAddress()
    {
        return this.address;
    }

}
