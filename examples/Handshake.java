/*
 * Registers IBMJSSEProvider2 ahead of every other provider, takes the platform's Default SSL
 * context, and runs one TLS handshake on the loopback address between a server socket and a client
 * socket made from that same context. The server side accepts on a background thread. The client
 * prints the context's provider, the negotiated protocol and cipher suite, and the subject of the
 * server's certificate. The main thread then joins the server thread before the server socket
 * closes.
 */
import com.ibm.jsse2.IBMJSSEProvider2;

import java.net.InetAddress;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Registers the provider, handshakes between a server and a client socket
 * of its Default SSL context on 127.0.0.1, and prints what was negotiated.
 */
public class Handshake {
    public static void main(String[] args) throws Exception {
        // This must run before SSLContext.getDefault, so that the Default context resolves to this
        // provider rather than a later one.
        Security.insertProviderAt(new IBMJSSEProvider2(), 1);
        SSLContext context = SSLContext.getDefault();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        try (SSLServerSocket server =
                (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            Thread serverSide = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    accepted.startHandshake();
                    // This blocks until the client sends data or closes its end, which keeps the
                    // server's side open while the client reads the session.
                    accepted.getInputStream().read();
                } catch (Exception e) {
                    System.err.println("server: " + e);
                }
            });
            serverSide.start();
            try (SSLSocket client =
                    (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                SSLSession session = client.getSession();
                System.out.println("provider:     " + context.getProvider().getName());
                System.out.println("protocol:     " + session.getProtocol());
                System.out.println("cipher suite: " + session.getCipherSuite());
                // The first peer certificate is the server's own, ahead of any issuers in its
                // chain.
                System.out.println("server:       "
                        + ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal());
            }
            // Waiting here lets the server thread finish, including any error it prints, before
            // try-with-resources closes the server socket.
            serverSide.join();
        }
    }
}
