/*
 * Tests SftpPipelinedReader, which reads a byte range of an open file through SftpSubsystemClient
 * and writes it to a stream. Most tests start OpenSSH's sftp-server as a child process for each
 * test, speak SFTP over its standard input and output, and open a 1 MiB random file written once
 * into a class-wide temporary folder. The last two tests instead feed the client prepared
 * SSH_FXP_DATA replies, to check how replies that do not fit a request are handled.
 */
package com.enterprisedt.net.j2ssh.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPTransferCancelledException;
import com.enterprisedt.net.j2ssh.FileTransferProgress;
import com.enterprisedt.net.j2ssh.transport.SFTPReadMismatchException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads through OpenSSH's sftp-server, run as a process, or through scripted server bytes. */
public class SftpPipelinedReaderTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static byte[] content = new byte[1024 * 1024];

    private static File file;

    private Process server;

    private SftpSubsystemClient sftp;

    private byte[] handle;

    @BeforeClass
    public static void writeFile() throws IOException {
        new Random(6).nextBytes(content);
        file = new File(dir.getRoot(), "data.bin");
        Files.write(file.toPath(), content);
    }

    @Before
    public void openFile() throws IOException {
        // Each test gets a new server process, session and file handle; stopServer destroys the
        // process afterwards.
        server = new ProcessBuilder("/usr/lib/openssh/sftp-server").start();
        sftp = new SftpSubsystemClient(server.getInputStream(), server.getOutputStream());
        sftp.initialize();
        handle = sftp.openFile(file.getAbsolutePath());
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private byte[] read(SftpPipelinedReader reader, long offset, long size, FileTransferProgress progress,
            BandwidthThrottler throttler) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long count = reader.read(offset, size, out, progress, throttler);
        // The count the reader returns must match the number of bytes actually written to the
        // stream.
        assertEquals(out.size(), count);
        return out.toByteArray();
    }

    @Test
    public void readsWholeFileInOrder() throws Exception {
        assertArrayEquals(content, read(new SftpPipelinedReader(sftp, handle, 32768, 8), 0, content.length, null, null));
    }

    @Test
    public void shortRepliesAreRetriedWithSmallerBlocks() throws Exception {
        // Blocks of 300000 bytes are more than the server sends back in one reply, so the reader
        // has to carry on after short replies. Reading the 899000 bytes from the unaligned offset
        // 1000 must still give the exact range, and the reader's block size must end up smaller.
        SftpPipelinedReader reader = new SftpPipelinedReader(sftp, handle, 300000, 4);
        byte[] middle = Arrays.copyOfRange(content, 1000, 900000);
        assertArrayEquals(middle, read(reader, 1000, middle.length, null, null));
        assertTrue(reader.getBlockSize() < 300000);
    }

    @Test
    public void readPastEndReturnsTheBytesThere() throws Exception {
        byte[] tail = Arrays.copyOfRange(content, content.length - 1000, content.length);
        // The read asks for 100000 bytes, but only the last 1000 exist from that offset, so the
        // result is just those 1000 bytes.
        assertArrayEquals(tail, read(new SftpPipelinedReader(sftp, handle, 32768, 8),
                content.length - 1000, 100000, null, null));
    }

    @Test(expected = FTPTransferCancelledException.class)
    public void progressMonitorCancels() throws Exception {
        read(new SftpPipelinedReader(sftp, handle, 32768, 8), 0, content.length, new FileTransferProgress() {
            // The flag starts true, and unCancel clears it. progressed sets it again once more
            // than 100000 bytes have been reported, so the 1 MiB read is expected to end in
            // FTPTransferCancelledException rather than return.
            private boolean cancelled = true;
            public void unCancel() {
                cancelled = false;
            }
            public boolean isCancelled() {
                return cancelled;
            }
            public void progressed(long bytesSoFar) {
                cancelled = bytesSoFar > 100000;
            }
        }, null);
    }

    @Test
    public void throttlerCapsTheRate() throws Exception {
        long start = System.currentTimeMillis();
        read(new SftpPipelinedReader(sftp, handle, 32768, 8), 0, 256 * 1024, null, new BandwidthThrottler(128 * 1024));
        // 256 KiB at 128 KiB per second takes 262144 / 131072 = 2 s; the bound of 1900 ms leaves
        // room for timer coarseness.
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void openingMissingFileGivesServerError() throws Exception {
        try {
            sftp.openFile(new File(dir.getRoot(), "missing").getAbsolutePath());
            fail("opened a missing file");
        } catch (IOException expected) {
            // The server's message is passed as the assertion text, so a failure shows what the
            // server said.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("No such file"));
        }
    }

    /** SSH_FXP_DATA replies to requests 0, 1, ... with the given data lengths. */
    private static SftpPipelinedReader scripted(int... lengths) throws IOException {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(replies);
        for (int id = 0; id < lengths.length; id++) {
            // Each packet is a length, then type 103 (SSH_FXP_DATA), the request id and the data
            // length. For 20 data bytes the length field is 1 + 4 + 4 + 20 = 29, which is 9 + 20.
            out.writeInt(9 + lengths[id]);
            out.writeByte(103);
            out.writeInt(id);
            out.writeInt(lengths[id]);
            // The data bytes are zeros; only their length matters to these tests.
            out.write(new byte[lengths[id]]);
        }
        // Requests go to a buffer that is never read, and initialize is not called, so the
        // scripted replies are the only input the reader sees.
        SftpSubsystemClient client = new SftpSubsystemClient(new ByteArrayInputStream(replies.toByteArray()),
                new ByteArrayOutputStream());
        return new SftpPipelinedReader(client, new byte[] {1}, 100, 1);
    }

    @Test(expected = SFTPReadMismatchException.class)
    public void replyLongerThanRequestIsMismatch() throws Exception {
        // A 20-byte reply to a request for 10 bytes is more than was asked for, which the reader
        // must report as SFTPReadMismatchException.
        scripted(20).read(0, 10, new ByteArrayOutputStream(), null, null);
    }

    @Test
    public void secondEmptyReplyAtOneOffsetFails() throws Exception {
        try {
            // Two empty replies at offset 0 must stop the read with an IOException instead of
            // letting it go on requesting.
            scripted(0, 0).read(0, 10, new ByteArrayOutputStream(), null, null);
            fail("read went on after two empty replies");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Server returned no data"));
        }
    }
}
