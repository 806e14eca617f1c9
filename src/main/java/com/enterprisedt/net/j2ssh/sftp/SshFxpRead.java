/*
 * One SSH_FXP_READ request: read length bytes at offset of the file behind handle.
 */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SSH_FXP_READ message
 */
public class SshFxpRead
{
    static final int SSH_FXP_READ = 5;

    private final UnsignedInteger32 id;

    private final byte[] handle;

    private final long offset;

    private final int length;

    /**
     * Constructor
     *
     * @param id request id
     * @param handle file handle
     * @param offset file offset
     * @param length number of bytes to read
     */
    public SshFxpRead(UnsignedInteger32 id, byte[] handle, long offset, int length)
    {
        this.id = id;
        this.handle = handle;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Get the request id
     */
    public UnsignedInteger32 getId()
    {
        return id;
    }

    /**
     * Encode as an SFTP packet, length field included
     */
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);
        out.writeInt(21 + handle.length);
        out.writeByte(SSH_FXP_READ);
        out.writeInt((int)id.longValue());
        out.writeInt(handle.length);
        out.write(handle);
        out.writeLong(offset);
        out.writeInt(length);
        return packet.toByteArray();
    }
}
