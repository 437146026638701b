package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

/**
 * The provider "Security": SSLContext "Default" and KeyManagerFactory "X509".
 */
public final class IBMJSSEProvider2 extends Provider {
    private static final long serialVersionUID = 1L;

    /** SSLv3 is disabled, unless the system property security.disableSSLv3 is false. */
    static final boolean disableSSLv3 = !"false".equalsIgnoreCase(System.getProperty("security.disableSSLv3"));

    /** The disabled protocols, from the security property jdk.tls.disabledAlgorithms. */
    static final String disabledProtocols = Security.getProperty("jdk.tls.disabledAlgorithms");

    /** The protocol aliases enable every version when the system property security.aliasesEnableAll is true. */
    static final boolean aliasesEnableAll = Boolean.getBoolean("security.aliasesEnableAll");

    public IBMJSSEProvider2() {
        super("Security", "1.0", "Security provider: SSLContext Default, KeyManagerFactory X509");
        put("SSLContext.Default", DefaultProtocols.class.getName());
        put("KeyManagerFactory.X509", KeyManagerFactoryImpl.class.getName());
    }
}
