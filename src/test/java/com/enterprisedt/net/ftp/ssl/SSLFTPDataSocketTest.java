/*
 * Tests TLS data connections in both FTP modes. In passive mode SSLFTPPassiveDataSocket connects
 * out to a TlsTestPeer, either directly or through a microsocks SOCKS proxy run as a process. In
 * active mode SSLFTPActiveDataSocket waits on an SSLProxyServerSocket for a test thread that
 * connects and runs the server side of the handshake. Each side writes the same 100 KiB block and
 * then reads the other's copy back, and the peer then checks its raw socket for a trailing
 * close_notify.
 */
package com.enterprisedt.net.ftp.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.TlsTestPeer;
import com.enterprisedt.util.proxy.ProxySettings;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SSLFTPDataSocketTest {

    private static final byte[] DATA = new byte[100 * 1024];

    static {
        // A fixed seed gives the same block on every run, so a failure can be repeated.
        new Random(1).nextBytes(DATA);
    }

    private final SSLContext context = new SSLContext();

    /** Sends DATA, expects DATA back, then reads to the end that the client's close gives. */
    private static void exchange(InputStream in, OutputStream out) throws IOException {
        out.write(DATA);
        out.flush();
        byte[] received = new byte[DATA.length];
        new DataInputStream(in).readFully(received);
        assertArrayEquals(DATA, received);
    }

    /** The peer's side of a transfer; then whether the client sent close_notify before its end. */
    private static void peerSide(javax.net.ssl.SSLSocket tls, Socket raw, boolean closeNotify) throws IOException {
        exchange(tls.getInputStream(), tls.getOutputStream());
        // Bytes still on the raw socket after the data are TLS records the TLS layer never read,
        // such as a close_notify alert, so a count above zero shows that the client sent one
        // before ending the stream.
        int trailing = 0;
        while (raw.getInputStream().read() >= 0)
            trailing++;
        assertEquals(closeNotify, trailing > 0);
    }

    /** Returns whether the connection went straight to the peer rather than through a proxy. */
    private boolean passiveTransfer(int flags, ProxySettings proxy) throws Exception {
        int[] peerSeesPort = new int[1];
        TlsTestPeer peer = new TlsTestPeer(1, (tls, raw) -> {
            peerSeesPort[0] = raw.getPort();
            // Only the two low flag bits decide this: flags 4 gives 4 & 3 = 0, so close_notify is
            // expected, while flags 1 gives 1, so none is expected.
            peerSide(tls, raw, (flags & 3) == 0);
        });
        SSLFTPPassiveDataSocket data = new SSLFTPPassiveDataSocket("127.0.0.1", peer.port(), 5000, flags, proxy, context);
        data.connect();
        int localPort = data.getLocalPort();
        exchange(data.getInputStream(), data.getOutputStream());
        data.close();
        peer.await();
        // The peer records the remote port of the connection it accepted. With no proxy, that is
        // the client's own local port; through a SOCKS proxy, it is the proxy's outgoing port, and
        // the two differ.
        return peerSeesPort[0] == localPort;
    }

    @Test
    public void passiveTransfersBothWays() throws Exception {
        assertTrue(passiveTransfer(0, null));
    }

    @Test
    public void passiveCloseFlags() throws Exception {
        // The return values are not used; the check is peerSide's close_notify assertion inside
        // each transfer.
        passiveTransfer(4, null);
        passiveTransfer(1, null);
    }

    @Test
    public void passiveThroughSocksProxy() throws Exception {
        int proxyPort = TlsTestPeer.freePort();
        Process proxy = TlsTestPeer.startProgram(proxyPort, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(proxyPort));
        try {
            assertFalse(passiveTransfer(0, new ProxySettings(Proxy.Type.SOCKS, "127.0.0.1", proxyPort)));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void passiveConnectToClosedPortFails() throws Exception {
        int port = TlsTestPeer.freePort();
        try {
            // freePort gives a port on which the test expects nothing to listen, so connect is
            // expected to throw an IOException.
            new SSLFTPPassiveDataSocket("127.0.0.1", port, 5000, 0, null, context).connect();
            fail("connected to a closed port");
        } catch (IOException expected) {
        }
    }

    @Test
    public void activeAcceptsServerAndHandshakes() throws Exception {
        // Port 0 lets the system choose the listening port, which the client thread learns through
        // data.getLocalPort().
        SSLProxyServerSocket listener = new SSLProxyServerSocket(0, InetAddress.getLoopbackAddress(), context);
        SSLFTPActiveDataSocket data = new SSLFTPActiveDataSocket(listener, 0);
        // Timeout and send buffer are set before any connection is accepted; the checks below show
        // that they are applied to the socket accepted later.
        data.setTimeout(4000);
        data.setSendBufferSize(50000);
        FutureTask<Void> server = new FutureTask<>(() -> {
            try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), data.getLocalPort())) {
                peerSide(TlsTestPeer.serverOver(raw), raw, true);
            }
            return null;
        });
        new Thread(server).start();
        // Reading from the active socket first waits for the thread's connection to be accepted,
        // which is what the timeout test below relies on.
        exchange(data.getInputStream(), data.getOutputStream());
        // The accepted SSLSocket is held in a private field, reached by reflection so its options
        // can be read.
        Field accepted = SSLFTPActiveDataSocket.class.getDeclaredField("dataSocket");
        accepted.setAccessible(true);
        SSLSocket socket = (SSLSocket) accepted.get(data);
        assertEquals(4000, socket.getSoTimeout());
        // The platform may adjust a requested buffer size, so the expected value is what a plain
        // socket reports after the same request.
        try (Socket reference = new Socket()) {
            reference.setSendBufferSize(50000);
            assertEquals(reference.getSendBufferSize(), socket.getSendBufferSize());
        }
        // A timeout changed after the accept still reaches the accepted socket.
        data.setTimeout(6000);
        assertEquals(6000, socket.getSoTimeout());
        data.close();
        // get rethrows a failed assertion from the server thread, wrapped in an
        // ExecutionException, and bounds the wait at ten seconds.
        server.get(10, TimeUnit.SECONDS);
        assertTrue(listener.isClosed());
    }

    @Test
    public void activeWithoutServerTimesOut() throws Exception {
        SSLFTPActiveDataSocket data = new SSLFTPActiveDataSocket(
                new SSLProxyServerSocket(0, InetAddress.getLoopbackAddress(), context), 0);
        // With no client ever connecting, the wait for the accept ends after 200 ms with a
        // SocketTimeoutException.
        data.setTimeout(200);
        try {
            data.getInputStream();
            fail("accepted without a server");
        } catch (SocketTimeoutException expected) {
        }
        data.close();
    }
}
