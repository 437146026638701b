// Stand-in for the provider's own TLS engine, which is not rebuilt here: the JDK's TLS engine
// carries the handshakes, so no instance of this class is ever made.
package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

abstract class SSLEngineImpl extends SSLEngine {
    ConnectionContext connectionContext;
}
