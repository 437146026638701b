// Stand-in for the DTLS connection context of the provider's own TLS engine, which is not rebuilt here.
package com.ibm.jsse2;

abstract class DtlsConnectionContext extends ConnectionContext {
    int dtlsId;
}
