// Stand-in for the TLS connection context of the provider's own TLS engine, which is not rebuilt here.
package com.ibm.jsse2;

abstract class TlsConnectionContext extends ConnectionContext {
    int tlsId;
}
