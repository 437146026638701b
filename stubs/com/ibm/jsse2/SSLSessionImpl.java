// Stand-in for the provider's own TLS session, which is not rebuilt here: the JDK's TLS engine
// carries the handshakes, so no instance of this class is ever made.
package com.ibm.jsse2;

import javax.net.ssl.ExtendedSSLSession;

abstract class SSLSessionImpl extends ExtendedSSLSession {
}
