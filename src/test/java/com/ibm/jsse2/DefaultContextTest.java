/*
 * Tests the provider's Default context end to end over loopback. Before any test, the
 * javax.net.ssl key store and trust store properties are pointed at one TestKeys file, and the
 * provider is installed first. The handshake helper runs a server and a client from the same
 * context and returns the client's session. The tests check that the negotiated protocol is a
 * default one, that sockets, server sockets, engines and default parameters all enable the default
 * list in order, and that a handshake fails once the key store property is cleared.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefaultContextTest {
    private static final String[] defaults = ProtocolVersionSet.getDefaultProtocols().getVersionNames();

    @BeforeAll
    static void register() throws Exception {
        // The same file serves as both the key store and the trust store.
        Path keys = TestKeys.file("rsa");
        System.setProperty("javax.net.ssl.keyStore", keys.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", TestKeys.PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", keys.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TestKeys.PASSWORD);
        // This must come before the first SSLContext.getDefault call, whose result the platform
        // keeps for the rest of the run.
        Security.insertProviderAt(new IBMJSSEProvider2(), 1);
    }

    private static SSLSession handshake(SSLContext context) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (SSLServerSocket server =
                (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // The server runs as a task on the common pool while the client connects on the test
            // thread.
            CompletableFuture<Void> serverSide = CompletableFuture.runAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    accepted.startHandshake();
                } catch (IOException e) {
                    // the client sees the failure too
                }
            });
            try (SSLSocket client =
                    (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                // The 10-second read timeout stops a stalled handshake from hanging the test.
                client.setSoTimeout(10000);
                client.startHandshake();
                return client.getSession();
            } finally {
                // This join runs even when the client's handshake throws, so the server task ends
                // before the server socket closes.
                serverSide.join();
            }
        }
    }

    @Test
    void clientAndServerOfTheDefaultContextHandshake() throws Exception {
        SSLContext context = SSLContext.getDefault();
        assertEquals("Security", context.getProvider().getName());
        SSLSession session = handshake(context);
        // The actual protocol doubles as the failure message.
        assertTrue(Arrays.asList(defaults).contains(session.getProtocol()), session.getProtocol());
    }

    @Test
    void socketsServerSocketsAndEnginesEnableTheDefaultSet() throws Exception {
        // getInstance builds a new context through the provider rather than the one kept by
        // getDefault.
        SSLContext context = SSLContext.getInstance("Default", "Security");
        // assertArrayEquals checks order as well as content, and this socket is checked before it
        // is ever connected.
        assertArrayEquals(defaults, ((SSLSocket) context.getSocketFactory().createSocket()).getEnabledProtocols());
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket()) {
            assertArrayEquals(defaults, server.getEnabledProtocols());
        }
        assertArrayEquals(defaults, context.createSSLEngine().getEnabledProtocols());
        assertArrayEquals(defaults, context.createSSLEngine("localhost", 443).getEnabledProtocols());
        // The SPI's default implementation takes these parameters from a socket made by the socket
        // factory, so they reflect enable too.
        assertArrayEquals(defaults, context.getDefaultSSLParameters().getProtocols());
    }

    @Test
    void withoutAKeyStoreTheHandshakeFails() throws Exception {
        // clearProperty returns the old value, which the finally block restores for the tests that
        // run later.
        String keyStore = System.clearProperty("javax.net.ssl.keyStore");
        try {
            SSLContext context = SSLContext.getInstance("Default", "Security");
            assertThrows(SSLHandshakeException.class, () -> handshake(context));
        } finally {
            System.setProperty("javax.net.ssl.keyStore", keyStore);
        }
    }
}
