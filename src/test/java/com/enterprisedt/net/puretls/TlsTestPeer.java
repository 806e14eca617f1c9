/*
 * Runs a TLS server on loopback for tests: the constructor accepts a set number of connections on
 * one background thread and hands each to a Handler as both the TLS socket and the raw socket
 * under it. The server side of TLS comes from serverOver, which builds one JSSE context from the
 * server.pem resource the first time it is called and reuses it afterwards. Tests read port() to
 * connect and call await() to see any handler failure. startProgram and freePort do the same job
 * for an external server process.
 */
package com.enterprisedt.net.puretls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A JSSE TLS server for tests, with the key of server.pem; it accepts any client certificate.
 */
public class TlsTestPeer {

    /** What the server does with each connection. */
    public interface Handler {
        void handle(SSLSocket tls, Socket raw) throws Exception;
    }

    /**
     * Built once inside serverOver under the class lock and shared by every peer in the JVM.
     */
    private static javax.net.ssl.SSLContext jsse;

    private final ServerSocket listener;
    private final Future<?> result;

    /** Listens on loopback and runs the handler for the given number of connections, one by one. */
    public TlsTestPeer(int connections, Handler handler) throws Exception {
        // Port 0 lets the system choose a free port, which port() reports; only loopback clients
        // can connect.
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Connections are handled one after another, and each raw socket is closed when its
        // handler returns. A handler exception stops the loop and is kept in result.
        result = executor.submit(() -> {
            for (int i = 0; i < connections; i++) {
                try (Socket raw = listener.accept()) {
                    handler.handle(serverOver(raw), raw);
                }
            }
            listener.close();
            return null;
        });
        // The thread still finishes the submitted task, then exits.
        executor.shutdown();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Waits for the handler and rethrows its failure. */
    public void await() throws Exception {
        // A handler failure comes back wrapped in an ExecutionException; if nothing finishes
        // within 20 seconds, a TimeoutException is thrown.
        result.get(20, TimeUnit.SECONDS);
    }

    /** A port on which nothing listens. */
    public static int freePort() throws IOException {
        // The socket is closed before the port is returned, so nothing is listening on it at that
        // moment.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts a server program and waits until it accepts connections on the port. */
    public static Process startProgram(int port, String... command) throws Exception {
        Process program = new ProcessBuilder(command).redirectOutput(new File("/dev/null")).start();
        // Tries 51 times, 100 ms apart (about 5 seconds), then throws the last connection failure.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return program;
            } catch (IOException notYet) {
                if (i == 50)
                    throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /** Acts as the TLS server over a connected socket. */
    public static synchronized SSLSocket serverOver(Socket raw) throws Exception {
        if (jsse == null) {
            PEMCertificateLoader.PEMKeyMaterial material = PEMCertificateLoader.loadPEMKeyAndCertificates(
                    TlsTestPeer.class.getResourceAsStream("/server.pem"), null);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            // Only the first certificate in the PEM goes into the key entry.
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream((byte[]) material.certificatesDER.elementAt(0)));
            keyStore.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(material.privateKeyDER)), "pw".toCharArray(), new Certificate[] {cert});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keyStore, "pw".toCharArray());
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            jsse = javax.net.ssl.SSLContext.getInstance("TLS");
            jsse.init(keyManagers.getKeyManagers(), new TrustManager[] {trustAll}, null);
        }
        // Wraps the socket that is already connected, with autoClose false, so closing the TLS
        // socket leaves raw open for its owner to close.
        SSLSocket tls = (SSLSocket) jsse.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
        // Server mode makes the handshake run as the server on the first I/O or on startHandshake.
        tls.setUseClientMode(false);
        return tls;
    }
}
