/*
 * Wraps a SunJSSE "TLS" context. Every socket, server socket and engine it hands out first has its
 * enabled protocols set to the default names from ProtocolVersionSet, and all other calls pass
 * straight to the wrapped context. For ProtocolVersion.DEFAULT, the constructor initialises the
 * wrapped context itself: it loads a KeyStoreKeyManager from the javax.net.ssl key store
 * properties and takes trust managers of the default trust algorithm. Other versions leave the
 * context uninitialised until engineInit. Failures while building the context are rethrown as
 * ProviderException.
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL context whose sockets, server sockets and engines enable the
 * default protocol versions; the JDK's TLS implementation carries the
 * records and handshakes. The Default context comes initialised from the
 * javax.net.ssl system properties.
 */
class SSLContextImpl extends SSLContextSpi {
    private final SSLContext context;
    /**
     * The names are computed once for each instance and then applied to every socket and engine it
     * creates.
     */
    private final String[] protocols = ProtocolVersionSet.getDefaultProtocols().getVersionNames();

    SSLContextImpl(ProtocolVersion protocol) {
        try {
            context = SSLContext.getInstance("TLS", "SunJSSE");
            if (protocol == ProtocolVersion.DEFAULT) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust source, which
                // the javax.net.ssl.trustStore properties select.
                tmf.init((KeyStore) null);
                // A null SecureRandom leaves the choice of randomness source to the wrapped
                // context.
                context.init(new KeyManager[] { defaultKeyManager() }, tmf.getTrustManagers(), null);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * With javax.net.ssl.keyStore unset, the manager is built over a null keystore and a null
     * password.
     */
    private static KeyStoreKeyManager defaultKeyManager() throws GeneralSecurityException, IOException {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null) {
            return new KeyStoreKeyManager(null, null);
        }
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        // An unset password passes on as a null char array, to both the load call and the manager.
        char[] chars = password == null ? null : password.toCharArray();
        // The keystore type comes from javax.net.ssl.keyStoreType and falls back to
        // KeyStore.getDefaultType().
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        // The stream is closed even when load throws. A missing file raises an IOException, which
        // the constructor wraps.
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, chars);
        }
        return new KeyStoreKeyManager(ks, chars);
    }

    /**
     * The cast relies on the wrapped SSL context's factories returning SSL sockets.
     */
    private Socket enable(Socket socket) {
        ((SSLSocket) socket).setEnabledProtocols(protocols);
        return socket;
    }

    private ServerSocket enable(ServerSocket socket) {
        ((SSLServerSocket) socket).setEnabledProtocols(protocols);
        return socket;
    }

    private SSLEngine enable(SSLEngine engine) {
        engine.setEnabledProtocols(protocols);
        return engine;
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        // For an instance that is not DEFAULT, this must run before the factories or engines are
        // used, because the wrapped context is otherwise uninitialised.
        context.init(km, tm, sr);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        // The factory is taken once, when the wrapper is built, and every socket below comes from
        // it.
        final SSLSocketFactory factory = context.getSocketFactory();
        // Cipher suite queries pass through unchanged. Each createSocket overload sends its socket
        // through enable before returning it.
        return new SSLSocketFactory() {
            public String[] getDefaultCipherSuites() {
                return factory.getDefaultCipherSuites();
            }

            public String[] getSupportedCipherSuites() {
                return factory.getSupportedCipherSuites();
            }

            // An unconnected socket also gets the protocols, before it is ever connected.
            public Socket createSocket() throws IOException {
                return enable(factory.createSocket());
            }

            // A socket layered over an existing connection is covered in the same way.
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                return enable(factory.createSocket(s, host, port, autoClose));
            }

            public Socket createSocket(String host, int port) throws IOException {
                return enable(factory.createSocket(host, port));
            }

            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                return enable(factory.createSocket(host, port, localHost, localPort));
            }

            public Socket createSocket(InetAddress host, int port) throws IOException {
                return enable(factory.createSocket(host, port));
            }

            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return enable(factory.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        final SSLServerSocketFactory factory = context.getServerSocketFactory();
        // This mirrors the socket factory: each server socket gets the protocols before it is
        // returned.
        return new SSLServerSocketFactory() {
            public String[] getDefaultCipherSuites() {
                return factory.getDefaultCipherSuites();
            }

            public String[] getSupportedCipherSuites() {
                return factory.getSupportedCipherSuites();
            }

            public ServerSocket createServerSocket() throws IOException {
                return enable(factory.createServerSocket());
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return enable(factory.createServerSocket(port));
            }

            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return enable(factory.createServerSocket(port, backlog));
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress)
                    throws IOException {
                return enable(factory.createServerSocket(port, backlog, ifAddress));
            }
        };
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        // Engines, with or without a peer host and port, get the same protocol list.
        return enable(context.createSSLEngine());
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return enable(context.createSSLEngine(host, port));
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        // The session caches are the wrapped context's own, shared by every socket it creates.
        return context.getServerSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return context.getClientSessionContext();
    }
}
