// Stand-in for the connection context of the provider's own TLS engine, which is not rebuilt here.
package com.ibm.jsse2;

abstract class ConnectionContext {
}
