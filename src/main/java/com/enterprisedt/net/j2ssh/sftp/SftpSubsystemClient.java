/*
 * Client of SFTP version 3 over the streams of the sftp subsystem: the streams of an SSH session
 * channel, or those of an sftp-server process. Requests carry increasing ids; replies are read
 * until the one for the awaited id arrives, and others are held for later calls.
 */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import com.enterprisedt.util.debug.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SFTP protocol client
 */
public class SftpSubsystemClient
{
    private static Logger log = Logger.getLogger("SftpSubsystemClient");

    private static final int SSH_FXP_INIT = 1;
    private static final int SSH_FXP_VERSION = 2;
    private static final int SSH_FXP_OPEN = 3;
    private static final int SSH_FXP_STATUS = 101;
    private static final int SSH_FXP_HANDLE = 102;
    private static final int SSH_FXP_DATA = 103;
    private static final int SSH_FXF_READ = 1;
    private static final int SSH_FX_EOF = 1;

    private DataInputStream in;

    private OutputStream out;

    private long nextRequestId = 0;

    // request id -> reply packet that arrived before it was awaited
    private Map heldReplies = new HashMap();

    /**
     * Constructor
     *
     * @param in stream from the sftp subsystem
     * @param out stream to the sftp subsystem
     */
    public SftpSubsystemClient(InputStream in, OutputStream out)
    {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    /**
     * Negotiate the protocol version
     *
     * @throws IOException if the server does not answer with its version
     */
    public void initialize() throws IOException
    {
        DataOutputStream init = new DataOutputStream(out);
        init.writeInt(5);
        init.writeByte(SSH_FXP_INIT);
        init.writeInt(3);
        init.flush();
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(readPacket()));
        if (reply.readUnsignedByte() != SSH_FXP_VERSION)
            throw new IOException("Server did not send SSH_FXP_VERSION");
        log.debug("SFTP server version {0}", reply.readInt());
    }

    /**
     * Open a file for reading
     *
     * @param path path of the file on the server
     * @return the file handle
     * @throws IOException with the server's message if the file cannot be opened
     */
    public byte[] openFile(String path) throws IOException
    {
        UnsignedInteger32 id = nextId();
        byte[] name = path.getBytes("UTF-8");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream open = new DataOutputStream(packet);
        open.writeInt(17 + name.length);
        open.writeByte(SSH_FXP_OPEN);
        open.writeInt((int)id.longValue());
        open.writeInt(name.length);
        open.write(name);
        open.writeInt(SSH_FXF_READ);
        open.writeInt(0); // no attributes
        out.write(packet.toByteArray());
        out.flush();

        DataInputStream reply = readReply(id);
        int type = reply.readUnsignedByte();
        reply.readInt();
        if (type != SSH_FXP_HANDLE)
            throw replyError(type, reply);
        byte[] handle = new byte[reply.readInt()];
        reply.readFully(handle);
        return handle;
    }

    /**
     * Create a read request with the next request id
     *
     * @param handle file handle
     * @param offset file offset
     * @param length number of bytes to read
     * @return the request, not yet sent
     */
    public SshFxpRead createReadRequest(byte[] handle, long offset, int length)
    {
        return new SshFxpRead(nextId(), handle, offset, length);
    }

    /**
     * Send messages, flushing once after the last
     *
     * @param messages SshFxpRead requests
     * @throws IOException if writing fails
     */
    public void sendMessages(List messages) throws IOException
    {
        for (int i = 0; i < messages.size(); i++)
            out.write(((SshFxpRead)messages.get(i)).toByteArray());
        out.flush();
    }

    /**
     * Wait for the reply to a read request
     *
     * @param buffer buffer the data is copied into, as far as it fits
     * @param off offset in the buffer
     * @param id request id
     * @return number of bytes the server sent, or -1 at end of file
     * @throws IOException with the server's message if it reports an error
     */
    public int receiveReadResponse(byte[] buffer, int off, UnsignedInteger32 id) throws IOException
    {
        DataInputStream reply = readReply(id);
        int type = reply.readUnsignedByte();
        reply.readInt();
        if (type == SSH_FXP_DATA)
        {
            int length = reply.readInt();
            reply.readFully(buffer, off, Math.min(length, buffer.length - off));
            return length;
        }
        reply.mark(4);
        if (type == SSH_FXP_STATUS && reply.readInt() == SSH_FX_EOF)
            return -1;
        reply.reset();
        throw replyError(type, reply);
    }

    private UnsignedInteger32 nextId()
    {
        UnsignedInteger32 id = new UnsignedInteger32(nextRequestId);
        nextRequestId = (nextRequestId + 1) & 0xFFFFFFFFL;
        return id;
    }

    /**
     * The error for a reply of an unexpected type, with the server's message for a status
     */
    private IOException replyError(int type, DataInputStream reply) throws IOException
    {
        if (type != SSH_FXP_STATUS)
            return new IOException("Unexpected SFTP message type " + type);
        int code = reply.readInt();
        byte[] message = new byte[reply.readInt()];
        reply.readFully(message);
        return new IOException(new String(message, "UTF-8") + " (SFTP status " + code + ")");
    }

    /**
     * Read replies until the one for id, holding the others
     */
    private DataInputStream readReply(UnsignedInteger32 id) throws IOException
    {
        byte[] packet = (byte[])heldReplies.remove(id);
        while (packet == null)
        {
            byte[] next = readPacket();
            UnsignedInteger32 replyId = new UnsignedInteger32(
                new DataInputStream(new ByteArrayInputStream(next, 1, 4)).readInt() & 0xFFFFFFFFL);
            if (replyId.equals(id))
                packet = next;
            else
                heldReplies.put(replyId, next);
        }
        return new DataInputStream(new ByteArrayInputStream(packet));
    }

    private byte[] readPacket() throws IOException
    {
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        return packet;
    }
}
