package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate that does not serve the purpose it was checked for.
 */
public class PurposeException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /** The certificate's key usages do not allow the purpose. */
    public static final int USAGE_MISMATCH = 1;

    public PurposeException(String message, int reason, X509Certificate certificate) {
        super(message);
    }
}
