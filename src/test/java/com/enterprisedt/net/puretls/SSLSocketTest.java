/*
 * Tests the library's SSLSocket, a TLS client layered over an already connected PlainSocket,
 * against TlsTestPeer servers, openssl s_server processes and a plain ServerSocket. connect()
 * keeps the PlainSocket in a field, so a test can check later whether closing the TLS layer closed
 * the underlying socket. Tests change the context's policy to cap the version at TLS 1.2, restrict
 * cipher suites or allow custom DH groups. Because JUnit creates a new instance for each test,
 * each test starts from a fresh context.
 */
package com.enterprisedt.net.puretls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enterprisedt.util.proxy.PlainSocket;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSession;
import org.bouncycastle.tls.CipherSuite;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLSocketTest {

    private final SSLContext context = new SSLContext();

    private PlainSocket plain;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String resource(String name) throws Exception {
        // Resources come from the test classpath and are turned into file paths, because openssl
        // takes them by name.
        return new File(getClass().getResource(name).toURI()).getPath();
    }

    private SSLSocket connect(int port) throws IOException {
        plain = new PlainSocket();
        plain.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        SSLSocket socket = new SSLSocket(context, plain);
        // The handshake is run explicitly, so a failed negotiation surfaces here as an
        // IOException; several tests rely on that.
        socket.handshake();
        return socket;
    }

    private static String read(java.io.InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return new String(data, "US-ASCII");
    }

    /** The server answers "ping" with its protocol name. */
    private static TlsTestPeer protocolReporter(int connections, List<SSLSession> sessions) throws Exception {
        return new TlsTestPeer(connections, (tls, raw) -> {
            assertEquals("ping", read(tls.getInputStream(), 4));
            sessions.add(tls.getSession());
            // Protocol names such as "TLSv1.3" and "TLSv1.2" are seven characters long, which is
            // why ping reads exactly 7 bytes.
            tls.getOutputStream().write(tls.getSession().getProtocol().getBytes("US-ASCII"));
        });
    }

    private String ping(int port) throws IOException {
        SSLSocket socket = connect(port);
        assertTrue(socket.isSecureMode());
        socket.getOutputStream().write("ping".getBytes("US-ASCII"));
        String protocol = read(socket.getInputStream(), 7);
        socket.close();
        return protocol;
    }

    @Test
    public void handshakeCarriesDataBothWays() throws Exception {
        TlsTestPeer peer = protocolReporter(1, new ArrayList<>());
        // With the default policy, this client and peer settle on TLS 1.3.
        assertEquals("TLSv1.3", ping(peer.port()));
        peer.await();
    }

    @Test
    public void policyChoosesVersionAndSuites() throws Exception {
        // 0x0303 is the wire version of TLS 1.2, so capping the version there makes the connection
        // use TLS 1.2.
        context.getPolicy().setMaxSSLVersion(0x0303);
        TlsTestPeer peer = protocolReporter(1, new ArrayList<>());
        assertEquals("TLSv1.2", ping(peer.port()));
        peer.await();

        // the server's key is EC, so it has no RSA key exchange
        context.getPolicy().setCipherSuites(new int[] {CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256});
        // This peer only touches the session. The client's single suite has no match with it, so
        // connect must throw.
        peer = new TlsTestPeer(1, (tls, raw) -> tls.getSession());
        try {
            connect(peer.port());
            fail("handshake with no common suite succeeded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void secondHandshakeResumesTls12Session() throws Exception {
        // The version is capped at TLS 1.2 because the check compares session IDs, which mark a
        // resumed session in that version. Equal IDs on the two connections show that the second
        // handshake reused the first session.
        context.getPolicy().setMaxSSLVersion(0x0303);
        List<SSLSession> sessions = new ArrayList<>();
        TlsTestPeer peer = protocolReporter(2, sessions);
        ping(peer.port());
        ping(peer.port());
        peer.await();
        assertArrayEquals(sessions.get(0).getId(), sessions.get(1).getId());
    }

    /** Requests the status page of openssl s_server -www and returns its line about the session. */
    private String sessionStatus(int port) throws IOException {
        SSLSocket socket = connect(port);
        socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
        String line;
        // This skips lines of the status page until the one that reports the session and cipher,
        // or until the stream ends.
        while ((line = in.readLine()) != null && !line.contains("Cipher is")) {
        }
        socket.close();
        return line;
    }

    @Test
    public void serverWithoutSessionIdsGetsFullHandshakes() throws Exception {
        context.getPolicy().setMaxSSLVersion(0x0303);
        int port = TlsTestPeer.freePort();
        String pem = resource("/server.pem");
        // -no_cache stops the server from keeping sessions, so the second connection cannot
        // resume, and both status lines begin with New.
        Process server = TlsTestPeer.startProgram(port, "openssl", "s_server", "-no_cache", "-www",
                "-accept", String.valueOf(port), "-key", pem, "-cert", pem);
        try {
            assertTrue(sessionStatus(port).startsWith("New, TLSv1.2"));
            assertTrue(sessionStatus(port).startsWith("New, TLSv1.2"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void customDHGroupIsAcceptedOnlyWhenPolicyAllows() throws Exception {
        String folder = dir.getRoot().getPath();
        // The test makes a fresh self-signed RSA certificate, because the only suite allowed below
        // uses RSA authentication.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=dh",
                "-keyout", folder + "/key.pem", "-out", folder + "/cert.pem").start().waitFor());
        int port = TlsTestPeer.freePort();
        Process server = TlsTestPeer.startProgram(port, "openssl", "s_server", "-www", "-accept", String.valueOf(port),
                "-key", folder + "/key.pem", "-cert", folder + "/cert.pem", "-dhparam", resource("/dh2048.pem"));
        try {
            context.getPolicy().setMaxSSLVersion(0x0303);
            // Only a DHE suite is offered, so the server must send the DH group from its parameter
            // file. The test expects the policy to reject that group until custom groups are
            // allowed.
            context.getPolicy().setCipherSuites(new int[] {CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256});
            try {
                connect(port);
                fail("non-standard DH group accepted");
            } catch (IOException expected) {
            }
            context.getPolicy().setAllowCustomDHGroups(true);
            assertTrue(sessionStatus(port).startsWith("New, TLSv1.2, Cipher is DHE-RSA"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void shutdownTLSReturnsToPlainStreams() throws Exception {
        TlsTestPeer peer = new TlsTestPeer(1, (tls, raw) -> {
            // The peer reads six bytes through TLS and then five from the raw socket. This shows
            // that after shutdownTLS the client writes in the clear on the same connection.
            assertEquals("secure", read(tls.getInputStream(), 6));
            assertEquals("plain", read(raw.getInputStream(), 5));
        });
        SSLSocket socket = connect(peer.port());
        socket.getOutputStream().write("secure".getBytes("US-ASCII"));
        socket.shutdownTLS();
        assertFalse(socket.isSecureMode());
        socket.getOutputStream().write("plain".getBytes("US-ASCII"));
        peer.await();
        socket.close();
    }

    @Test
    public void closeNotifyKeepsSocketOpenAndGracefulCloseWaitsForPeer() throws Exception {
        TlsTestPeer peer = new TlsTestPeer(1, (tls, raw) -> {
            // The peer sees end of stream when the close_notify arrives, and then closes its side.
            assertEquals(-1, tls.getInputStream().read());
            tls.close();
        });
        SSLSocket socket = connect(peer.port());
        socket.sendCloseNotify();
        // Sending close_notify on its own leaves the underlying socket open.
        assertFalse(plain.isClosed());
        peer.await();
        // Once the peer has closed, gracefulClose(true) must also close the underlying
        // PlainSocket.
        socket.gracefulClose(true);
        assertTrue(plain.isClosed());
    }

    @Test
    public void handshakeWithServerSpeakingNoTlsFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server greets in plain text, as an FTP server would, then reads one byte so the
            // connection stays open while the client tries its handshake.
            new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("220 FTP server ready\r\n".getBytes("US-ASCII"));
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            }).start();
            // The greeting is not a TLS record, so the handshake must fail with an IOException.
            connect(server.getLocalPort());
            fail("handshake with a plain server succeeded");
        } catch (IOException expected) {
        }
    }
}
