/*
 * An unsigned 32-bit value, such as an SFTP request id.
 */
package com.enterprisedt.net.j2ssh.io;

/**
 * Unsigned 32-bit integer
 */
public class UnsignedInteger32
{
    private final long value;

    /**
     * Constructor
     *
     * @param value value from 0 to 0xFFFFFFFF
     */
    public UnsignedInteger32(long value)
    {
        this.value = value;
    }

    /**
     * Get the value
     */
    public long longValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return o instanceof UnsignedInteger32 && ((UnsignedInteger32)o).value == value;
    }

    public int hashCode()
    {
        return (int)value;
    }
}
