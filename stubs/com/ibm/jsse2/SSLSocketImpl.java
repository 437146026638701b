// Stand-in for the provider's own TLS socket, which is not rebuilt here: the JDK's TLS engine
// carries the handshakes, so no instance of this class is ever made.
package com.ibm.jsse2;

import javax.net.ssl.SSLSocket;

abstract class SSLSocketImpl extends SSLSocket {
    ConnectionContext connectionContext;
}
